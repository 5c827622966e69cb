/*
 * Shows a full-screen borderless dialog for a level record, reached through showNextLevelDialog.
 * That method inflates the popup layout, applies fonts to its content, fills the header, message,
 * button text and stars through fillNextLevelTexts, and makes the button close the dialog.
 * fillNextLevelTexts is public and works on any LinearLayout that contains the same view ids.
 */
package com.cysario.smartactive.ui.chair;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.controls.Stars;

/**
 * Dialog that shows achievements and next steps
 *
 */
public class NextLevelPopup {

    public static void showNextLevelDialog(final Activity mainActivity, LevelRecord levelInfo) {

        // Fill custom dialog layout
        final Dialog dialog = new Dialog(mainActivity, R.style.Theme_BorderlessDialog);
        // The window is stretched to full width and height before the content view is set.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View v = View.inflate(mainActivity, R.layout.popup_next_level, null);

        // Apply fonts to the layout
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.llSecondLevel);
        // Fonts are applied to the content layout before the texts are filled in.
        FontManager.getInstance().applyFonts(mainActivity, ll);

        // Set texts and stars for the level
        fillNextLevelTexts(mainActivity, ll, levelInfo);

        // Set close handler
        ll.findViewById(R.id.btnCloseNextLevelDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * The stars always show the record's level zoomed. Header, message and button texts are set
     * only for levels 2 to 5, so level 1 or any other value keeps the texts from the layout. For
     * example, level 3 selects the three second_level_lv3 strings.
     */
    public static void fillNextLevelTexts(Activity ctx, LinearLayout ll, LevelRecord rec) {
        TextView texHead = (TextView)ll.findViewById(R.id.txtNextLevelHeader);
        TextView texMsg = (TextView)ll.findViewById(R.id.txtNextLevelMsg);
        Button btn = (Button)ll.findViewById(R.id.btnCloseNextLevelDialog);
        Stars strs = (Stars)ll.findViewById(R.id.strsSecondLevel);
        strs.setSelected(rec.getLevel());
        strs.setZoomSelected(true);

        Resources r = ctx.getResources();

        switch (rec.getLevel()) {
            case 5:
                texHead.setText(r.getString(R.string.second_level_lv5_head));
                texMsg.setText(r.getString(R.string.second_level_lv5_msg));
                btn.setText(r.getString(R.string.second_level_lv5_btn));
                break;
            case 4:
                texHead.setText(r.getString(R.string.second_level_lv4_head));
                texMsg.setText(r.getString(R.string.second_level_lv4_msg));
                btn.setText(r.getString(R.string.second_level_lv4_btn));
                break;
            case 3:
                texHead.setText(r.getString(R.string.second_level_lv3_head));
                texMsg.setText(r.getString(R.string.second_level_lv3_msg));
                btn.setText(r.getString(R.string.second_level_lv3_btn));
                break;
            case 2:
                texHead.setText(r.getString(R.string.second_level_lv2_head));
                texMsg.setText(r.getString(R.string.second_level_lv2_msg));
                btn.setText(r.getString(R.string.second_level_lv2_btn));
                break;
        }
    }
}
