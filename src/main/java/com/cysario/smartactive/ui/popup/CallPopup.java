/*
 * Shows a modal dialog built from the call popup layout, gives its five text views the regular
 * font from FontManager, and closes when the root view is tapped. Each call inflates a new view
 * and creates a new dialog, so nothing carries over between showings.
 */
package com.cysario.smartactive.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

public class CallPopup {

    public static void showCallPopup(Activity activity) {
        FontManager fontManager = FontManager.getInstance();
        View view = View.inflate(activity, R.layout.popup_call, null);

        final Dialog dialog = new Dialog(activity, R.style.Theme_LevelDialog);
        // Each ID must name a TextView inside the inflated layout, or the cast or the setTypeface
        // call below fails.
        int[] elements = new int[] {
                R.id.txtPopupCallPrefixNL,
                R.id.txtPopupCallNL,
                R.id.txtPopupCallMsg,
                R.id.txtPopupCallPrefixBE,
                R.id.txtPopupCallBE };

        for (int resID : elements) {
            ((TextView)view.findViewById(resID)).setTypeface(fontManager.getRegularFont(activity.getApplicationContext()));
        }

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
