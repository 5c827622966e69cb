/*
 * Drives the dashboard, the level dialogs, the week overview pager and the chair settings screen
 * inside a real MainActivity, using data seeded the way a chair download would leave it. sit
 * writes per-minute ChairLog rows, compile rebuilds the sit sessions and analyses a day into
 * DailyStatistics, and knownChair saves a chair record so the screens treat the app as set up;
 * startMain then opens MainActivity on the dashboard. freshApp resets the ChairDatabase and
 * AppSettings singletons and stores English before each test. restoreLocale puts back the JVM
 * default locale, which the language test changes. Dialog checks read ShadowDialog's latest
 * dialog, so the order in which dialogs open decides what each assertion sees.
 */
package com.cysario.smartactive;

import static com.cysario.smartactive.DataTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.chairdata.ChairLog;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.chair.ChairSettingsFragment;
import com.cysario.smartactive.ui.chair.DashboardFragment;
import com.cysario.smartactive.ui.chair.WeekOverviewFragment;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;
import com.cysario.smartactive.ui.controls.DayChart;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.controls.Switch;
import com.cysario.smartactive.ui.controls.Time;
import com.cysario.smartactive.ui.controls.WeekChart;
import com.cysario.smartactive.ui.controls.custom3dparty.SelectSpinner;
import com.cysario.smartactive.ui.fragments.HowItWorksFragment;
import com.cysario.smartactive.ui.push.secondday.SecondDayNotifier;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Issue 6, jobs 1 to 4: dashboard, level popups, week overview and the chair settings' own
 * parts, as MainActivity shows them. One class, so one Robolectric start. */
@RunWith(RobolectricTestRunner.class)
public class StatsScreensTest {


    /**
     * The application context, used for every settings and database call in the tests.
     */
    Context ctx;
    /**
     * The JVM default locale as it was before the test, restored in restoreLocale.
     */
    Locale before;

    @Before
    public void freshApp() {
        ReflectionHelpers.setStaticField(ChairDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        // Cleared so this test starts without a remembered main activity from an earlier test.
        BMAApplication.mainActivityRef = null;
        before = Locale.getDefault();
        ctx = RuntimeEnvironment.getApplication();
        // As the splash screen leaves it on a first start.
        AppSettings.getInstance(ctx).setLanguage("en");
        AppSettings.getInstance(ctx).save();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The chair's log of one sitting: a seated row every minute, then an empty seat. */
    static void sit(Context ctx, Date from, int minutes) {
        // Log times are epoch seconds, so the start is cut down from milliseconds.
        int start = (int) (from.getTime() / 1000L);
        // Writes minutes + 1 rows. Rows 0 to minutes - 1 are seated, and the last row, at start +
        // minutes * 60, is an empty seat that closes the sitting. For example, 60 minutes from
        // 13:00 gives seated rows 13:00 to 13:59 and an empty row at 14:00.
        for (int m = 0; m <= minutes; m++) {
            ChairLog log = new ChairLog();
            log.setChairId(1);
            log.setDatetime(start + m * 60);
            log.setSeated(m < minutes);
            log.save(ctx);
        }
    }

    /** What ChairController.compileData does after a download, for the given day. */
    static DailyStatistics compile(Context ctx, Date day) {
        // The sessions are rebuilt from the log first, so that the analysis reads sessions for the
        // day just seeded; the resulting DailyStatistics is returned.
        new ChairSitSessions().rebuildSessions(ctx, 0L, day, true);
        return new DailyStatistics().analyze(ctx, day, new ChairSitSessions().getSessions(ctx, day));
    }

    static void knownChair(Context ctx) {
        // Saving one chair record hides the not-ready overlay; the overlay test depends on leaving
        // this call out.
        ChairRecord.saveChair(ctx, "ASA-0042", 1, false, 42, "00:11:22:33:44:55");
    }

    /**
     * Holds the last controller, so the rotation test can apply a configuration change to the
     * activity it started.
     */
    static ActivityController<MainActivity> started;

    static MainActivity startMain() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        launch.putExtra("INTENT_START_FRAGMENT", -1);
        started = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = started.get();
        // Only 100 ms here; tests that wait for delayed dialogs idle longer themselves.
        idle(100);
        return main;
    }

    @Test
    public void dashboardShowsTodaysSessionsScoreStarsAndSeatTime() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(2);
        settings.save();
        knownChair(ctx);
        sit(ctx, at(0, 13, 0), 60);
        sit(ctx, at(0, 14, 10), 30);
        compile(ctx, at(0, 15, 0));
        // Today's statistics are read back from storage, the same source the dashboard displays.
        DailyStatistics today = DailyStatistics.getForDate(ctx, new Date(), false);

        MainActivity main = startMain();
        assertTrue(main.getCurrentFragment() instanceof DashboardFragment);

        assertEquals(new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(new Date()),
                ((TextView) main.findViewById(R.id.txtCurrentDate)).getText().toString());
        DayChart chart = (DayChart) main.findViewById(R.id.dcDayChart);
        // Offset 0 of the day chart is the first seated row of the day, in epoch seconds.
        assertEquals((int) (at(0, 13, 0).getTime() / 1000L), chart.timeAtOffset(0));
        assertEquals(today.getScore(), ((AnimatedPieChart) main.findViewById(R.id.pieChart)).getProgress());
        assertEquals(2, ((Stars) main.findViewById(R.id.strRating)).getSelected());
        Time seat = (Time) main.findViewById(R.id.tmSeatTime);
        // Time exposes no getter used here, so its hours and minutes fields are read by reflection
        // and summed to seconds: 1 h 30 min gives 5400.
        int shown = (Integer) ReflectionHelpers.getField(seat, "hours") * 3600
                + (Integer) ReflectionHelpers.getField(seat, "minutes") * 60;
        // 60 + 30 minutes seated; at level 2 (50 minutes) 10 of them are sedentary: 80 of 90 is 89%.
        assertEquals(90 * 60, shown);
        // 80 / 90 is 88.9, so the score is rounded to 89 rather than cut down to 88.
        assertEquals(89, today.getScore());
        // With a known chair, the not-ready overlay is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.llOverlay).getVisibility());
        // The chart fills at least the width of its scroll view, less the chart margins.
        int margins = 2 * main.getResources().getDimensionPixelOffset(R.dimen.daychart_margin);
        assertTrue(chart.getWidth() > 0);
        // The chart must fill at least the scroll view's width minus twice the chart margin, so it
        // is never narrower than the visible area.
        assertTrue(chart.getWidth() >= main.findViewById(R.id.svDayChart).getWidth() - margins);
    }

