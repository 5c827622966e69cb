/*
 * Configures the shared question screen as question 5 with its question and answer strings,
 * loading its answer array with 1 passed to loadAnswers; unlike questions 1 to 3, it shows no
 * picture.
 */
package com.cysario.smartactive.ui.challenge;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.ui.challenge2.ChallengeQuestionFragment;

public class ChallengeQuestion5Fragment extends ChallengeQuestionFragment {
    @Override
    protected void setupLayout(Context context, View parent) {
        Resources res = context.getResources();
        setQuestionText(res.getString(R.string.challenge_question_5));
        setAnswerText(res.getString(R.string.challenge_question_5_answer));
        setQuestionIndex(5);
        loadAnswers(R.array.challenge_question_5_anwsers, 1);
    }
}
