/*
 * Configures the shared question screen as question 3 with its question, answer, picture and
 * answer array, passing 1 to loadAnswers. Unlike questions 1, 2, 4 and 5, it also sets a separate
 * wrong-answer text.
 */
package com.cysario.smartactive.ui.challenge;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.ui.challenge2.ChallengeQuestionFragment;

public class ChallengeQuestion3Fragment extends ChallengeQuestionFragment {
    @Override
    protected void setupLayout(Context context, View parent) {
        Resources res = context.getResources();
        setQuestionText(res.getString(R.string.challenge_question_3));
        setAnswerText(res.getString(R.string.challenge_question_3_answer));
        setWrongAnswerText(res.getString(R.string.challenge_question_3_answer_wrong));
        setQuestionIndex(3);
        showPicture(parent, R.drawable.female_threadmill);
        loadAnswers(R.array.challenge_question_3_anwsers, 1);
    }
}
