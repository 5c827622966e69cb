/*
 * Shows a yes/no confirmation dialog whose text is the change_chair string formatted with the user
 * ID and then the channel, in that argument order. Confirming dismisses the dialog and then runs
 * the caller's callback. Declining only dismisses it, so the callback does not run.
 */
package com.cysario.smartactive.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

public class ChangeChairPopup {
    public static void showChangeChairPopup(Activity activity, final Runnable onConfirm, String userId, String channel) {
        View view = View.inflate(activity, R.layout.popup_changechair, null);
        final Dialog dialog = new Dialog(activity, R.style.Theme_BorderlessDialog);
        // The view with this ID is cast to LinearLayout before fonts are applied, so the layout
        // must declare it as one.
        FontManager.getInstance().applyFonts(
                activity.getApplicationContext(),
                (LinearLayout) view.findViewById(R.id.llChangeChairPopup));
        ((TextView) view.findViewById(R.id.txtChangeChairText)).setText(
                String.format(activity.getResources().getString(R.string.change_chair), userId, channel));

        // onConfirm must not be null, since it is run here without a check.
        view.findViewById(R.id.btnChangeChairYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onConfirm.run();
            }
        });

        view.findViewById(R.id.btnChangeChairNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }
}
