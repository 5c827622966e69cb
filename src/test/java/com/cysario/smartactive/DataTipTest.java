/*
 * Exercises the daily tip flow under Robolectric. An alarm is scheduled, and a receiver turns it
 * into either a notification or an in-app popup, depending on whether MainActivity is running. The
 * tests also cover the popup's link handling, the tip debugger screen, and how TipSelector holds
 * back a repeat of the G7 tip. setUp resets static singletons and the app's foreground fields so
 * each test starts fresh, and idle drains the main looper after every step that posts work. The
 * tests read back stored TipHistory rows to learn which tip the code picked.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.core.data.tips.TipHistory;
import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.tips.ScheduledTipNotificationReceiver;
import com.cysario.smartactive.tips.TipCatalog;
import com.cysario.smartactive.tips.TipNotifier;
import com.cysario.smartactive.ui.fragments.HelpdeskFragment;
import com.cysario.smartactive.ui.tipdebugger.TipDebuggerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Issue 7 jobs 1 and 4: the daily tip and the tip debugger. */
@RunWith(RobolectricTestRunner.class)
public class DataTipTest {

    /**
     * Application context from Robolectric, taken again in setUp before each test.
     */
    Context ctx;

    @Before
    public void setUp() {
        // Nulling the singleton fields by reflection means the next use builds new objects for
        // this test's application instead of reusing ones from an earlier test.
        ReflectionHelpers.setStaticField(ChairDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        // Background state with no activity reference, which the first test needs so the alarm
        // ends in a notification rather than a popup.
        BMAApplication.isAppInForeground = false;
        BMAApplication.mainActivityRef = null;
        ctx = RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs queued main-looper tasks and moves the fake clock 300 ms forward, so posts delayed
        // within that window also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    ShadowAlarmManager alarms() {
        // Shadow of the system AlarmManager, used to read back the alarms the code under test
        // sets.
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyTipIsScheduledThenNotified() throws Exception {
        // Only the first call schedules and returns true; the second sees that schedule, so these
        // two asserts must stay in this order.
        assertTrue(TipNotifier.scheduleDefaultTip(ctx));
        assertFalse(TipNotifier.scheduleDefaultTip(ctx));    // one daily tip a day

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Expected trigger is 120 * 60 * 1000 = 7,200,000 ms (two hours) past the current elapsed
        // realtime, with 1000 ms of tolerance.
        assertEquals(SystemClock.elapsedRealtime() + 120 * 60 * 1000L, alarm.triggerAtTime, 1000);

        // The alarm fires with the app in the background: a notification with a tip from tips_en.
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast; idling the looper delivers it to
        // the receiver.
        idle();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(ScheduledTipNotificationReceiver.REQUEST_CODE_NOTIFICATION);
        assertNotNull(n);
        // With one tip shown there is a single history row, and its code must be both in the
        // catalog and at the end of the notification title.
        String code = TipHistory.loadRecent(ctx, 0).get(0).getTipCode();
        assertTrue(new TipCatalog().containsKey(code));
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith("Tip " + code));

        // Its tap opens MainActivity on that tip, which shows it and clears the notification.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Building the activity with the saved content intent replays the user's tap on the
        // notification.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup header shows the title in upper case, so the upper-cased notification title
        // must match it exactly.
        assertEquals(n.extras.getString(Notification.EXTRA_TITLE).toUpperCase(),
                text(popup.getWindow().getDecorView(), R.id.txtTipPopupHeader));
        // Opening the tip cancels the notification under the same request code, so the lookup now
        // returns null.
        assertNull(shadowOf(nm).getNotification(ScheduledTipNotificationReceiver.REQUEST_CODE_NOTIFICATION));
    }

    @Test
    public void tipIsAPopupWhileMainActivityIsInFront() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Calling onReceive directly skips the alarm; with MainActivity set up, the tip must
        // become a popup plus one history row and no notification.
        new ScheduledTipNotificationReceiver().onReceive(ctx, new Intent(ctx, ScheduledTipNotificationReceiver.class));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, TipHistory.loadRecent(ctx, 0).size());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero posted notifications proves the popup path did not notify as well.
        assertEquals(0, shadowOf(nm).size());

