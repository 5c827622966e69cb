/*
 * Robolectric tests for the app's custom views: each test builds a control, feeds it data or touch
 * input, renders it through the shared draw helper and then checks what was painted, using
 * Robolectric's shadow canvas history and the bitmap's description string. The static helpers
 * draw, texts, count, touch and hasState keep no state; only ctx and color read resources. draw
 * measures with EXACTLY specs and lays the view out at the origin before drawing, so every control
 * is sized before it paints. Timed behaviour is advanced by idling the main looper for a fixed
 * time, or, for the surface-backed ring, by polling with Thread.sleep until the expected text has
 * been drawn.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.ui.controls.DayChart;
import com.cysario.smartactive.ui.controls.DayChartScrollView;
import com.cysario.smartactive.ui.controls.DeckOfCards;
import com.cysario.smartactive.ui.controls.PieChart;
import com.cysario.smartactive.ui.controls.SlideIndicator;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.controls.Switch;
import com.cysario.smartactive.ui.controls.Time;
import com.cysario.smartactive.ui.controls.ValidationTextInput;
import com.cysario.smartactive.ui.controls.WeekChart;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The Robolectric application, used both to construct views and to resolve the strings, colors
     * and arrays the assertions compare against.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    /** Lays the view out at w x h and draws it; returns the canvas (its drawing history) and the bitmap. */
    static Object[] draw(View v, int w, int h) {
        // EXACTLY specs force the view to w x h whatever its onMeasure would prefer, so assertions
        // about proportions depend only on the width and height passed in.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        // Index 0 is the ShadowCanvas holding text, path, arc, circle and round-rect history;
        // index 1 is the bitmap's description, in which drawn bitmaps and drawables are named, and
        // which count and the width regex search.
        return new Object[] {shadowOf(canvas), shadowOf(bitmap).getDescription()};
    }

    static List<String> texts(ShadowCanvas c) {
        List<String> t = new ArrayList<>();
        // Drawn strings are kept in draw order, so tests can compare whole label sequences.
        for (int i = 0; i < c.getTextHistoryCount(); i++) t.add(c.getDrawnTextEvent(i).text);
        return t;
    }

    static int count(String haystack, String needle) {
        // The -1 limit keeps trailing empty pieces, so pieces minus one equals the number of
        // non-overlapping matches even when the needle ends the string: "aXbX" split on "X" gives
        // ["a","b",""], three pieces, count 2.
        return haystack.split(Pattern.quote(needle), -1).length - 1;
    }

    static void touch(View v, float x) {
        // Only ACTION_DOWN is sent, with y fixed at 5, so x alone chooses the slice or segment
        // hit.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
    }

    int color(int id) {
        return ctx.getResources().getColor(id);
    }

    @Test
    public void dayChartDrawsOneBarPerMergedBlockAndScrollsToNow() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // t is today at 08:00:00 in epoch seconds; the division by 1000 drops the milliseconds
        // that were not cleared.
        int t = (int) (cal.getTimeInMillis() / 1000);
        ChairSitSessions cs = new ChairSitSessions();
        ChairSitSessions.SitSessionList sessions = cs.newSessionList();
        sessions.add(cs.newSession(t, t + 40 * 60, 30));
        // a 2-minute break: shorter than level 4's minimum break (3), longer than level 1's (1)
        sessions.add(cs.newSession(t + 42 * 60, t + 60 * 60, 30));
        sessions.add(cs.newSession(t + 120 * 60, t + 140 * 60, 30));
        // A separate list of equal sessions feeds the second chart, so it starts from the three
        // unmerged sessions whatever the first chart did with its list.
        ChairSitSessions.SitSessionList copy = cs.newSessionList();
        for (ChairSitSessions.SitSession s : sessions) copy.add(cs.newSession(s.begin, s.end, s.tolerance));

        DayChart chart = new DayChart(ctx, null);
        draw(chart, 600, 200); // drawn once before its data, as on a screen
        chart.setZoomLevel(4).setData(sessions);
        Object[] drawn = draw(chart, 600, 200);
        // bars are bitmaps as wide as their minutes: 60 and 20 minutes
        Matcher m = Pattern.compile("Bitmap \\((\\d+) x \\d+\\)").matcher((String) drawn[1]);
        List<Integer> widths = new ArrayList<>();
        while (m.find()) widths.add(Integer.parseInt(m.group(1)));
        // Three bitmaps appear; the second and third are the bars, and their width ratio must be
        // 60 / 20 = 3 within 0.1, which holds only if the first two sessions were merged across
        // the short break.
        assertEquals(3, widths.size());
        assertEquals(3f, widths.get(1) / (float) widths.get(2), 0.1f);
        List<String> labels = texts((ShadowCanvas) drawn[0]);
        // The first label is the start, 08:00, and the last comes from t + 140*60 + 1, one second
        // past the last session's end at 10:20.
        assertEquals(DateUtils.formatTime(t), labels.get(0));
        assertEquals(DateUtils.formatTime(t + 140 * 60 + 1), labels.get(labels.size() - 1));
        // 09:00, the end of the merged block, is labelled somewhere between them.
        assertTrue(labels.contains(DateUtils.formatTime(t + 60 * 60)));

        chart = new DayChart(ctx, null);
        chart.setZoomLevel(1).setData(copy);
        // At zoom level 1 the 2-minute break is long enough to split the bars, so three bars give
        // four bitmaps, one more than the bars, as two bars gave three at level 4.
        assertEquals(4, count((String) draw(chart, 600, 200)[1], "Bitmap ("));

        // Over two hours the scroll view widens the chart so two hours fill it, and shows the end
        DayChartScrollView scroll = new DayChartScrollView(ctx);
        scroll.setFillViewport(true);
        LinearLayout wrapper = new LinearLayout(ctx);
        wrapper.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.setChart(chart);
        // Attaching to a started Activity gives the scroll view a real 600 x 200 layout; idle()
        // runs the pending layout pass before updateWidth is called.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        host.setContentView(scroll, new ViewGroup.LayoutParams(600, 200));
        shadowOf(Looper.getMainLooper()).idle();
        scroll.updateWidth();
        // Idling a further second runs whatever the scroll view posted after updateWidth before
        // the width and scroll position are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Sessions span 08:00 to 10:20, 140 minutes; with 120 minutes per 600 px the chart is
        // 600*140/120 = 700 px wide, and scrolled to the end its scrollX is 700 - 600 = 100.
        assertEquals(Math.round(600 * 140 / 120f), chart.getWidth());
        assertEquals(chart.getWidth() - 600, scroll.getScrollX());

        // No sessions: the message, line by line
        String[] message = ctx.getString(R.string.daychart_noitems).split("\n");
        // An empty DayChart draws only the no-items string, one drawText per newline-separated
        // line.
        assertEquals(java.util.Arrays.asList(message), texts((ShadowCanvas) draw(new DayChart(ctx, null), 600, 200)[0]));
    }

    @Test
    public void weekChartDrawsScoresByWeekdayAndReportsTappedDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 4); // a Monday
        Date monday = cal.getTime();
        cal.set(2024, Calendar.MARCH, 6);
        Date wednesday = cal.getTime();
        WeekChart week = new WeekChart(ctx, null);
        week.setDate(monday, 80);
        week.setDate(wednesday, 10);
        ShadowCanvas c = (ShadowCanvas) draw(week, 700, 200)[0];

        // One path per day with data: Monday's 80 in the save-zone color first, then Wednesday's
        // 10 in the danger-zone color.
        assertEquals(2, c.getPathPaintHistoryCount());
        assertEquals(color(R.color.BMAChartSaveZone), c.getDrawnPathPaint(0).getColor());
        assertEquals(color(R.color.BMAChartDangerZone), c.getDrawnPathPaint(1).getColor());
        // The only text drawn is the first seven entries of the weekdays array.
        assertEquals(java.util.Arrays.asList(ctx.getResources().getStringArray(R.array.weekdays)).subList(0, 7), texts(c));

        final List<Date> tapped = new ArrayList<>();
        week.setDayClickListener(new WeekChart.DayClickListener() {
            @Override
            public void onDayClick(Date date) {
                tapped.add(date);
            }
        });
        // At 700 px each of seven slices is 100 px wide, so x = 250 hits the third slice
        // (Wednesday) and x = 150 the second (Tuesday).
        touch(week, 250); // third of seven slices
        touch(week, 150); // Tuesday: nothing sat
        // Tuesday has no score, so its touch reports nothing; only the Wednesday Date passed to
        // setDate comes back.
        assertEquals(java.util.Collections.singletonList(wednesday), tapped);
    }

    @Test
    public void scoreRingStarsAndTimeShowTheirValues() {
        PieChart pie = new PieChart(ctx, null);
        pie.setProgress(42);
        ShadowCanvas c = (ShadowCanvas) draw(pie, 200, 200)[0];
        assertEquals(java.util.Arrays.asList("42", "%"), texts(c));
        // The arc sweeps 3.6 degrees per percent: 42 gives 151.2 degrees.
        assertEquals(42 * 3.6f, c.getDrawnArc(0).sweepAngle, 0.01f);
        // A score of 42 is drawn in the warning-zone color.
        assertEquals(color(R.color.BMAChartWarningZone), c.getDrawnArc(0).paint.getColor());

        Stars stars = new Stars(ctx, null);
        stars.setSelected(3);
        String drawn = (String) draw(stars, 300, 50)[1];
        // Three of five stars are filled and two are open.
        assertEquals(3, count(drawn, "drawable/star_filled_small"));
        assertEquals(2, count(drawn, "drawable/star_open_small"));
        // The next star blinks
        stars.setAnimateNextStar(true);
        // Turning the animation on first draws the fourth star filled; after 500 ms of looper time
        // it is drawn open again.
        assertEquals(4, count((String) draw(stars, 300, 50)[1], "drawable/star_filled_small"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, count((String) draw(stars, 300, 50)[1], "drawable/star_filled_small"));
        stars.useWhiteTheme();
        // The white theme swaps the open-star drawable; two stars are still open.
        assertEquals(2, count((String) draw(stars, 300, 50)[1], "drawable/star_open_white_small"));

        Time time = new Time(ctx, null);
        // 3725 s is 1 h 2 min 5 s: the seconds are dropped and hours and minutes are zero-padded,
        // followed by the hour and minute unit strings.
        time.setTime(3725);
        assertEquals(java.util.Arrays.asList("01", ":", "02", ctx.getString(R.string.time_hours), ctx.getString(R.string.time_minutes)),
                texts((ShadowCanvas) draw(time, 200, 80)[0]));
    }

    @Test
    public void switchIndicatorDeckAndErrorStateFollowInput() {
        Switch sw = new Switch(ctx, null);
        sw.addSegment(1, "Day");
        sw.addSegment(2, "Week");
        final List<Integer> picked = new ArrayList<>();
        sw.setOnSwitchListener(new Switch.OnSwitchListener() {
            @Override
            public void onSelected(int value) {
                picked.add(value);
            }
        });
        // Drawing lays the switch out at 200 px before the touches; x = 150 lies in the second of
        // two 100 px segments.
        draw(sw, 200, 40);
        touch(sw, 150);
        touch(sw, 150);
        // Touching the already selected segment again fires no second callback.
        assertEquals(java.util.Collections.singletonList(2), picked);
        assertEquals(2, sw.getSelected());
        ShadowCanvas c = (ShadowCanvas) draw(sw, 200, 40)[0];
        // The selected segment's text is white and the other is in the primary color.
        assertEquals("Week", c.getDrawnTextEvent(1).text);
        assertEquals(color(R.color.BMAWhite), c.getDrawnTextEvent(1).paint.getColor());
        assertEquals(color(R.color.BMAPri), c.getDrawnTextEvent(0).paint.getColor());
        sw.setEnabled(false);
        // While disabled, a touch on the first segment leaves the selection at 2, and its text
        // turns light gray.
        touch(sw, 50);
        assertEquals(2, sw.getSelected());
        assertEquals(color(R.color.BMALightGray), ((ShadowCanvas) draw(sw, 200, 40)[0]).getDrawnTextEvent(0).paint.getColor());

        SlideIndicator dots = new SlideIndicator(ctx, null);
        dots.setMax(4);
        dots.setSelected(2);
        c = (ShadowCanvas) draw(dots, 300, 20)[0];
        assertEquals(4, c.getCirclePaintHistoryCount());
        float[] radius = new float[4];
        for (int i = 0; i < 4; i++) radius[i] = c.getDrawnCircle(i).radius;
        // Four dots for max 4; only index 2 is large (radius 10 against 3), so setSelected counts
        // from 0.
        assertArrayEquals(new float[] {3, 3, 10, 3}, radius, 0.01f);
        assertEquals(color(R.color.BMAIndicator), c.getDrawnCircle(2).paint.getColor());

        DeckOfCards deck = new DeckOfCards(ctx);
        deck.setVisibleCards(2);
        // Each visible card draws seven round rects: two cards give 14, zero cards give none.
        assertEquals(2 * 7, ((ShadowCanvas) draw(deck, 300, 100)[0]).getRoundRectPaintHistoryCount());
        deck.setVisibleCards(0);
        assertEquals(0, ((ShadowCanvas) draw(deck, 300, 100)[0]).getRoundRectPaintHistoryCount());

        ValidationTextInput input = new ValidationTextInput(ctx);
        input.setError("Required");
        // setError with a message adds the custom state_error to the drawable state, and
        // setError(null, null) removes it.
        assertTrue(hasState(input.getDrawableState(), R.attr.state_error));
        input.setError(null, null);
        assertFalse(hasState(input.getDrawableState(), R.attr.state_error));
    }

    @Test
    public void scoreRingEndsOnAValueSetWhileItAnimates() throws InterruptedException {
        // Synchronized because the test thread reads the list while the ring's drawing adds to it.
        final List<String> shown = java.util.Collections.synchronizedList(new ArrayList<String>());
        // The ring draws through lockCanvas and unlockCanvasAndPost; the overrides hand it a
        // bitmap canvas whose drawText records every value but "%", and make posting do nothing.
        AnimatedPieChart ring = new AnimatedPieChart(ctx, null) {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
                    @Override
                    public void drawText(String text, float x, float y, Paint paint) {
                        if (!"%".equals(text)) shown.add(text);
                    }
                };
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };
        // A manual layout gives the ring its 200 x 200 size without a parent.
        ring.layout(0, 0, 200, 200);
        ring.setProgress(50);
        // 80 is set while the animation toward 50 may still be running, and it must still be the
        // value finally drawn.
        ring.setProgress(80);
        // Polls for up to 60 x 50 ms = 3 s until "80" has been drawn.
        for (int i = 0; i < 60 && !shown.contains("80"); i++) Thread.sleep(50);
        // The animation is stopped before the assertion so it does not outlive the test.
        ring.stopAnimation();
        assertTrue(shown.contains("80"));
    }

    /**
     * Linear scan of a drawable state array for one state attribute.
     */
    static boolean hasState(int[] states, int state) {
        for (int s : states) if (s == state) return true;
        return false;
    }
}
