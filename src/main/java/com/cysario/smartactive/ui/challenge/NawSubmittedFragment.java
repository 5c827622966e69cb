/*
 * Shows the confirmation screen that NawUploadFragment opens after a successful upload. Creating
 * the view switches off the navigator's activity interaction, applies the fonts, and resets the
 * challenge scores in ChallengeManager, so the scores are cleared each time this view is created.
 */
package com.cysario.smartactive.ui.challenge;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;
import com.cysario.smartactive.ui.challenge2.ChallengeNavigator;

public class NawSubmittedFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChallengeNavigator.getInstance().setActivityInteractive(false);
        final View v = inflater.inflate(R.layout.fragment_challenge_nawsubmitted, container, false);
        FontManager.getInstance().applyFonts(getActivity(), (LinearLayout)v.findViewById(R.id.llNawSubmitted));

        ChallengeManager.getInstance().resetScores();

        return v;
    }
}
