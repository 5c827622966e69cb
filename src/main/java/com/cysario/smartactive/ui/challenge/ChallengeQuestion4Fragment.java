/*
 * Sets up question 4 as one of three variants that rotate on each visit. setupLayout asks
 * nextVariant for the next index, which is persisted in AppSettings, and showChairQuestion fills
 * in that variant's question, answer and answer array. Only variant 0 embeds ChairImageFragment
 * inline and turns the image on.
 */
package com.cysario.smartactive.ui.challenge;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.challenge2.ChallengeQuestionFragment;

public class ChallengeQuestion4Fragment extends ChallengeQuestionFragment {

    /**
     * Public and static so the framework can recreate it through its no-argument constructor; it
     * only inflates the chairs layout.
     */
    public static class ChairImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_question4a_chairs, container, false);
        }
    }

    @Override
    protected void setupLayout(Context context, View parent) {
        setQuestionIndex(4);
        showChairQuestion(context, parent, nextVariant());
    }

    // Cycles through the three question variants, one step per visit, and stores the choice

    protected int nextVariant()
    {
        AppSettings settings = AppSettings.getInstance(getActivity());

        // A stored 0 gives 1, 1 gives 2, and 2 gives 3, which wraps to 0; the value is saved
        // before returning so that the next visit continues the cycle.
        int variant = settings.getQuestion4() + 1;

        if (variant > 2)
            variant = 0;

        settings.setQuestion4(variant);
        settings.save();

        return variant;
    }

    protected void showChairQuestion(Context context, View parent, int option)
    {
        Resources res = context.getResources();

        // A value other than 0, 1 or 2 matches no case and leaves the question, answer and answers
        // unset.
        switch (option)
        {
            case 0: {
                setQuestionText(res.getString(R.string.challenge_question_4a));
                setAnswerText(res.getString(R.string.challenge_question_4a_answer));
                loadAnswers(R.array.challenge_question_4a_anwsers, 1);
                // The chair image is embedded only in this variant; variants 1 and 2 show text
                // alone.
                showInlineFragment(parent, new ChairImageFragment());
                setShowImage(true);
            } break;
            case 1: {
                setQuestionText(res.getString(R.string.challenge_question_4b));
                setAnswerText(res.getString(R.string.challenge_question_4b_answer));
                loadAnswers(R.array.challenge_question_4b_anwsers, 2);
            } break;
            case 2: {
                setQuestionText(res.getString(R.string.challenge_question_4c));
                setAnswerText(res.getString(R.string.challenge_question_4c_answer));
                loadAnswers(R.array.challenge_question_4c_anwsers, 3);
            } break;
        }
    }
}
