/*
 * When the scheduled tip alarm fires, picks a tip and shows it as a popup inside the running app,
 * or otherwise as a system notification. The intent's extras are not read; the tip is always
 * chosen at delivery time.
 */
package com.cysario.smartactive.tips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.helpers.Tips;

public class ScheduledTipNotificationReceiver extends BroadcastReceiver {
    /**
     * The extra key with which the tip is sent.
     */
    public static final String EXTRA_TIP_KEY = "tipcode";

    /**
     * The id of the tip notification.
     */
    public static final int REQUEST_CODE_NOTIFICATION = 986;

    @Override
    public void onReceive(Context context, Intent intent) {
        // pickTip records the chosen tip in the tip history before it is shown here.
        Tips.Tip tip = TipSelector.pickTip(context);
        if (tip != null) {
            // Both the reference and the activity it holds are checked, so the popup never gets a
            // null activity.
            if (BMAApplication.isAppInForeground
                    && BMAApplication.mainActivityRef != null
                    && BMAApplication.mainActivityRef.get() != null) {
                TipNotifier.showInApp(BMAApplication.mainActivityRef.get(), tip);
            } else {
                TipNotifier.notifyTip(context, tip);
            }
        }
    }
}
