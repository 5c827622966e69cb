package com.cysario.smartactive.ui.chair;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;

/**
 * Decides when the level-five vibration popup is due, shows it, and records the user's answer in
 * AppSettings.
 */
public class Level5Reminder {
    /**
     * Checks whether the level five vibration popup should be shown.
     *
     * The popup only shows when more than three days have passed since the reminder day.
     *
     * @param context Activity context
     * @return True when the level five reminder is due
     */
    public boolean isLevelFiveReminderDue(Activity context) {
        final AppSettings settings = AppSettings.getInstance(context);

        // The popup is due only at level 5, with a positive reminder day, and when the last-shown
        // value is below that day. Showing stores the current seconds, so once shown it stays off
        // until the reminder day is moved past that value.
        int reminderDay = settings.getLevel5Day();

        // Only supported for level 5
        if (settings.getLevel() != 5 ||
            reminderDay <= 0 ||
            settings.getL5Shown() >= reminderDay) {
            return false;
        }

        // Only show after more than three days
        int daysFromReminderDay = DateUtils.daysBetween(DateUtils.nowSeconds(), reminderDay);
        // The comparison is strict, so exactly three days is not enough.
        return daysFromReminderDay > 3;
    }

    public void showReminderIfDue(Activity context) {
        if (isLevelFiveReminderDue(context)) {
            showLevelFivePopup(context);
        }
    }

    public void showLevelFivePopup(Activity context) {
        if (context == null) {
            return;
        }
        final AppSettings settings = AppSettings.getInstance(context);
        // Shown time is saved before the dialog is built, so the popup counts as shown even if the
        // user leaves without answering.
        settings.setL5Shown(DateUtils.nowSeconds());
        settings.save();


        // Fill custom view layout
        View v = View.inflate(context, R.layout.popup_level5_viberation, null);
        Context ctx = v.getContext();
        final Dialog dialog = new Dialog(context, R.style.Theme_LevelDialog);

        // Apply fonts to the layout
        FontManager.getInstance().applyFonts(ctx, (LinearLayout) v.findViewById(R.id.llLevel5Popup));

        // Set handlers
        v.findViewById(R.id.btnLevel5Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Yes" sets vibration intensity to 1000, enables level-five vibration and opens
                // chair details if the main activity still exists.
                settings.setVibrateIntensity(1000);
                settings.setL5Vibrate(true);
                settings.save();

                dialog.dismiss();

                MainActivity m = BMAApplication.mainActivityRef.get();
                if (m != null) {
                    m.showChairDetails();
                }
            }
        });
        v.findViewById(R.id.btnLevel5No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "No" clears the flag only. The intensity stays as it was.
                settings.setL5Vibrate(false);
                settings.save();

                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        dialog.show();
    }
}
