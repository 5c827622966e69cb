/*
 * Renders one tip slide from its arguments: a header, a trimmed message, an optional action button
 * chosen by the link type, and a randomly picked drawable. The button's click opens the activity's
 * challenge or help-mail screen, a call popup, or a video download whose progress is written into
 * the button's label. After a successful download, the video plays only if the activity's current
 * fragment is the tip viewer. onDestroy clears the image drawable that onViewCreated set.
 */
package com.cysario.smartactive.ui.instructions;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.popup.CallPopup;
import com.cysario.smartactive.video.DownloadListener;
import com.cysario.smartactive.video.VideoManager;

import java.util.Random;

/***
 * Slide content fragment for tipviewer
 */
public class TipSlideFragment extends Fragment {
    /**
     * Kept as a field so onDestroy can drop its drawable.
     */
    protected ImageView tipImage;
    /**
     * Link type from LINK_ARG. The click listener reads it again to choose the action, so it must
     * still hold the value set in onViewCreated.
     */
    protected String linkType = "";

    /**
     * Argument keys that the tip viewer's adapter fills with a tip's title, message and link type.
     */
    public static String HEADER_ARG = "head";
    public static String TEXT_ARG = "txt";
    public static String LINK_ARG = "link";

    // Supported tip images range
    public static int TIP_RANGE = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tipviewer_slide, container, false);
    }

    // Unloads bitmap resources from image
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tipImage != null) {
            // Clearing the drawable drops the view's reference to the image loaded in
            // onViewCreated.
            tipImage.setImageDrawable(null);
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle state) {
        Bundle args = getArguments();
        int id;
        // Without arguments nothing is filled in, and the slide shows the bare layout.
        if (args != null) {
            Context context = getActivity().getApplicationContext();
            Resources res = context.getResources();

            // Find textviews
            TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTipHeader);
            TextView txtText = (TextView) rootView.findViewById(R.id.txtTipText);
            tipImage = (ImageView) rootView.findViewById(R.id.imgTip);
            final Button btnAction = (Button) rootView.findViewById(R.id.btnLinkAction);

            // Give text
            txtTitle.setText(args.getString(HEADER_ARG));
            String messageText = args.getString(TEXT_ARG);
            // A null or empty message falls back to a fixed placeholder text.
            if (messageText != null && !messageText.isEmpty())
                txtText.setText(messageText.trim());
            else
                txtText.setText("Woeps, text not found!");

            // Check if action needed
            linkType = args.getString(LINK_ARG);
            // With no link type the button is hidden and no click listener is attached. A link
            // type outside the five cases keeps the layout's label, and its click does nothing.
            if (linkType == null || linkType.isEmpty())
                btnAction.setVisibility(View.GONE);
            else {
                // Set action-button name
                switch (linkType) {
                    case "challenge":
                        btnAction.setText(res.getString(R.string.tiplink_challenge));
                        break;
                    case "mail":
                        btnAction.setText(res.getString(R.string.tiplink_mail));
                        break;
                    case "call":
                        btnAction.setText(res.getString(R.string.tiplink_call));
                        break;
                    case "armrest":
                        btnAction.setText(res.getString(R.string.tiplink_armrest));
                        break;
                    case "instructions":
                        btnAction.setText(res.getString(R.string.tiplink_instructions));
                        break;
                }
                // Listen to click
                btnAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The cast expects MainActivity as host. The instanceof checks below are
                        // false only when getActivity returned null.
                        MainActivity act = (MainActivity) getActivity();
                        // Check the action name
                        switch (linkType) {
                            case "challenge":
                                if (act instanceof MainActivity)
                                    act.showChallengeWithIntent(null);
                                break;
                            case "call":
                                CallPopup.showCallPopup(getActivity());
                                break;
                            case "mail":
                                if (act instanceof MainActivity)
                                    act.sendHelpEmail();
                                break;
                            case "armrest":
                            case "instructions":
                                // Both the armrest and the instructions links download and play
                                // the same video key.
                                downloadAndPlayVideo(btnAction);
                                break;
                        }
                    }
                });
            }

            // Assign regular font to all texts
            FontManager fontManager = FontManager.getInstance();
            txtTitle.setTypeface(fontManager.getRegularFont(context));
            txtText.setTypeface(fontManager.getRegularFont(context));
            btnAction.setTypeface(fontManager.getRegularFont(context));

            // Random display for tip image
            int tipNumber = new Random().nextInt(TIP_RANGE - 1) + 1;  // 1 to TIP_RANGE - 1
            // Put image inside
            id = res.getIdentifier("tip_" + tipNumber, "drawable", context.getPackageName());
            // With TIP_RANGE 7, nextInt(6) + 1 yields 1 to 6, so the lookup is tip_1 to tip_6.
            // getIdentifier returns 0 when no such drawable exists, and the image is then left as
            // the layout set it.
            if (id > 0) {
                try {
                    // A decode that runs out of memory is logged, and the slide stays without its
                    // image.
                    tipImage.setImageResource(id);
                } catch (java.lang.OutOfMemoryError e) {
                    Log.e("TIP", "Out of memory exception for tip_" + tipNumber);
                }
            }
        }
    }

    /**
     * Requests the set-up video through VideoManager and mirrors download progress in the button
     * label, for example the request-ok text followed by " (45%)". The original label is restored
     * on completion, whether or not the download succeeded.
     */
    private void downloadAndPlayVideo(Button btn) {
        // Cache variables
        final String requestOkText = getActivity().getResources().getString(R.string.video_download_request_ok);
        // The label is captured before the download starts so that onComplete can restore it.
        final String originalText = (String) btn.getText();
        final Button actionButton = btn;
        // Request download
        VideoManager mgr = VideoManager.getInstance().withContext(getActivity().getApplicationContext());
        mgr.requestVideo("How_to_set_up_my_axia", new DownloadListener() {
            public void onStart(String videoName) {
                if (actionButton != null)
                    actionButton.setText(requestOkText + " (0%)");
            }

            public void onProgress(int progress) {
                if (actionButton != null)
                    actionButton.setText(requestOkText + " (" + progress + "%)");
            }

            public void onComplete(boolean success, String videoName) {
                if (actionButton != null)
                    actionButton.setText(originalText);

                if (success) {
                    // The activity comes from the application's weak reference and may be null by
                    // the time the download finishes, in which case nothing plays.
                    MainActivity act = BMAApplication.mainActivityRef.get();
                    if (act != null) {
                        Fragment topF = act.getCurrentFragment();
                        // Autoplay happens only when the top fragment's toString contains
                        // "TipViewerFragment". Otherwise the download finishes with just a debug
                        // log line.
                        if (topF != null && topF.toString().contains("TipViewerFragment")) {
                            VideoManager.getInstance().playVideo(videoName); // Play the requested video
                        } else
                            Log.d("VIDEO", "Not in videofragment, aborting autoplay");
                    }
                }
            }
        });
    }
}
