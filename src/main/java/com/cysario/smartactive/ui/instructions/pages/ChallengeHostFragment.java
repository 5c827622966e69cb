/*
 * Hosts the challenge flow in a frame and swaps the screen shown there. On resume it registers
 * itself with the challenge navigator and then shows a screen: the camera upload screen when
 * arguments were given, else the last shown challenge screen, else one chosen from the challenge
 * manager's state. On pause the navigator listener is cleared. The current child is tracked in
 * challengeFragment and saved into the instance state, so it can be restored when an intent
 * argument exists.
 */
package com.cysario.smartactive.ui.instructions.pages;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;
import com.cysario.smartactive.ui.challenge2.ChallengeNavigator;
import com.cysario.smartactive.ui.challenge2.ChallengeStartFragment;
import com.cysario.smartactive.ui.challenge.CameraUploadFragment;
import com.cysario.smartactive.ui.challenge.ChallengeDidWinFragment;
import com.cysario.smartactive.ui.challenge.ChallengeNawFragment;

public class ChallengeHostFragment extends Fragment {
    /**
     * The last screen committed by showFragment, shown again on resume when there are no
     * arguments.
     */
    private Fragment challengeFragment;
    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps challengeFragment across configuration changes.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            Intent bmaCamIntent = args.getParcelable("bmacam");
            if (bmaCamIntent != null)
                intent = bmaCamIntent;
        }

        // The saved screen is restored only when a "bmacam" intent was passed in the arguments.
        if (savedInstanceState != null && intent != null)
            challengeFragment = getFragmentManager().getFragment(savedInstanceState, "challengefrag");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge_fraghost, container, false);
        return rootView;
    }

    // Picks the challenge screen for the current challenge state
    private void showChallengeFragment() {
        // A completed challenge that can still be submitted shows ChallengeNawFragment, and one
        // that can't shows ChallengeDidWinFragment. An unfinished challenge shows the start
        // screen.
        if (ChallengeManager.getInstance().isCompleted()) {
            if (ChallengeManager.getInstance().canSubmit())
                showFragment(new ChallengeNawFragment(), null);
            else
                showFragment(new ChallengeDidWinFragment(), null);
        } else {
            showFragment(new ChallengeStartFragment(), null);
        }
    }

    /**
     * Sets any given arguments, replaces the frHost contents with a fade, and records the fragment
     * as current. If the transaction throws IllegalArgumentException, the activity is sent to
     * chair home instead and challengeFragment keeps its old value.
     */
    public Fragment showFragment(Fragment frag, Bundle args) {
        if (args != null)
            frag.setArguments(args);

        if (frag == null)
            return null;

        // The transaction runs on this fragment's own fragment manager, not its child manager.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Set transitions
        ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        try {
            ft.replace(R.id.frHost, frag);
            ft.commit();
            challengeFragment = frag;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            // Go back to chair home
            MainActivity act = (MainActivity) getActivity();
            act.showChairHome();
        }

        return frag;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores a reference to the current screen under "challengefrag", which onCreate reads
        // back.
        if (challengeFragment != null)
            getFragmentManager().putFragment(bundle, "challengefrag", challengeFragment);
    }


    public void onPause() {
        super.onPause();
        ChallengeNavigator.getInstance().clearListener();
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public void onResume() {
        super.onResume();

        // Registered here and cleared in onPause, so the navigator reports to this host only while
        // it is resumed.
        ChallengeNavigator.getInstance().setListener(this);

        Bundle args = getArguments();
        if (args != null) {
            // Any arguments at all lead to the upload screen, which receives the same bundle.
            Fragment fragment = new CameraUploadFragment();
            showFragment(fragment, args);
            return;
        } else if (challengeFragment != null)
            showFragment(challengeFragment, null);
        else
            showChallengeFragment();
    }
}
