/*
 * Configures the shared question screen as question 2: it sets the question and answer strings,
 * shows its picture, and loads the answer options from their string array, passing 3 alongside it
 * to loadAnswers.
 */
package com.cysario.smartactive.ui.challenge;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.ui.challenge2.ChallengeQuestionFragment;

public class ChallengeQuestion2Fragment extends ChallengeQuestionFragment {
    @Override
    protected void setupLayout(Context context, View parent) {
        Resources res = context.getResources();
        setQuestionText(res.getString(R.string.challenge_question_2));
        setAnswerText(res.getString(R.string.challenge_question_2_answer));
        setQuestionIndex(2);
        showPicture(parent, R.drawable.men_chair);
        loadAnswers(R.array.challenge_question_2_anwsers, 3);
    }
}
