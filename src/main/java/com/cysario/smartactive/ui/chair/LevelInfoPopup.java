/*
 * Shows a dialog about the current level, with the message text and stars filled from the
 * LevelRecord's level and fonts applied to the content layout. The button closes the dialog and,
 * when BMAApplication.mainActivityRef returns an activity, calls its showHowItWorksLevels. A tap
 * on the content layout only closes the dialog.
 */
package com.cysario.smartactive.ui.chair;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.controls.Stars;

/**
 * Dialog that shows information about the current level.
 */
public class LevelInfoPopup {

    /**
     * Show level dialog.
     */
    public static void showLevelInfo(Activity context, LevelRecord rec) {
        // A null activity shows nothing, because the layout and the dialog both need it.
        if(context == null) {
            return;
        }

        // Fill custom view layout
        View v = View.inflate(context, R.layout.popup_current_level, null);
        Context ctx = v.getContext();
        final Dialog dialog = new Dialog(context, R.style.Theme_LevelDialog);

        // Set text for the current level
        TextView texMsg = (TextView)v.findViewById(R.id.txtNextLevelMsg);
        setLevelText(context, texMsg, rec.getLevel());

        // Apply fonts to the layout
        FontManager.getInstance().applyFonts(ctx, (LinearLayout) v.findViewById(R.id.llCurrentLevelInfo));

        // Set stars and handler
        Stars strs = (Stars)v.findViewById(R.id.strsLevelInfo);
        strs.setAnimateZoomCurrentStar(true);
        // The stars show the record's level, with the current star zoom-animated.
        strs.setSelected(rec.getLevel());
        v.findViewById(R.id.btnLevelInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // When the reference returns null, the button only closes the dialog.
                MainActivity m = BMAApplication.mainActivityRef.get();
                if(m != null) {
                    m.showHowItWorksLevels();
                }
            }
        });
        v.findViewById(R.id.llCurrentLevelInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Levels 1 to 5 each get their own string; any other value leaves the message text from the
     * layout unchanged.
     */
    private static void setLevelText(Context ctx, TextView texMsg, int level) {
        Resources r = ctx.getResources();
        switch(level) {
            case 5:
                texMsg.setText(r.getString(R.string.level_info_lv5));
                break;
            case 4:
                texMsg.setText(r.getString(R.string.level_info_lv4));
                break;
            case 3:
                texMsg.setText(r.getString(R.string.level_info_lv3));
                break;
            case 2:
                texMsg.setText(r.getString(R.string.level_info_lv2));
                break;
            case 1:
                texMsg.setText(r.getString(R.string.level_info_lv1));
                break;
        }
    }
}
