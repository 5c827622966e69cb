/*
 * Shows a tip in a borderless dialog, with the title upper-cased as a header and the message
 * rendered from HTML. Each URLSpan in the parsed HTML is replaced by a ClickableSpan over the same
 * range and with the same flags. The ClickableSpan switches on the link target and calls into
 * MainActivity when the host activity is one. A link tap or a tap on the root view dismisses the
 * dialog.
 */
package com.cysario.smartactive.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.Tips;

public class TipPopup {

    public static void showTipPopup(final Activity activity, Tips.Tip tip) {
        View view = View.inflate(activity, R.layout.popup_tip, null);

        final Dialog dialog = new Dialog(activity, R.style.Theme_BorderlessDialog);
        Context context = view.getContext();
        context.getResources();
        FontManager fontManager = FontManager.getInstance();

        fontManager.applyFonts(context, (LinearLayout)view.findViewById(R.id.llTipPopup));
        ((TextView)view.findViewById(R.id.txtTipPopupHeader)).setText(tip.title.toUpperCase());

        TextView textView = (TextView)view.findViewById(R.id.txtTipPopupMsg);
        // Tabs are stripped before parsing. The result is then copied into a
        // SpannableStringBuilder, because fromHtml returns a Spanned, which cannot have spans
        // added or removed.
        CharSequence sequence = Html.fromHtml(tip.message.replace("\t", ""));
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        // Replace the links with handlers that act inside the app
        for (final URLSpan span : urls) {
            // The replacement takes its start, end and flags from the original span, which is
            // removed only afterwards, since those lookups need it still attached.
            strBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The URL is the raw href text, so a link written as href="quiz" matches the
                    // quiz case, and call, contact and mail all open the helpdesk.
                    switch (span.getURL()) {
                        case "video:1minute":
                            if (activity != null && (activity instanceof MainActivity)) {
                                ((MainActivity) activity).showInstructionsFragment();
                            }
                            break;
                        case "call":
                        case "contact":
                        case "mail":
                            if (activity != null && activity instanceof MainActivity) {
                                ((MainActivity) activity).showHelpdeskFragment();
                            }
                            break;
                        case "quiz":
                            if (activity != null && activity instanceof MainActivity) {
                                ((MainActivity) activity).showChallengeWithIntent(null);
                            }
                            break;
                        default:
                            Toast.makeText(activity, "TODO " + span.getURL(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    dialog.dismiss();
                }
            }, strBuilder.getSpanStart(span),
                    strBuilder.getSpanEnd(span),
                    strBuilder.getSpanFlags(span));
            strBuilder.removeSpan(span);
        }

        textView.setText(strBuilder);
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the links
        // would show but not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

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