    @Test
    public void withoutAnyChairTheNotReadyOverlayOffersIntroAndWebsite() {
        MainActivity main = startMain();
        View overlay = main.findViewById(R.id.llOverlay);
        // No knownChair call here, so the overlay is visible; after 1 s its ring has animated to
        // 95.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        AnimatedPieChart ring = (AnimatedPieChart) overlay.findViewById(R.id.pieAppNotReady);
        idle(1000);
        assertEquals(95, ring.getProgress());

        overlay.findViewById(R.id.btnStartIntro).performClick();
        Intent intro = shadowOf(main).getNextStartedActivity();
        // The intro button starts FirstRunActivity, and the website button opens chair_url with
        // ACTION_VIEW.
        assertEquals(FirstRunActivity.class.getName(), intro.getComponent().getClassName());
        overlay.findViewById(R.id.btnWebsite).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(main.getString(R.string.chair_url), web.getDataString());
    }

    @Test
    public void tappingTheStarsShowsTheCurrentLevelAndLeadsToHowItWorks() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(3);
        settings.save();
        knownChair(ctx);
        MainActivity main = startMain();

        main.findViewById(R.id.strRating).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // At level 3, the stars dialog shows the level 3 text and three selected stars.
        assertEquals(main.getString(R.string.level_info_lv3),
                ((TextView) info.findViewById(R.id.txtNextLevelMsg)).getText().toString());
        assertEquals(3, ((Stars) info.findViewById(R.id.strsLevelInfo)).getSelected());

