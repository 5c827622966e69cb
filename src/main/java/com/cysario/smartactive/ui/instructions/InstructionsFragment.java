/*
 * Hosts a two-tab pager of instructions, a video page and a tips list, with a sliding tab strip
 * bound to the pager. onCreateView keeps any "bmacam" intent argument. onViewCreated builds the
 * adapter on the child fragment manager, wires up the tabs and selects the tab index passed under
 * TAB_ARG. As a StateListener it enables or blocks touch on the pager and tabs, and as a
 * BackHandler it reports whether the tips tab is showing.
 */
package com.cysario.smartactive.ui.instructions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.smartactive.R;
import com.cysario.smartactive.ui.controls.ViewPager;
import com.cysario.smartactive.ui.google.SlidingTabLayout;
import com.cysario.smartactive.ui.listeners.BackHandler;
import com.cysario.smartactive.ui.listeners.StateListener;
import com.cysario.smartactive.ui.instructions.pages.SitInstructionsFragment;
import com.cysario.smartactive.ui.instructions.pages.TipsListFragment;

import java.util.HashMap;
import java.util.Map;

public class InstructionsFragment extends Fragment implements StateListener, BackHandler {
    protected ViewPager pager;
    protected SlidingTabLayout tabLayout;
    /**
     * Starts false for each new instance and becomes true 800 ms after the view is created,
     * through the Handler posted in onViewCreated.
     */
    protected boolean delayDone = false;
    /**
     * Holds the "bmacam" intent from the arguments when one was given, and stays null otherwise.
     */
    protected Intent launchIntent;
    public static String TAB_ARG = "tab";

    /**
     * Serves the two pages by position and caches each created fragment in a map, so repeated
     * getItem calls for the same position return the same instance.
     */
    class InstructionsPagerAdapter extends FragmentStatePagerAdapter {
        private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();

        /**
         * Returns the cached fragment for a position or builds it: 0 gives the sit-instructions
         * page and 1 the tips list, while any other position returns null and caches nothing.
         */
        private Fragment getOrCreateFragment(int position) {
            Fragment frag = null;
            // Create fragment when needed
            if (fragments.containsKey(position))
                frag = fragments.get(position);
            else {
                switch (position) {
                    case 0:
                        frag = new SitInstructionsFragment();
                        break;
                    case 1:
                        frag = new TipsListFragment();
                        break;
                }
                if (frag != null) {
                    fragments.put(position, frag);
                }
            }
            return frag;
        }

        // Page count
        @Override
        public int getCount() {
            // Fixed at two, matching the two cases handled in getOrCreateFragment and
            // getPageTitle.
            return 2;
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position) {
            // Stays null for any position other than 0 and 1.
            String title = null;
            Context context = getActivity().getApplicationContext();
            Resources res = context.getResources();

            switch (position) {
                case 0:
                    title = res.getString(R.string.instructions_tab_sit);
                    break;
                case 1:
                    title = res.getString(R.string.instructions_tab_tips);
                    break;
            }

            return title;
        }

        // Page fragment
        @Override
        public Fragment getItem(int position) {
            return getOrCreateFragment(position);
        }

        public InstructionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            Intent bmaCamIntent = args.getParcelable("bmacam");
            if (bmaCamIntent != null)
                launchIntent = bmaCamIntent;
        }
        return inflater.inflate(R.layout.fragment_instructions, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        InstructionsPagerAdapter pagerAdapter = new InstructionsPagerAdapter(getChildFragmentManager());
        pager = (ViewPager) rootView.findViewById(R.id.vpTabItems);
        pager.setAdapter(pagerAdapter);
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.stTabs);
        tabLayout.setViewPager(pager);

        // Set selected tab color
        Context context = getActivity().getApplicationContext();
        tabLayout.setSelectedIndicatorColors(context.getResources().getColor(R.color.BMAPri));

        // In case we are given an argument, select the index given
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is absent, so arguments without TAB_ARG select the
            // first tab.
            int index = args.getInt(TAB_ARG);
            if (index >= 0 && index <= 2) {
                pager.setCurrentItem(index);
            }
        }

        // The Handler is bound to the thread that runs onViewCreated, so the runnable that sets
        // delayDone runs on that same thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayDone = true;
            }
        }, 800);
    }

    /**
     * Returns true only while the tips tab at position 1 is current, and false on the video tab.
     */
    @Override
    public boolean onBack() {
        // Check if tips list shown
        if (pager.getCurrentItem() == 1)
            return true;
        return false;
    }

    @Override
    public void onStateChanged(boolean isEnabled) {
        // While disabled, the pager gets a touch listener that consumes every event; on enable the
        // listener is set back to null so touches reach the pager again.
        pager.setEnabled(isEnabled);
        // While disabled, catch touch events to prevent
        // them going to the below viewpager
        pager.setOnTouchListener(isEnabled ? null : new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The tab strip receives the same enabled flag as the pager.
        tabLayout.setEnabled(isEnabled);
    }
}
