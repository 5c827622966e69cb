/*
 * Asks the user whether to download a video over the given network type. Download hands the id and
 * listener to VideoManager, and Cancel only closes the dialog. The dialog starts no work until
 * Download is tapped.
 */
package com.cysario.smartactive.video;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

import java.util.Formatter;

public class VideoRequestDialog {

    /**
     * Popup window to ask if video should be downloaded
     */
    public static void showRequestDialog(final Activity context, final String videoId, String networkType, final DownloadListener listener) {
        final View v = View.inflate(context, R.layout.popup_vid_request, null);
        final Dialog dialog = new Dialog(context, R.style.Theme_LevelDialog);

        FontManager fm = FontManager.getInstance();
        fm.applyFonts(context, (LinearLayout)v.findViewById(R.id.llVidRequest));

        TextView txtVid = (TextView)v.findViewById(R.id.txtVid);
        Formatter formatter = new Formatter();
        // networkType arrives from VideoManager.requestVideo, which calls this dialog only for
        // "4G" or "WIFI". It is inserted into the request string.
        txtVid.setText(formatter.format(context.getResources().getString(R.string.video_download_request, networkType)).toString());

        v.findViewById(R.id.btnVidCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        v.findViewById(R.id.btnVidDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // withContext points the shared VideoManager at this activity first, so the
                // download task and its file output use it. The listener then receives the task's
                // start, progress and completion callbacks.
                VideoManager.getInstance().withContext(context).startDownload(videoId, listener);
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }
}