        // The dialog's button closes it and switches the main screen to HowItWorksFragment.
        info.findViewById(R.id.btnLevelInfo).performClick();
        idle(100);
        assertFalse(info.isShowing());
        assertTrue(main.getCurrentFragment() instanceof HowItWorksFragment);
    }

    @Test
    public void aLevelUpLeadsToWhatTheNewLevelAsks() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(4);
        // A pending level change that has already been notified makes the dashboard show the
        // level-up dialog within the 500 ms idled below.
        settings.setLevelChange(1);
        settings.setLevelNotified(true);
        settings.save();
        knownChair(ctx);
        MainActivity main = startMain();
        idle(500);

        Dialog levelUp = ShadowDialog.getLatestDialog();
        // The discover button opens a second dialog about level 4, which getLatestDialog now
        // returns.
        levelUp.findViewById(R.id.btnDiscoverMoreUp).performClick();
        Dialog next = ShadowDialog.getLatestDialog();
        assertTrue(next.isShowing());
        assertEquals(main.getString(R.string.second_level_lv4_head),
                ((TextView) next.findViewById(R.id.txtNextLevelHeader)).getText().toString());
        assertEquals(main.getString(R.string.second_level_lv4_msg),
                ((TextView) next.findViewById(R.id.txtNextLevelMsg)).getText().toString());
        assertEquals(4, ((Stars) next.findViewById(R.id.strsSecondLevel)).getSelected());
        next.findViewById(R.id.btnCloseNextLevelDialog).performClick();
        assertFalse(next.isShowing());
    }

    @Test
    public void levelFiveReminderShowsOnceWhenDueAndYesOpensChairSettings() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(5);
        // level5Day is 4 days and 60 s ago, 345660 s. The next test uses 3 days and 60 s, 259260
        // s, and expects no dialog, so the waiting limit lies between these two values.
        settings.setLevel5Day(DateUtils.nowSeconds() - 4 * 24 * 3600 - 60);
        settings.setL5Shown(0);
        settings.save();
        knownChair(ctx);
        MainActivity main = startMain();
        idle(1500);

        Dialog reminder = ShadowDialog.getLatestDialog();
        assertNotNull(reminder.findViewById(R.id.btnLevel5Yes));
        // Showing the reminder stores a mark in l5Shown that is at least level5Day.
        assertTrue(settings.getL5Shown() >= settings.getLevel5Day());
        reminder.findViewById(R.id.btnLevel5Yes).performClick();
        idle(100);
        assertFalse(reminder.isShowing());
        // Answering yes sets the vibrate intensity to 1000, turns on the level-5 vibrate flag and
        // opens the chair settings screen.
        assertEquals(1000, settings.getVibrateIntensity());
        assertTrue(settings.isL5Vibrate());
        assertTrue(main.getCurrentFragment() instanceof ChairSettingsFragment);

        // Shown once: a later dashboard does not ask again.
        ShadowDialog.reset();
        // ShadowDialog.reset clears the latest dialog, so a null result below means no dialog
        // opened during the 2 s.
        main.showChairHome();
        idle(2000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void levelFiveReminderWaitsMoreThanThreeDays() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(5);
        settings.setLevel5Day(DateUtils.nowSeconds() - 3 * 24 * 3600 - 60);
        settings.save();
        knownChair(ctx);
        startMain();
        idle(1500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Job 3: the week overview the drawer opens.

    static DailyStatistics seatedDay(Context ctx, int daysAgo) {
        // The same two sittings as the dashboard test, on the given day, compiled as of 15:00 that
        // day.
        sit(ctx, at(daysAgo, 13, 0), 60);
        sit(ctx, at(daysAgo, 14, 10), 30);
        return compile(ctx, at(daysAgo, 15, 0));
    }

    MainActivity openOverview() {
        knownChair(ctx);
        MainActivity main = startMain();
        // The overview is expected to be current within 500 ms.
        main.showWeekOverviewDelayed();
        idle(500);
        assertTrue(main.getCurrentFragment() instanceof WeekOverviewFragment);
        return main;
    }

    static void tap(View v, float x) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at x and half the view's height. The checks after each tap
        // show that Switch and WeekChart act on the down event alone.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
    }

    /** The text of the view with that id on the pager's current page. */
    static String onPage(ViewPager pager, int id) {
        // The adapter is asked for the fragment at the current position, and that fragment's view
        // is used as the page.
        View page = ((android.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void daysAndWeeksPageThroughTheSeatedDataAndADayTapOpensThatDay() {
        DailyStatistics twoWeeksAgo = seatedDay(ctx, 14);
        DailyStatistics lastWeek = seatedDay(ctx, 7);
        DailyStatistics today = seatedDay(ctx, 0);
        MainActivity main = openOverview();

        // Day mode: one page per seated day before today (today is the dashboard's), on the
        // last one, with that day's totals.
        ViewPager pager = (ViewPager) main.findViewById(R.id.vpPages);
        // Today belongs to the dashboard, so of the three seated days only 14 and 7 days ago get
        // day pages. The pager opens on the last one, index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(day(lastWeek), onPage(pager, R.id.txtOverviewDay));
        // The totals under the pager follow the current page: break count plus "x", and the two
        // durations formatted by DateUtils.formatDuration.
        assertEquals(lastWeek.getBreaks() + "x", text(main, R.id.txtBreakCounter));
        assertEquals(DateUtils.formatDuration(lastWeek.getDynamic()), text(main, R.id.txtDynamic));
        assertEquals(DateUtils.formatDuration(lastWeek.getSedentair()), text(main, R.id.txtSedentair));

        // The panel explains dynamic and sedentary time, and swaps its arrows when pulled up.
        assertEquals(Html.fromHtml(main.getString(R.string.stats_dynamic)).toString(), text(main, R.id.txtHTMLDynamic));
        assertEquals(Html.fromHtml(main.getString(R.string.stats_sedentair)).toString(), text(main, R.id.txtHTMLSed));
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.statsSwipePanel);
        // computeScroll is called by hand after each 200 ms idle, so the panel's slide reaches the
        // expanded state where the arrows swap.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        for (int i = 0; i < 5; i++) {
            idle(200);
            panel.computeScroll();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgSwipeDown).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imgSwipeUp).getVisibility());

        // Week mode: one page per week with seated days, on the newest week.
        Switch modes = (Switch) main.findViewById(R.id.btnOverviewSwitch);
        // A tap at three quarters of the width hits the switch's right-hand half, which selects
        // week mode.
        tap(modes, modes.getWidth() * 0.75f);
        idle(100);
        // Days 0, 7 and 14 are exactly a week apart, so each lies in its own week: 3 week pages,
        // opening on the newest, index 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        DailyStatistics.WeekTotals week = new DailyStatistics().getWeekTotals(ctx, today.getWeek(), today.getYear());
        assertEquals(week.breaks + "x", text(main, R.id.txtBreakCounter));

        // A day of an earlier week opens that day in day mode; today opens the dashboard.
        pager.setCurrentItem(0);
        idle(100);
        WeekChart chart = weekChartOnPage(pager);
        // Page 0 is the oldest week; tapping the column for 14 days ago switches back to day mode
        // and opens that day's page, index 0.
        tap(chart, slotX(chart, twoWeeksAgo.getDate()));
        idle(100);
        assertEquals(1, modes.getSelected());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(day(twoWeeksAgo), onPage(pager, R.id.txtOverviewDay));

        tap(modes, modes.getWidth() * 0.75f);
        idle(100);
        chart = weekChartOnPage(pager);
        // Today has no day page, so tapping its column in the newest week opens the dashboard
        // instead.
        tap(chart, slotX(chart, today.getDate()));
        idle(100);
        assertTrue(main.getCurrentFragment() instanceof DashboardFragment);
    }

    static String day(DailyStatistics stats) {
        // The day header's format, with the year, in the default locale.
        return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(stats.getDate());
    }

    static WeekChart weekChartOnPage(ViewPager pager) {
        View page = ((android.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        return (WeekChart) page.findViewById(R.id.dcOverweekWeek);
    }

    /** Middle of the chart's column for that date's weekday (Monday first). */
    static float slotX(WeekChart chart, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 maps Monday (2) to 0
        // and Sunday (1) to 6.
        int slot = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The column width uses integer division. For example, with a width of 700, Wednesday
        // (slot 2) gives 2.5 × 100 = 250.
        return (slot + 0.5f) * (chart.getWidth() / 7);
    }

    @Test
    public void withOneSeatedWeekTheWeekModeShowsThatWeeksTotals() {
        // Two days of one past week: the week's totals differ from its last day's.
        Calendar base = Calendar.getInstance();
        base.setTime(at(7, 12, 0));
        base.setFirstDayOfWeek(Calendar.MONDAY);
        Calendar next = Calendar.getInstance();
        next.setTime(at(6, 12, 0));
        next.setFirstDayOfWeek(Calendar.MONDAY);
        // Depending on the weekday, one of the two neighbours of the day 7 days ago shares its
        // Monday-first week: day 6 does unless day 7 is a Sunday, and then day 8 does. Either way,
        // both seated days fall in the same week.
        boolean sameWeek = base.get(Calendar.WEEK_OF_YEAR) == next.get(Calendar.WEEK_OF_YEAR);
        seatedDay(ctx, sameWeek ? 6 : 8);
        DailyStatistics day = seatedDay(ctx, 7);
        MainActivity main = openOverview();
        Switch modes = (Switch) main.findViewById(R.id.btnOverviewSwitch);
        tap(modes, modes.getWidth() * 0.75f);
        idle(100);

        DailyStatistics.WeekTotals week = new DailyStatistics().getWeekTotals(ctx, day.getWeek(), day.getYear());
        assertEquals(week.breaks + "x", text(main, R.id.txtBreakCounter));
        // In week mode, the txtDynamic field shows the week's total seated time.
        assertEquals(DateUtils.formatDuration(week.seated), text(main, R.id.txtDynamic));
    }

    @Test
    public void withoutASeatedDayTheNotTodayPageShows() {
        MainActivity main = openOverview();
        ViewPager pager = (ViewPager) main.findViewById(R.id.vpPages);
        // With no seated day there is a single page, and it carries not_today_msg.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.not_today_msg), onPage(pager, R.id.txtNotToday));
    }

    /** The view with that id has a height and ends within contentHeight of root's top. */
    static void assertShownWithin(View root, int id, int contentHeight) {
        View view = root.findViewById(id);
        Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) root).offsetDescendantRectToMyCoords(view, r);
        assertTrue("view " + id + " has no height", view.getHeight() > 0);
        assertTrue("view " + id + " ends at " + r.bottom + " of " + contentHeight, r.bottom <= contentHeight);
    }

    /** Every text in root shows all its lines. */
    static void assertTextsFit(View root) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                assertTextsFit(((ViewGroup) root).getChildAt(i));
            }
        } else if (root instanceof TextView) {
            TextView text = (TextView) root;
            int room = text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom();
            // getLayout is only set once the text has been laid out, so this must run on a tree
            // that has been measured and laid out.
            assertTrue("'" + text.getText() + "' is cut off", text.getLayout().getHeight() <= room);
        }
    }

    /**
     * A 360 × 640 dp screen, with NATIVE graphics so that views and text are measured by the
     * native graphics code rather than by stubs.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void popupsAndOverviewPagesShowAllTheirViewsAndTurningKeepsTheOverview() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(2);
        // The level change opens the level-up dialog, and the day seated yesterday gives the
        // overview a day page.
        settings.setLevelChange(1);
        settings.setLevelNotified(true);
        settings.save();
        seatedDay(ctx, 1);
        MainActivity main = openOverview();

        View levelUp = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertShownWithin(levelUp, R.id.btnDiscoverMoreUp, levelUp.getHeight());
        assertTextsFit(levelUp);
        new SecondDayNotifier().showPopup(main);
        idle(100);
        View secondDay = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertShownWithin(secondDay, R.id.btnSecondDayDialog, secondDay.getHeight());
        assertTextsFit(secondDay);

        ViewPager pager = (ViewPager) main.findViewById(R.id.vpPages);
        View page = ((android.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // On a scrolling page the limit is the content's full height, so the rating must be
        // reachable by scrolling, not necessarily on screen.
        int range = page instanceof ScrollView ? ((ScrollView) page).getChildAt(0).getHeight() : page.getHeight();
        assertShownWithin(page, R.id.strOverviewDayRating, range);

        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = 640;
        turned.screenHeightDp = 360;
        // Turning to a 640 × 360 landscape screen rebuilds the activity; started.get() then
        // returns the new one, which must still show the overview.
        started.configurationChange(turned);
        idle(500);
        assertTrue(started.get().getCurrentFragment() instanceof WeekOverviewFragment);
    }

    // Job 4: the chair settings screen's language spinner and sliders.

    MainActivity openSettings() {
        knownChair(ctx);
        MainActivity main = startMain();
        main.showChairDetails();
        idle(500);
        // showChairDetails opens ChairSettingsFragment within 500 ms.
        assertTrue(main.getCurrentFragment() instanceof ChairSettingsFragment);
        return main;
    }

    @Test
    public void pickingALanguageSwitchesItAndRestartsOnTheSettingsScreen() {
        MainActivity main = openSettings();
        SelectSpinner languages = (SelectSpinner) main.findViewById(R.id.spLanguage);
        languages.performClick();
        languages.setSelection(1); // Deutsch
        idle(100);

        assertEquals("de", AppSettings.getInstance(ctx).getLanguage());
        // Picking a language stores it and also changes the JVM default locale, which
        // restoreLocale undoes after the test.
        assertEquals("de", Locale.getDefault().getLanguage());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // The activity finishes and restarts with 7, and the rebuilt activity opens on the chair
        // settings screen again.
        assertEquals(7, restart.getIntExtra("INTENT_START_FRAGMENT", -1));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle(500);
        assertTrue(again.getCurrentFragment() instanceof ChairSettingsFragment);
    }

    @Test
    public void theSlidersLabelsFollowTheirValues() {
        MainActivity main = openSettings();
        SeekBar longSeat = (SeekBar) main.findViewById(R.id.sbLongSeatTime);
        SeekBar timeout = (SeekBar) main.findViewById(R.id.sbSeattimeout);
        // setProgress calls the bars' listeners, and each label must start with the new number
        // followed by a space; the unit text is not checked.
        longSeat.setProgress(45);
        timeout.setProgress(7);

        assertTrue(((TextView) main.findViewById(R.id.txtSeatTimerinfo)).getText().toString().startsWith("45 "));
        assertTrue(((TextView) main.findViewById(R.id.txtSeatTimeoutInfo)).getText().toString().startsWith("7 "));
    }
}
