package com.cysario.smartactive.tips;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.ui.badge.BadgeManager;
import com.cysario.smartactive.ui.popup.TipPopup;

/**
 * Helper class that can schedule tip notifications or push tip messages to the user.
 * This class has one "shortcut" method that does the entire scheduling process. It schedules an
 * alarm for a given amount of minutes.
 */
public class TipNotifier {
    protected Context context;
    protected Tips.Tip tip;

    /**
     * Call this method to register a tip notification to be shown in the near future.
     *
     * @param context        A Context object to schedule the notification.
     * @param minutesFromNow The amount of minutes from now when the notification should show.
     * @param force          If set to true, skip the check in canShowNotification and just do it.
     * @return Returns true if the tip message was planned, or false otherwise.
     */
    public static boolean tryScheduleTip(Context context, int minutesFromNow, boolean force) {
        // No tip is attached here. The receiver selects the tip when the alarm fires.
        TipNotifier notifier = new TipNotifier(context, null);
        boolean result;
        // force skips only the check. markShown still records today, so later non-forced calls
        // return false for the rest of the day.
        if (notifier.canShowNotification() || force) {
            notifier.scheduleAlarm(minutesFromNow);
            notifier.markShown();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Call this method to register a tip notification to be shown in two hours. Nothing is
     * scheduled if a tip was already scheduled today or if push is disabled.
     *
     * @param context A Context object on which the tip should show.
     * @return Returns true if the notification was scheduled to be shown two hours from now, or false otherwise.
     */
    public static boolean scheduleDefaultTip(Context context) {
        // 120 minutes is two hours.
        return tryScheduleTip(context, 120, false);
    }

    /**
     * Uses the Tip Popup to display the tip as a popup (it isn't a notification).
     *
     * @param activity The app's main activity.
     * @param tip The tip to show.
     */
    public static void showInApp(Activity activity, Tips.Tip tip) {
        TipPopup.showTipPopup(activity, tip);
        // The badge key "TIP" plus the code must match the key passed in showNotification.
        BadgeManager.dismissNotification(activity, "TIP" + tip.categoryId);
    }

    /**
     * Creates and displays a tip notification without the check in canShowNotification.
     *
     * @param context A Context object to display the notification on.
     * @param tip The tip to show.
     */
    public static void notifyTip(Context context, Tips.Tip tip) {
        TipNotifier nf = new TipNotifier(context, tip);
        nf.showNotification();
    }

    // Constructor

    public TipNotifier(Context context, Tips.Tip tip) {
        this.context = context;
        this.tip = tip;
    }

    /**
     * Checks if there already is a daily tip.
     *
     * @return Returns false if a tip was scheduled today, or if push is disabled.
     * Otherwise, true is returned.
     */
    public boolean canShowNotification() {
        AppSettings ss = AppSettings.getInstance(context);
        int today = DateUtils.startOfToday();
        boolean value;
        // A tip date of 0 means no tip was ever scheduled.
        if (((ss.getTipDate() > 0) && (ss.getTipDate() == today)) || !ss.isPushEnabled()) {
            Log.d("TIPS", "Cannot show tip notification!");
            value = false;
        } else {
            value = true;
        }
        return value;
    }

    /**
     * Registers the current date as the date of the last daily tip and saves the settings.
     */
    public void markShown() {
        AppSettings settings = AppSettings.getInstance(context);
        settings.setTipDate(DateUtils.startOfToday());
        settings.saveSettings(false);
    }

    /**
     * Sets up a delayed broadcast and schedules it with the AlarmManager.
     * The intent for the alarm is a broadcast intent.
     *
     * @param minutesFromNow The number of minutes after which the alarm triggers.
     */
    public void scheduleAlarm(int minutesFromNow) {
        Intent intent = new Intent(context, ScheduledTipNotificationReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ScheduledTipNotificationReceiver.EXTRA_TIP_KEY, tip);
        intent.putExtra("tipnotification", ScheduledTipNotificationReceiver.REQUEST_CODE_NOTIFICATION);

        // Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent. Scheduling
        // again replaces the pending alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Example: 120 minutes is 7,200,000 ms. The product is int arithmetic, so minutesFromNow
        // must stay below about 35,791. Elapsed realtime counts time asleep, and WAKEUP wakes the
        // device.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000 * minutesFromNow, sender);
    }

    /**
     * Creates and displays a tip notification. Also passes the notification to the Badge Manager.
     */
    public Notification showNotification() {
        Notification notification;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra(ScheduledTipNotificationReceiver.EXTRA_TIP_KEY, tip);
        notificationIntent.putExtra("tip", 1);
        notificationIntent.putExtra("INTENT_START_FRAGMENT", 1);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        AppSettings appState = AppSettings.getInstance(context);
        // Each notification gets its own request code, so earlier PendingIntents keep their own
        // extras. The counter is saved so codes keep increasing across restarts.
        int rcode = appState.getNextNotificationCount();
        appState.save();

        PendingIntent contentIntent = PendingIntent.getActivity(context,
                rcode, notificationIntent, 0);

        @SuppressWarnings("deprecation")
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(tip.title);
        builder.setContentText(tip.message);
        builder.setContentIntent(contentIntent);

        BadgeManager.handleNotification(context, builder, notificationIntent, "TIP" + tip.categoryId);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id is fixed, so a new tip notification replaces any earlier one still shown.
            manager.notify(ScheduledTipNotificationReceiver.REQUEST_CODE_NOTIFICATION, builder.build());
        }

        // The returned Notification is built separately from the one posted above.
        notification = builder.build();
        return notification;
    }
}
