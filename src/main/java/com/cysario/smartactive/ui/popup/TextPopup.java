/*
 * Shows a borderless dialog with a message from the caller, after FontManager fonts are applied to
 * the popup's LinearLayout. Tapping the root view dismisses it.
 */
package com.cysario.smartactive.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

public class TextPopup {

    public static void showTextPopup(Activity activity, String message) {
        View view = View.inflate(activity, R.layout.popup_text, null);
        final Dialog dialog = new Dialog(activity, R.style.Theme_BorderlessDialog);
        Context context = view.getContext();
        context.getResources();
        FontManager fontManager = FontManager.getInstance();

        // Fonts are applied before the message text is set, using the inflated view's own context
        // rather than the application context.
        fontManager.applyFonts(context, (LinearLayout)view.findViewById(R.id.llTextPopup));

        ((TextView)view.findViewById(R.id.txtMsg)).setText(message);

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
