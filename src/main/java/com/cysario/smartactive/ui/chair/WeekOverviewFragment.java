/*
 * Shows seated statistics in a swipeable pager with a two-segment switch. Mode 1 has one page per
 * seated day, and mode 2 has one page per week with seated data. If no chair record and no chair
 * setting exist, a placeholder layout with an animated popup is inflated instead, and none of the
 * pager fields are assigned. The switch, showDayAt and the initial setup all call
 * StatsPagerAdapter.setMode. reloadData then loads ids from DailyStatistics, re-attaches the
 * adapter, jumps to the last page and calls refreshPage, which fills the summary labels through
 * showStats. Page swipes reach the same labels through the page change listener.
 */
package com.cysario.smartactive.ui.chair;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.FirstRunActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.DailyStatistics.WeekYear;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.chair.overview.DayOverviewFragment;
import com.cysario.smartactive.ui.chair.overview.NotTodayFragment;
import com.cysario.smartactive.ui.chair.overview.WeekPageFragment;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;
import com.cysario.smartactive.ui.controls.Switch;
import com.cysario.smartactive.ui.controls.Time;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

/**
 * This fragment shows the seated statistics in a pager.
 * It knows two views, indicated in the #mode field:
 *      1.  Day overview; a page for every day with seated data
 *      2.  Week overview; a page for every week with seated data
 */
public class WeekOverviewFragment extends Fragment {
    /**
     * This and the following view fields are assigned only when the full layout is inflated. They
     * stay null in the not-ready layout, so showDayAt and refreshPage require the full layout.
     */
    protected ViewPager pager;
    // Switch to change between overview mode
    protected Switch overviewSwitch;
    protected StatsPagerAdapter pagerAdapter;

    /**
     * Summary widgets that are written only by showStats.
     */
    protected Time totalTime;
    protected TextView dynamicText, sedentairText, breakCounterText;
    protected SlidingUpPanelLayout statsPanel;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View result;