        // A link keyword in the tip text acts inside the app: "call" opens the helpdesk.
        Tips.Tip tip = new Tips.Tip();
        // A hand-made tip whose anchor href is the keyword "call" rather than a URL.
        tip.categoryId = "G1";
        tip.title = "Help";
        tip.message = "Questions? <a href=\"call\">Call us</a>";
        TipNotifier.showInApp(a, tip);
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView msg = (TextView) popup.findViewById(R.id.txtTipPopupMsg);
        Spanned spanned = (Spanned) msg.getText();
        // Collects every ClickableSpan over the whole text; exactly one shows the anchor was
        // parsed and nothing else became a link.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Clicking the span directly stands in for a tap; it must close the popup and switch the
        // current fragment.
        links[0].onClick(msg);
        idle();
        assertFalse(popup.isShowing());
        assertTrue(a.getCurrentFragment() instanceof HelpdeskFragment);
    }

    @Test
    public void tipDebuggerShowsClearsAndSchedulesTips() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Opens the debugger fragment directly; its history list is expected to be empty before
        // any tip is shown.
        a.showTipDebuggerFragment();
        idle();
        assertTrue(a.getCurrentFragment() instanceof TipDebuggerFragment);
        View root = a.getCurrentFragment().getView();
        ListView list = (ListView) root.findViewById(R.id.lvHistory);
        assertEquals(0, list.getCount());

        // The debug button shows a tip popup at once and adds one history row.
        root.findViewById(R.id.btnDebugTip).performClick();
        // A layout pass makes the ListView take in the adapter's data change, so getCount reports
        // the new row.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getCount());
        // Asks the adapter for row 0 with no recycled view, building a fresh row whose texts can
        // be read.
        View row = list.getAdapter().getView(0, null, list);
        String code = text(row, R.id.tipdbg_code);
        assertEquals(TipHistory.loadRecent(ctx, 0).get(0).getTipCode(), code);
        // The category column shows the catalog's value for that code.
        assertEquals(new TipCatalog().get(code), text(row, R.id.tipdbg_cat));

        // Clearing must empty both the on-screen list and the stored history.
        root.findViewById(R.id.btnClearTipHistory).performClick();
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        idle();
        assertEquals(0, list.getCount());
        assertEquals(0, TipHistory.loadRecent(ctx, 0).size());

        // The schedule-test button arms an alarm 60 * 1000 = 60,000 ms past elapsed realtime,
        // within 1000 ms.
        root.findViewById(R.id.btnScheduleTipTest).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000L, alarm.triggerAtTime, 1000);
    }

    @Test
    public void weeklyGoalTipKeepsItsSecondShowingUntilFourDaysHavePassed() {
        AppSettings settings = AppSettings.getInstance(ctx);
        // The G7 counter starts at 1; the asserts below expect it to reach 2 only when G7 is
        // picked again.
        settings.setG7Count(1);
        settings.save();
        // Two rounds: an earlier G7 row dated 2 days back, then one dated 5 days back, on either
        // side of the four-day limit in the test name.
        for (int daysAgo : new int[] {2, 5}) {
            TipHistory shown = new TipHistory();
            shown.setTipCode("G7");
            shown.setDate(com.cysario.smartactive.helpers.DateUtils.startOfDaysAgo(daysAgo));
            shown.save(ctx);
            TipCatalog catalog = new TipCatalog();
            // Keeping only G7 and E1 leaves E1 as the sole alternative, so the chosen code alone
            // tells whether G7 was held back.
            catalog.keySet().retainAll(java.util.Arrays.asList("G7", "E1"));
            // This TipSelector takes the tips package's own TipHistory built over the context,
            // which is a different class from the core.data TipHistory rows saved above.
            String code = new com.cysario.smartactive.tips.TipSelector(ctx, catalog, new com.cysario.smartactive.tips.TipHistory(ctx)).chooseTip().categoryId;
            // Two days after the first showing the repeat gate holds it back; after five it is shown
            assertEquals(daysAgo == 2 ? "E1" : "G7", code);
            // At 2 days G7 is skipped and the count stays 1; at 5 days G7 is picked and the count
            // becomes 2.
            assertEquals(daysAgo == 2 ? 1 : 2, AppSettings.getInstance(ctx).getG7Count());
            // Clearing the table between rounds keeps the 2-day row out of the 5-day round; the
            // counter needs no reset because the first round leaves it at 1.
            new TipHistory().clearTable(ctx);
        }
    }
}
