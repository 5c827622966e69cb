/*
 * Checks how push prompts reach the user. Each prompt either shows a dialog while MainActivity is
 * in front, or posts a notification whose content intent reopens MainActivity, which then shows
 * the dialog and cancels that notification. Tests set up state through AppSettings, seeded
 * DailyStatistics rows and direct calls to the prompt, alarm and receiver classes. Results are
 * read from Robolectric's shadow NotificationManager, AlarmManager, dialogs and sent broadcasts.
 * setUp resets application-wide statics and the ChairDatabase singleton before every test, and
 * notifications are looked up by numeric id and opened through tap().
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.NotificationRecord;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;
import com.cysario.smartactive.ui.popup.UserIdChangeNotifier;
import com.cysario.smartactive.ui.push.AlarmScheduler;
import com.cysario.smartactive.ui.push.BeginningOfDayPrompt;
import com.cysario.smartactive.ui.push.BootReceiver;
import com.cysario.smartactive.ui.push.ChairConnectionErrorPrompt;
import com.cysario.smartactive.ui.push.FlexPrompt;
import com.cysario.smartactive.ui.push.LevelBroadcastReceiver;
import com.cysario.smartactive.ui.push.LevelChangePrompt;
import com.cysario.smartactive.ui.push.secondday.SecondDayNotifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Push prompts (issue 9): a popup while MainActivity is in front, else a notification whose tap
 * opens MainActivity with the popup; alarms, boot receiver and badges.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPromptsTest {

    /**
     * Fresh for each test from setUp; the shadows of nm and am record posted notifications and
     * armed alarms.
     */
    private Application app;
    private NotificationManager nm;
    private AlarmManager am;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // app-wide statics outlive a test's application
        BMAApplication.isAppInForeground = false;
        BMAApplication.appServicesStarted = false;
        BMAApplication.mainActivityRef = null;
        // Clears the private static ChairDatabase.instance by reflection, so no test sees a
        // database bound to an earlier test's application.
        Field db = ChairDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // Baseline for every test: push on and user mode 0, the flex mode that the flex alarm
        // needs.
        pushAndMode(true, 0);
    }

    /** Saved at once: AppSettings reloads when it is handed another context. */
    private void pushAndMode(boolean push, int userMode) {
        settings().setPushEnabled(push);
        settings().setUserMode(userMode);
        settings().save();
    }

    private AppSettings settings() {
        return AppSettings.getInstance(app);
    }

    /**
     * Launches MainActivity with the given intent, such as a tapped notification's, then drains
     * the looper so dialogs posted on resume appear.
     */
    private MainActivity startMain(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs only tasks already due, without advancing simulated time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id in the dialog shown last, which must be on screen. */
    private static View popup(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no popup", d);
        assertTrue(d.isShowing());
        View v = d.findViewById(id);
        assertNotNull("popup lacks view " + id, v);
        return v;
    }

    /** The intent that tapping notification id opens. */
    private Intent tap(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull("no notification " + id, n);
        // getSavedIntent reads back the intent wrapped in the notification's PendingIntent, so the
        // test launches exactly what a tap would.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Saves one day's statistics dated daysAgo days before now, with seated set to 3600 and the
     * given score; daysAgo 0 means today.
     */
    private void seatedDay(int daysAgo, int score) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        DailyStatistics ds = new DailyStatistics();
        ds.setDate(c.getTime());
        ds.setSeated(3600);
        ds.setScore(score);
        ds.save(app);
    }

    /** The armed alarms that end in AlarmScheduler (the flex alarm). */
    private List<ShadowAlarmManager.ScheduledAlarm> flexAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Keeps only alarms whose PendingIntent targets AlarmScheduler, so alarms for other
            // receivers such as LevelBroadcastReceiver are ignored.
            if (AlarmScheduler.class.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Walks every broadcast sent so far and keeps the badge_count of the last BADGE_COUNT_UPDATE,
     * giving the newest count, or -1 when none was sent.
     */
    private int lastBadgeCount() {
        int count = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    // Job 1
    @Test
    public void beginningOfDayNotifiesYesterdaysScoreAndTapShowsThePopup() {
        // Scores of 60, 85 and 40 for two days ago, yesterday and today; the prompt must quote
        // yesterday's 85.
        seatedDay(2, 60);
        seatedDay(1, 85);
        seatedDay(0, 40);

        new BeginningOfDayPrompt(app).showNotification(2); // an earlier one, without history
        assertTrue(new BeginningOfDayPrompt(app).show());
        Notification n = shadowOf(nm).getNotification(665);
        // The text is the with-history intro, a space, and yesterday's score with a percent sign.
        assertEquals(app.getString(R.string.beginning_of_day_intro_with_history) + " 85%",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse("once a day", new BeginningOfDayPrompt(app).show());

        // Tapping shows the intro without the score and a pie at 85, then cancels notification
        // 665.
        startMain(tap(665));
        TextView txt = (TextView) popup(R.id.txtHasHistory);
        assertEquals(app.getString(R.string.beginning_of_day_intro_with_history), txt.getText().toString());
        assertEquals(85, ((AnimatedPieChart) popup(R.id.pieDailyScore)).getProgress());
        assertNull(shadowOf(nm).getNotification(665));
    }

    @Test
    public void secondSeatedDayShowsTheSecondDayPromptInstead() {
        seatedDay(1, 70);
        seatedDay(0, 30);

        // With only yesterday and today seated, the beginning-of-day prompt posts notification 952
        // instead of 665.
        assertTrue(new BeginningOfDayPrompt(app).show());
        assertNull(shadowOf(nm).getNotification(665));
        startMain(tap(952));
        popup(R.id.strsSecondDay);
        assertNull(shadowOf(nm).getNotification(952));

        // in front: the popup at once
        SecondDayNotifier.showIfDue(app);
        // The activity that startMain launched above is what counts as being in front here.
        idle();
        popup(R.id.btnSecondDayDialog);
    }

    // Job 2
    @Test
    public void levelChangeIsPlannedAndShownByTheLevelReceiver() {
        // Sets up a pending level change that is flagged for notifying, with the push-days value
        // set to dayBoundaryToday(1).
        AppSettings s = settings();
        s.setLevelNotified(true);
        s.setLevelChange(1);
        s.setPushDaysSent(DateUtils.dayBoundaryToday(1));
        s.save();

        LevelChangePrompt.checkLevelChange(app);
        ShadowAlarmManager sam = shadowOf(am);
        ShadowAlarmManager.ScheduledAlarm alarm = sam.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Allows 1000 ms of slack around 15 * 60 * 1000 = 900000 ms, because elapsedRealtime is
        // read after the alarm was scheduled.
        assertEquals(15 * 60 * 1000L, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        assertEquals(LevelBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // app not in front: the level notification
        sam.fireAlarm(alarm);
        idle();
        // Notification 544's intent carries leveling=1 for MainActivity.
        assertEquals(1, tap(544).getIntExtra("leveling", 0));

        // in front: the popup, whose button leads on to the next level popup
        MainActivity a = startMain(new Intent());
        // Delivered by hand while MainActivity is resumed, so the receiver takes the popup path.
        new LevelBroadcastReceiver().onReceive(a, new Intent(a, LevelBroadcastReceiver.class));
        idle();
        // Kept so the test can check that this dialog closes once its button leads on.
        Dialog levelPopup = ShadowDialog.getLatestDialog();
        popup(R.id.btnDiscoverMoreUp).performClick();
        idle();
        assertFalse(levelPopup.isShowing());
        popup(R.id.llSecondLevel); // NextLevelPopup
        // Following the popup clears the level-notified flag and notification 544.
        assertFalse(settings().isLevelNotified());
        assertNull(shadowOf(nm).getNotification(544));
    }

    // Job 3
    @Test
    public void flexAlarmFollowsTheSettingsAndShowsTheFlexPrompt() {
        ShadowAlarmManager sam = shadowOf(am);
        startMain(new Intent()); // every start arms the alarms
        assertEquals(1, flexAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = flexAlarms().get(0);
        // An RTC_WAKEUP alarm set for a wall-clock time within the next 24 hours.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 24 * 3600 * 1000L);

        pushAndMode(true, 1); // regular user: no flex alarm
        AlarmScheduler.scheduleAll(app);
        assertTrue(flexAlarms().isEmpty());

        pushAndMode(false, 0);
        // Armed first so the test shows that scheduleAll removes it when push is off.
        AlarmScheduler.scheduleFlexAlarm(app);
        AlarmScheduler.scheduleAll(app);
        assertTrue("push off cancels", flexAlarms().isEmpty());

        pushAndMode(true, 0);
        AlarmScheduler.scheduleFlexAlarm(app);
        // Forces the background path, so firing posts notification 561 rather than a popup.
        BMAApplication.isAppInForeground = false;
        sam.fireAlarm(flexAlarms().get(0));
        idle();
        assertEquals(1, tap(561).getIntExtra("flexnot", 0));
        assertEquals("re-armed", 1, flexAlarms().size());

        // armed while the mode was still flex, then the user chose regular: no prompt, no new alarm
        nm.cancelAll();
        pushAndMode(true, 1);
        // The handler checks the mode saved now, not the mode at arming time.
        sam.fireAlarm(flexAlarms().get(0));
        idle();
        assertNull(shadowOf(nm).getNotification(561));
        assertTrue(flexAlarms().isEmpty());
    }

    // Job 4
    @Test
    public void bootReceiverFollowsPushAndReArmsTheAlarms() {
        PackageManager pm = app.getPackageManager();
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        pushAndMode(false, 0);
        // enableBootReceiver sets the component state from the push setting: disabled when push is
        // off, enabled when it is on.
        BootReceiver.enableBootReceiver(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));

        pushAndMode(true, 0);
        BootReceiver.enableBootReceiver(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        // The boot broadcast reaches the enabled receiver, which re-arms the flex alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, flexAlarms().size());
    }

    // Job 5
    @Test
    public void applauseIntentClearsItsNotificationAndShowsTheDialog() {
        // A blank notification under id 500, the id that the applause launch must cancel.
        nm.notify(500, new Notification());
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra("applaus", 1);
        intent.putExtra("INTENT_START_FRAGMENT", 1);
        intent.putExtra("TUT", false);
        startMain(intent);
        popup(R.id.llApplause);
        assertNull(shadowOf(nm).getNotification(500));
    }

    // Job 6
    @Test
    public void userIdChangeAndConnectionErrorPrompts() {
        // mainActivityRef is null after setUp, so neither call has an activity to host a dialog,
        // and the user-id change falls back to notification 670.
        ChairConnectionErrorPrompt.show(app); // no main activity: nothing
        UserIdChangeNotifier.notifyChange(app, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.chair_userid_changed),
                shadowOf(nm).getNotification(670).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        startMain(tap(670));
        assertNotNull(popup(R.id.llChangeUserIdTextPopup));
        assertNull(shadowOf(nm).getNotification(670));

        // MainActivity is now current, so the connection error appears as a dialog.
        ChairConnectionErrorPrompt.show(app);
        idle();
        popup(R.id.llChairConnectionError);
    }

    // Job 7
    @Test
    public void badgeCountsRecordsAndDismissedOrReplayedOnesGo() {
        FlexPrompt.show(app);
        SecondDayNotifier.showIfDue(app);
        List<NotificationRecord> records = NotificationRecord.getAll(app);
        // Each background prompt saves a NotificationRecord, and the badge broadcast carries the
        // record count, here 2.
        assertEquals(2, records.size());
        assertEquals(2, lastBadgeCount());

        // swiping a notification away deletes its own record, then the other's
        try {
            // deleteIntent is what the system sends on swipe-away; sending it by hand runs the
            // same delete path.
            shadowOf(nm).getNotification(561).deleteIntent.send();
            idle();
            assertEquals(1, NotificationRecord.getAll(app).size());
            assertEquals(1, lastBadgeCount());
            shadowOf(nm).getNotification(952).deleteIntent.send();
        } catch (Exception e) {
            // PendingIntent.send throws the checked CanceledException, rethrown here as a test
            // failure.
            throw new AssertionError(e);
        }
        idle();
        assertEquals(0, NotificationRecord.getAll(app).size());
        assertEquals(0, lastBadgeCount());

        // a popup dismisses only its own record
        FlexPrompt.show(app);
        SecondDayNotifier.showIfDue(app);
        // Only created, not resumed, so the resume-time replay checked below has not run yet.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        new FlexPrompt().showPopup(a);
        // Only the flex record goes; the second-day record remains, so the badge is 1.
        assertEquals(1, NotificationRecord.getAll(app).size());
        assertEquals(1, lastBadgeCount());

        // resuming MainActivity replays the pending one and clears the badge
        startMain(new Intent());
        popup(R.id.strsSecondDay);
        assertEquals(0, NotificationRecord.getAll(app).size());
        assertEquals(0, lastBadgeCount());
    }
}
