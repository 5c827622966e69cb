/*
 * Tells the user that the chair's user ID has changed, either with an in-app dialog or with a
 * system notification. notifyChange picks the path. It shows a dialog on the current main activity
 * when push is disabled, or when the app is in the foreground with a live MainActivity. Otherwise
 * it posts a notification whose tap reopens MainActivity with extras that mark a user change.
 */
package com.cysario.smartactive.ui.popup;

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
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.ui.badge.BadgeManager;

public class UserIdChangeNotifier {
    protected ChairController chair;

    public UserIdChangeNotifier(ChairController chair) {
        this.chair = chair;
    }

    /**
     * If push is disabled and the activity reference is null or cleared, showPopup receives null
     * and does nothing, and no notification is sent in that case.
     */
    public static void notifyChange(Context context, ChairController chair) {
        UserIdChangeNotifier notifier = new UserIdChangeNotifier(chair);
        if (!AppSettings.getInstance(context).isPushEnabled() ||
                (BMAApplication.isAppInForeground
                        && BMAApplication.mainActivityRef != null
                        && BMAApplication.mainActivityRef.get() != null
                        && BMAApplication.mainActivityRef.get() instanceof MainActivity)) {

            // The reference is read again here: when push is disabled it may hold an activity that
            // is not a MainActivity, or none, and showPopup handles null.
            notifier.showPopup(BMAApplication.mainActivityRef != null ? BMAApplication.mainActivityRef.get() : null);

        } else {
            notifier.sendNotification(context);
        }
    }

    public void sendNotification(Context context) {
        Resources resources = context.getResources();

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("userchange", 1);
        intent.putExtra("INTENT_START_FRAGMENT", 1);
        intent.putExtra("TUT", false);
        // SINGLE_TOP together with CLEAR_TOP lets an already running MainActivity receive this
        // intent instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 670 matches the notification ID below. With flags 0, an existing
        // PendingIntent for the same request code and intent is reused as it is, since extras are
        // ignored when matching.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 670, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        { // Notification specs
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(resources.getString(R.string.app_name));
            builder.setContentText(resources.getString(R.string.chair_userid_changed));
            builder.setContentIntent(pendingIntent);
        }
        // BadgeManager gets the builder before build() is called, along with the intent and the
        // TAKEOVER key.
        BadgeManager.handleNotification(context, builder, intent, "TAKEOVER");

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed ID 670 means a later change replaces this notification rather than adding
            // a second one.
            notificationManager.notify(670, builder.build());
        }
    }

    public void showPopup(Activity activity) {
        if (activity != null) {
            View view = View.inflate(activity, R.layout.popup_userid_changed, null);
            final Dialog dialog = new Dialog(activity, R.style.Theme_BorderlessDialog);
            Context context = view.getContext();
            context.getResources();
            FontManager fontManager = FontManager.getInstance();

            fontManager.applyFonts(context, (LinearLayout)view.findViewById(R.id.llChangeUserIdTextPopup));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(view);
            dialog.show();
        }
    }
}
