/*
 * Configures the shared question screen as question 1: it sets the question and answer strings,
 * shows the map picture, and loads the answer options from their string array, passing 0 alongside
 * it to loadAnswers.
 */
package com.cysario.smartactive.ui.challenge;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.ui.challenge2.ChallengeQuestionFragment;

public class ChallengeQuestion1Fragment extends ChallengeQuestionFragment {

    @Override
    protected void setupLayout(Context context, View parent) {
        Resources res = context.getResources();
        setQuestionText(res.getString(R.string.challenge_question_1));
        setAnswerText(res.getString(R.string.challenge_question_1_answer));
        setQuestionIndex(1);
        showPicture(parent, R.drawable.map);
        loadAnswers(R.array.challenge_question_1_anwsers, 0);
    }
}
