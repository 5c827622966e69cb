/*
 * Shows the "top10" tips as swipeable slides, each built as a TipSlideFragment from a tip's title,
 * message and link. onCreateView reads the starting slide from INDEX_ARG. onViewCreated loads the
 * tips, sizes the slide indicator to the tip count, attaches the pager and jumps to that slide.
 * Every page change updates the indicator and the step text through showPosition, and back always
 * returns to the instructions tips tab.
 */
package com.cysario.smartactive.ui.instructions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.ui.controls.SlideIndicator;
import com.cysario.smartactive.ui.listeners.BackHandler;

import java.util.ArrayList;

/***
 * Fragment that shows a (linked) slideshow with tips
 */
public class TipViewerFragment extends Fragment implements BackHandler {
    /**
     * Starting slide read from INDEX_ARG in onCreateView, before onViewCreated uses it.
     */
    protected int index = 0;
    protected ViewPager pager;
    protected TipSlidesAdapter adapter;
    protected SlideIndicator indicator;
    protected TextView stepText;

    public static String INDEX_ARG = "index";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        index = args.getInt(INDEX_ARG);
        return inflater.inflate(R.layout.fragment_tipviewer, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Setup adapter for allslides
        adapter = new TipSlidesAdapter(getChildFragmentManager());
        // Tips must be loaded before the indicator's maximum is taken from getCount; before
        // loading, the count is zero.
        adapter.loadTips(getActivity().getApplicationContext());
        // Create indicator
        indicator = (SlideIndicator) rootView.findViewById(R.id.siIndicator);
        indicator.setMax(adapter.getCount());
        // Get step text
        stepText = (TextView) rootView.findViewById(R.id.txtIndicatorSteps);
        stepText.setTypeface(FontManager.getInstance().getLightFont(getActivity().getApplicationContext()));
        // Assign adapter
        pager = (ViewPager) rootView.findViewById(R.id.vpTipSlides);
        pager.setAdapter(adapter);
        // Page selections keep the indicator in step. The starting index is also shown directly
        // afterwards, because setCurrentItem to the slide that is already current, such as index
        // 0, does not report a selection.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Show given index
        pager.setCurrentItem(index);
        // Show stuff on indicator
        showPosition(index);
    }

    // Shows position on the slide indicator and step text
    protected void showPosition(int pos) {
        String text;
        indicator.setSelected(pos);
        // The step text uses a one-based position, so pos 2 with 10 tips formats the string with 3
        // and 10.
        text = String.format(getActivity().getResources().getString(R.string.tip_indicator), (pos + 1), adapter.getCount());
        stepText.setText(text);

    }

    /**
     * Builds a new slide fragment for each requested position from the loaded tip list, and the
     * page count is the list size.
     */
    class TipSlidesAdapter extends FragmentStatePagerAdapter {
        protected ArrayList<Tips.Tip> tips = new ArrayList<Tips.Tip>();

        public TipSlidesAdapter(FragmentManager fm) {
            super(fm);
        }

        public void loadTips(Context context) {
            Tips.TipCategory cat = Tips.loadCategory(context, "top10");
            // addAll appends, so each call adds the category's tips after any already loaded.
            tips.addAll(cat.tips);
            // Refresh the pager
            notifyDataSetChanged();
        }

        // Slide fragment for a position
        @Override
        public Fragment getItem(int pos) {
            // The slide gets only strings in its arguments, so it can be recreated from them
            // alone.
            Tips.Tip tip = tips.get(pos);
            Fragment slideFrag = new TipSlideFragment();
            Bundle args = new Bundle();
            args.putString(TipSlideFragment.HEADER_ARG, tip.title);
            args.putString(TipSlideFragment.TEXT_ARG, tip.message);
            args.putString(TipSlideFragment.LINK_ARG, tip.link);
            slideFrag.setArguments(args);
            return slideFrag;
        }

        // Slide count
        @Override
        public int getCount() {
            return tips.size();
        }
    }

    @Override
    public boolean onBack() {
        // Always consumes back and asks the activity to show instructions tab 1, which is the tips
        // list in the instructions pager.
        MainActivity activity = (MainActivity) getActivity();
        activity.showInstructionsTab(1);
        return true;
    }
}
