/*
 * Shows the second-day message either as an in-app dialog over the foreground main activity or as
 * a system notification. showIfDue picks between the two. The notification path runs only when
 * push is enabled in the app settings. The notification's tap intent opens MainActivity with
 * second-day extras. The dialog path clears any pending "SECONDDAY" notification once it is shown.
 * BadgeManager is given the same "SECONDDAY" tag on both paths, so the notification and the popup
 * refer to one badge entry.
 */
package com.cysario.smartactive.ui.push.secondday;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.badge.BadgeManager;
import com.cysario.smartactive.ui.controls.Stars;

/**
 * Second day popup or notification
 */
public class SecondDayNotifier {

    /**
     * Chooses between popup or notification
     * @param context   Application context
     */
    public static void showIfDue(Context context) {
        final SecondDayNotifier sd = new SecondDayNotifier();

        // The popup is chosen only when the app is in the foreground and the weak reference still
        // holds a MainActivity. In every other case the code falls back to a notification, gated
        // by the push setting.
        if(BMAApplication.isAppInForeground && BMAApplication.mainActivityRef != null && BMAApplication.mainActivityRef.get() != null &&
                BMAApplication.mainActivityRef.get() instanceof MainActivity)
            sd.showPopup(BMAApplication.mainActivityRef.get());
        else
            if(AppSettings.getInstance(context).isPushEnabled())
                sd.showNotification(context);
    }

    /**
     * Draws the second day pushlet
     * @param context   Application context
     */
    public void showNotification(Context context) {

        // A null context falls back to the application context. If that is also unavailable,
        // nothing is shown.
        if(context==null)
            context = BMAApplication.getAppContext();

        if(context==null)
            return;

        AppSettings as = AppSettings.getInstance(context);
        // The push setting is checked again so that callers who go straight to showNotification,
        // bypassing showIfDue, also respect it.
        if(!as.isPushEnabled())
            return;

        final Resources r = context.getResources();


        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("secday", 1);
        notificationIntent.putExtra("INTENT_START_FRAGMENT", 1);
        notificationIntent.putExtra("TUT", false);
        // With CLEAR_TOP together with SINGLE_TOP, an existing MainActivity is brought forward and
        // receives the extras, instead of a new instance being stacked on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent contentIntent =
                PendingIntent.getActivity(context, 952, notificationIntent, 0);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(r.getString(R.string.app_name))
                .setContentText(r.getString(R.string.secondday_title)).setContentIntent(contentIntent);

        // BadgeManager gets the builder before build() is called, so anything it sets on the
        // builder ends up in the posted notification.
        BadgeManager.handleNotification(context, mBuilder, notificationIntent, "SECONDDAY");
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationManager) {
            // A fixed id of 952 means repeated calls replace the same notification rather than
            // adding new ones.
            notificationManager.notify(952, mBuilder.build());
        }
    }

    /**
     * Draws the second day popupmenu
     */
    public void showPopup(Activity activity) {

        if(activity == null)
            return;

        final View v = View.inflate(activity, R.layout.popup_second_day, null);
        // The inflated view's context is used both for the fonts and for clearing the notification
        // below.
        final Context c = v.getContext();
        final Dialog dialog = new Dialog(activity, R.style.Theme_LevelDialog);

        final FontManager fm = FontManager.getInstance();
        fm.applyFonts(c, (LinearLayout)v.findViewById(R.id.llSecondDay));

        Stars strs = (Stars)v.findViewById(R.id.strsSecondDay);
        strs.setAnimateNextStar(true);
        strs.setSelected(1);

        // The weak reference is read at click time. If the activity has been collected by then,
        // the dialog simply closes.
        v.findViewById(R.id.btnSecondDayDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                MainActivity ma = BMAApplication.mainActivityRef.get();
                if(ma != null)
                    ma.showHowItWorksLevels();
            }
        });

        // Tapping anywhere on the root layout also closes the dialog, without opening the levels
        // screen.
        v.findViewById(R.id.llSecondDay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();

        // Runs after the dialog is shown, so a notification from an earlier background call does
        // not remain alongside the popup.
        BadgeManager.dismissNotification(c, "SECONDDAY");
    }
}
