/*
 * Shows the screen for a challenge that was not won. Its button reopens the challenge through
 * MainActivity with no Intent. The paragraph's HTML text has each link replaced by an in-app
 * clickable span; a link whose URL is "video" opens the instructions screen, and any other link
 * does nothing when tapped.
 */
package com.cysario.smartactive.ui.challenge;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

public class DidNotWinFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_challenge_didnotwin, container, false);

        FontManager.getInstance().applyFonts(getActivity(), (LinearLayout) view.findViewById(R.id.llChallengeDidNotWin));

        // The cast assumes the host activity is MainActivity.
        view.findViewById(R.id.btnChallengeDidNotWinBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showChallengeWithIntent(null);
            }
        });

        TextView para = (TextView) view.findViewById(R.id.txtChallengeDidnotWinText1);

        CharSequence didNotWinTxt = Html.fromHtml(getActivity().getResources().getString(R.string.challenge_didnotwin_text_1));
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(didNotWinTxt);

        // Each URLSpan is swapped for a ClickableSpan over the same range with the same flags.
        // Without the swap, tapping a link would try to open its URL as a web address.
        URLSpan[] currentSpans = strBuilder.getSpans(0, didNotWinTxt.length(), URLSpan.class);
        for (final URLSpan span : currentSpans) {
            int spanStart = strBuilder.getSpanStart(span);
            int spanEnd = strBuilder.getSpanEnd(span);
            int spanFlags = strBuilder.getSpanFlags(span);

            ClickableSpan cs = new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    if ("video".equals(span.getURL())) {
                        ((MainActivity) getActivity()).showInstructionsFragment();
                    }
                }
            };
            // The new span is added before the old one is removed, while its start and end are
            // still known.
            strBuilder.setSpan(cs, spanStart, spanEnd, spanFlags);
            strBuilder.removeSpan(span);
        }

        para.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not send taps to the clickable spans.
        para.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

}