        // The not-ready check picks between two layouts; only the else branch wires up the pager
        // and panel.
        if (this.isAppNotReady()) {
            result = inflater.inflate(R.layout.fragment_weekoverview_empty, container, false);
            this.showNotReadyPopup((LinearLayout)result.findViewById(R.id.llOverviewOverlay));
            
        } else {
            result = inflater.inflate(R.layout.fragment_weekoverview, container, false);
            Resources resources = getResources();
            FontManager fm = FontManager.getInstance();
            Context context = getActivity().getApplicationContext();
            Typeface lightFont = fm.getLightFont(context);
            Typeface regularFont = fm.getRegularFont(context);

            // Setup the switch control
            overviewSwitch = (Switch)result.findViewById(R.id.btnOverviewSwitch);
            // The segment ids 1 and 2 double as the adapter's mode values, so the listener passes
            // the selected id straight to setMode.
            overviewSwitch.addSegment(1, resources.getString(R.string.overview_day));
            overviewSwitch.addSegment(2, resources.getString(R.string.overview_week));
            overviewSwitch.setOnSwitchListener(new Switch.OnSwitchListener(){
                @Override
                public void onSelected(int which) {
                    pagerAdapter.setMode(which);
                }
            });

            // Check if stats are available (for week overview mode)
            DailyStatistics statRec = new DailyStatistics();
            List<DailyStatistics.WeekYear> intervals = statRec.getWeeksWithSeated(context);
            // With zero weeks of seated data, the switch is disabled and week mode cannot be
            // chosen.
            overviewSwitch.setEnabled(intervals.size() > 0);

            // Setup the pager control
            this.totalTime = (Time)result.findViewById(R.id.tmTotalTime);
            this.dynamicText = (TextView)result.findViewById(R.id.txtDynamic);
            this.sedentairText = (TextView)result.findViewById(R.id.txtSedentair);
            this.breakCounterText = (TextView)result.findViewById(R.id.txtBreakCounter);
            this.pager = (ViewPager)result.findViewById(R.id.vpPages);
            // The child fragment manager is used because the page fragments live inside this
            // fragment.
            this.pagerAdapter = new StatsPagerAdapter(this.getChildFragmentManager());
            this.pager.setAdapter(this.pagerAdapter);
            // setMode reloads data and calls refreshPage, which writes to the switch and text
            // views. That is why all of them are assigned above before this call.
            this.pagerAdapter.setMode(1);

            // Refresh which fragment is selected
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(int i, float v, int i2) { }
                @Override public void onPageScrollStateChanged(int i) { }

                @Override
                public void onPageSelected(int i) {
                    switch(pagerAdapter.getMode()) {
                        case 1:
                            // getDayIdAt returns 0 for an out-of-range page; a null result is
                            // skipped, so the labels keep their old values.
                            DailyStatistics dayStats = DailyStatistics.getForTimestamp(
                                    getActivity().getApplicationContext(),
                                    pagerAdapter.getDayIdAt(i), false
                            );

                            if (dayStats != null) {
                                showSummary(dayStats);
                            }
                            break;
                        case 2:
                            // The two reversals cancel out. With 3 records, page 0 passes 2, and
                            // getWeekRecord maps 2 back to list index 0, the same record getItem(0) built
                            // the page from.
                            DailyStatistics.WeekYear interval = pagerAdapter.getWeekRecord(pagerAdapter.getRecordCount() - i - 1);
                            if(interval!=null) {
                                DailyStatistics.WeekTotals totals = new DailyStatistics().getWeekTotals(getActivity().getApplicationContext(), interval.week, interval.year);
                                if (totals != null) {
                                    showStats(totals.total, totals.breaks, totals.seated, totals.sedentair);
                                }
                            }
                            break;
                    }
                }
            });

            this.dynamicText.setTypeface(regularFont);
            this.sedentairText.setTypeface(regularFont);
            this.breakCounterText.setTypeface(regularFont);
            this.totalTime.setTextAlign(2);
            
            // Setup the bottom panel (swipe up)
            TextView txtHTMLDyn = (TextView)result.findViewById(R.id.txtHTMLDynamic);
            txtHTMLDyn.setSingleLine(false);
            txtHTMLDyn.setTypeface(lightFont);
            txtHTMLDyn.setText(Html.fromHtml(resources.getString(R.string.stats_dynamic)));

            TextView txtHTMLSed = (TextView)result.findViewById(R.id.txtHTMLSed);
            txtHTMLSed.setSingleLine(false);
            txtHTMLSed.setTypeface(lightFont);
            txtHTMLSed.setText(Html.fromHtml(resources.getString(R.string.stats_sedentair)));

            TextView statBreak = (TextView)result.findViewById(R.id.txtStatBreak);
            statBreak.setTypeface(lightFont);

            TextView txtSeated = (TextView)result.findViewById(R.id.txtSeated);
            txtSeated.setTypeface(lightFont);

            this.statsPanel = (SlidingUpPanelLayout)result.findViewById(R.id.statsSwipePanel);
            this.statsPanel.setShadowHeight(0);
            // Converts 120 dp to pixels for the screen density; at a density of 2.0 the panel is
            // 240 px tall.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getActivity().getResources().getDisplayMetrics());
            this.statsPanel.setPanelHeight(height);
            this.statsPanel.setOverlayed(true);
            this.statsPanel.setCoveredFadeColor(resources.getColor(R.color.BMAWeekOverlay));

            this.statsPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener(){
                @Override
                public void onPanelSlide(View panel, float offset) { }
                @Override
                public void onPanelCollapsed(View panel) {
                    // When collapsed, the up arrow is visible and the down arrow hidden;
                    // onPanelExpanded swaps them back.
                    View up = panel.findViewById(R.id.imgSwipeUp);
                    up.setVisibility(View.VISIBLE);

                    View down = panel.findViewById(R.id.imgSwipeDown);
                    down.setVisibility(View.GONE);
                }
                @Override
                public void onPanelExpanded(View panel) {
                    View down = panel.findViewById(R.id.imgSwipeDown);
                    down.setVisibility(View.VISIBLE);

                    View up = panel.findViewById(R.id.imgSwipeUp);
                    up.setVisibility(View.GONE);
                }
                @Override
                public void onPanelAnchored(View panel) { }
                @Override
                public void onPanelHidden(View panel) { }
            });
        }

        return result;
    }

    /**
     * Checks the day segment and reloads day data, which jumps to the last page. The explicit
     * setCurrentItem must therefore come last to override that jump.
     */
    public void showDayAt(int position) {
        overviewSwitch.setChecked(1);
        pagerAdapter.setMode(1);
        pager.setCurrentItem(position);
    }

    /**
     * The branch follows the switch's selected segment, not the adapter's mode field; the two are
     * kept in step by setMode calls.
     */
    public void refreshPage(int position) {
        switch (overviewSwitch.getSelected()) {
            case 1: {
                if(((StatsPagerAdapter)pager.getAdapter()).isPlaceholderShown()){
                    // No totals while the placeholder page is shown
                    this.showStats(0, 0, 0, 0);

                } else {
                    DailyStatistics dayStats = DailyStatistics.getForTimestamp(getActivity().getApplicationContext(), pagerAdapter.getDayIdAt(position), false);

                    if (dayStats != null) {
                        showSummary(dayStats);
                    }
                }
                break;
            }

            case 2: {
                // getWeekRecord counts from the newest week, as in the page listener.
                DailyStatistics.WeekYear interval = pagerAdapter.getWeekRecord(pagerAdapter.getRecordCount() - position - 1);
                if(interval!=null) {
                    DailyStatistics.WeekTotals totals = new DailyStatistics().getWeekTotals(getActivity().getApplicationContext(), interval.week, interval.year);
                    if (totals != null) {
                        this.showStats(totals.total, totals.breaks, totals.seated, totals.sedentair);
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes one set of totals to the summary: 3 breaks shows as "3x", and the two durations go
     * through DateUtils.formatDuration.
     */
    public void showStats(int total, int breaks, int seated, int sedentair) {
        // Show total
        this.totalTime.setTime(total);

        // Update labels
        String txtBreaks = Integer.toString(breaks);
        this.breakCounterText.setText(txtBreaks + "x");
        this.dynamicText.setText(DateUtils.formatDuration(seated));
        this.sedentairText.setText(DateUtils.formatDuration(sedentair));
    }

    public void showSummary(DailyStatistics dailyStats) {
        if (dailyStats != null) {
            // The dynamic time is passed in the seated slot, so it lands in dynamicText.
            this.showStats(dailyStats.getTotalSeated(), dailyStats.getBreaks(), dailyStats.getDynamic(), dailyStats.getSedentair());
        }
    }


    /**
     * StatsPagerAdapter provides the fragments to display
     * depending on the current #mode
     */
    class StatsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Only one list is filled per mode: dayIds in mode 1, weekRecords in mode 2, and the other
         * is null. count mirrors the size of the filled list.
         */
        protected List<WeekYear> weekRecords;
        protected List<Integer> dayIds;
        /**
         * mode is 1 for days or 2 for weeks. count is the number of data pages. position is the
         * page last chosen by reloadData or last built by getItem.
         */
        protected int mode = 1, count = 0, position = -1;
        protected boolean showAll = false;
        protected boolean placeholderShown = false;

        public StatsPagerAdapter(FragmentManager manager) {
            super(manager);
            DailyStatistics stats = new DailyStatistics();
            // Reads getActivity, so the adapter must be constructed while the fragment is
            // attached.
            this.showAll = stats.hasTodayRecord(getActivity().getApplicationContext());
        }

        /**
         * Returns an WeekYear record(week and year) relative to the selected index
         * @param index Selected index
         * @return The found week record, or null
         */
        public WeekYear getWeekRecord(int index) {
            WeekYear result = null;
            if (this.weekRecords != null && index > -1 && index < this.weekRecords.size()) {
                // Indexes from the end of the list, except when there is one record. With count 3,
                // index 0 maps to element 2 and index 2 to element 0. The bounds check uses the
                // list size while the mapping uses count; reloadData keeps them equal.
                result = this.weekRecords.get((count == 1) ? 0 : count - 1 - index);
            }
            return result;
        }

        /**
         * Returns the number of week/year records
         * @return Number of week/year records
         */
        public int getRecordCount() {
            // weekRecords is null in mode 1, so this call is only valid in mode 2.
            return this.weekRecords.size();
        }

        /**
         * Returns the dayId on the given index, or zero
         * @param index Index position
         * @return DayId, or zero
         */
        public int getDayIdAt(int index) {
            // Also returns 0 in mode 2, since dayIds is null there.
            int result = 0;
            // Negative or too-large indexes fall through and return 0 instead of throwing.
            if (this.dayIds != null && index > -1 && index < this.dayIds.size()) {
                result = this.dayIds.get(index);
            }

            return result;
        }

        public int getMode() { return this.mode; }

        /**
         * Reloads the initial data (dayId/WeekYear) depending on the current mode.
         * Automatically navigates to the last item
         */
        protected void reloadData() {
            // Any mode other than 1 or 2 reloads nothing and keeps the previous lists and count.
            switch(mode) {
                case 1:
                    DailyStatistics stats = new DailyStatistics();
                    this.dayIds = stats.getSeatedDays(getActivity().getApplicationContext());
                    this.count = this.dayIds.size();
                    this.weekRecords = null;
                    break;

                case 2:
                    stats = new DailyStatistics();
                    this.weekRecords = stats.getWeeksWithSeated(getActivity().getApplicationContext());
                    this.dayIds = null;
                    this.count = this.weekRecords.size();
                    this.placeholderShown = false;
                    break;
            }

            // Detaching and re-attaching the adapter makes the ViewPager drop its current pages
            // and ask getItem again, so pages from the old mode are not kept.
            pager.setAdapter(null);
            pager.setAdapter(this);

            // Automatically navigate to the last item
            if(mode==1) {
                if(count>=1){
                    this.position = count - 1;
                }else{
                    this.position = count;
                }
            }else{
                this.position = count - 1;
            }

            pager.setCurrentItem(this.position);
            // Fills the summary for the page just selected, since setCurrentItem alone may not
            // fire onPageSelected.
            refreshPage(this.position);
        }

        public boolean isPlaceholderShown() {
            return this.placeholderShown;
        }

        public void setMode(int i) {
            this.mode = i;
            this.reloadData();
        }

        @Override
        public Fragment getItem(int i) {
            Fragment result;
            // In-range pages get data fragments. Anything else gets the placeholder, including
            // page 0 when count is 0 and getCount still reports 1.
            if (i > -1 && i < this.count) {
                if (placeholderShown && mode == 1 && i == 0) {
                    result = NotTodayFragment.newInstance();
                }
                else {
                    // Records the index of the page being built.
                    this.position = i;
                    if (this.mode == 1) {
                        result = DayOverviewFragment.newInstance(this.dayIds.get(i));
                    } else {
                        // Week pages are built in list order; the listener and refreshPage reverse
                        // twice through getWeekRecord to reach the same record.
                        WeekPageFragment created = WeekPageFragment.newInstance(this.weekRecords.get(i));
                        // The page is given this outer fragment as its listener.
                        created.setListener(WeekOverviewFragment.this);
                        result = created;
                    }
                }
            }
            else {
                result = NotTodayFragment.newInstance();
            }
            return result;
        }

        @Override
        public int getCount() {
            // Always show at least one (placeholder) page
            return (count >= 1) ? count : 1;
        }
    }

    /**
     * Checks whether no chair record and no chair are known yet
     * @return true when the app is not ready to show statistics
     */
    protected boolean isAppNotReady() {
        // True only when the fragment is attached, no chair rows are stored and the settings
        // report no chair; a detached fragment always yields false.
        return this.getActivity() != null
                && new ChairRecord().countRows(getActivity().getApplicationContext(), null) == 0
                && !AppSettings.getInstance(getActivity().getApplicationContext()).hasChair();
    }

    /**
     * Displays popup indication that we are waiting for a chair to be seated
     * @param container Container window
     */
    protected void showNotReadyPopup(LinearLayout container) {
        // The application context is kept final so the click listeners below can use it after this
        // method returns.
        final Context context = getActivity().getApplicationContext();

        View popupView = View.inflate(context, R.layout.popup_app_not_ready, null);
        final AnimatedPieChart chart = (AnimatedPieChart)popupView.findViewById(R.id.pieAppNotReady);
        chart.setPieBackground(context.getResources().getColor(R.color.BMARealWhite));

        FontManager.getInstance().applyFonts(context, (LinearLayout)popupView.findViewById(R.id.llAppNotReady));
        // The start button launches FirstRunActivity.
        popupView.findViewById(R.id.btnStartIntro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FirstRunActivity.class);
                startActivity(i);
            }
        });
        // This button opens a web page through ACTION_VIEW in whatever app handles it.
        popupView.findViewById(R.id.btnWebsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.office-chairs.example/en/products/"));
                startActivity(browserIntent);
            }
        });
        // The popup is placed inside the overlay container from the empty layout.
        container.addView(popupView);

        // Spin the pie chart a lil'
        if (chart != null) {
            // The handler posts to the looper of the calling thread. After 1000 ms the chart is
            // set to 95 percent progress.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (chart != null) {
                        chart.setProgress(95);
                    }
                }
            }, 1000);
        }
    }
}
