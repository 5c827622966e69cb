/*
 * Shows a screen whose main button lets the user pick an existing video or record a new one, after
 * checking the connection. The button calls getNetworkType and opens openVideoPicker only on Wi-Fi
 * or on an LTE/HSPA+ mobile link; otherwise it shows a no-connection popup. openVideoPicker builds
 * a chooser of gallery-style video pickers and uses addPackageIntents to add one entry per
 * installed camera app. Linked text opens VideoInstructionsActivity, and a separate view opens the
 * agreement URL in a browser. Creating the view also stores and saves a camera flag in
 * AppSettings.
 */
package com.cysario.smartactive.ui.challenge;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.R;
import com.cysario.smartactive.VideoInstructionsActivity;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.HtmlLinks;
import com.cysario.smartactive.ui.popup.TextPopup;

import java.util.ArrayList;
import java.util.List;

public class ChallengeDidWinFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_challenge_didwin, container, false);
        FontManager.getInstance().applyFonts(getActivity(), (LinearLayout)v.findViewById(R.id.llChallengeDidWin));

        v.findViewById(R.id.btnChallengeDidWinBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String networkType = getNetworkType();

                // getNetworkType returns null both when nothing is connected and when a connected
                // mobile link is slower, such as 3G, so both cases get the no-connection popup.
                if (!"4G".equals(networkType) && !"WIFI".equals(networkType))
                    TextPopup.showTextPopup(BMAApplication.mainActivityRef.get(), getActivity().getResources().getString(R.string.video_download_noconnection));
                else
                    openVideoPicker();
            }
        });

        HtmlLinks.setLinkedText(getActivity(), (TextView)v.findViewById(R.id.txtChallengeDidnotWinText1), R.string.challenge_didwin_text, new HtmlLinks.LinkListener() {
            @Override
            public void onLinkClick(String id) {
                // Only the link id "video" is handled; clicks on any other link id do nothing.
                if ("video".equals(id))
                    startActivity(new Intent(getActivity(), VideoInstructionsActivity.class));
            }
        });

        v.findViewById(R.id.txtViewAgreementupload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getActivity().getApplicationContext().getResources().getString(R.string.challenge_start_agreement_url))
                ));
            }
        });

        // The flag is written and persisted every time the view is created, not only when the
        // picker is opened.
        AppSettings settings = AppSettings.getInstance(getActivity());
        settings.setQCamera(true);
        settings.save();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this request code are only logged; every other code goes to the default
        // handling.
        if (requestCode == 93249843)
            Log.d("AcmeVID", "JIOER???");
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected void openVideoPicker()
    {
        final int VIDEO_MAX_DURATION_SEC = 60;

        final Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Limit video length to: VIDEO_MAX_DURATION_SEC = 60 seconds
        cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_MAX_DURATION_SEC);
        // MediaStore defines quality 0 as low and 1 as high, so the camera app is asked for its
        // low-quality, smaller recording.
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        List<Intent> cameraAppIntents = new ArrayList<Intent>();

        // Each camera app that can handle the capture intent becomes its own chooser entry; the
        // list passed in is filled in place.
        addPackageIntents(getActivity(), cameraAppIntents, cameraIntent);

        Intent optionsIntent = new Intent();
        optionsIntent.setType("video/*");
        optionsIntent.setAction(Intent.ACTION_GET_CONTENT);

        // The chooser's own targets are apps that return an existing video, and the camera intents
        // are placed at the front of its list through EXTRA_INITIAL_INTENTS.
        Intent mediaIntent = Intent.createChooser(optionsIntent, getActivity().getResources().getString(R.string.challenge_didwin_btn));
        mediaIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraAppIntents.toArray(new Parcelable[]{}));

        // This is started on the host activity, so the result is delivered to the activity's
        // onActivityResult with request code 31669.
        getActivity().startActivityForResult(mediaIntent, 31669);
    }

    /**
     * For every activity that resolves the intent, appends a copy pinned to that activity's
     * package and returns the same list; an intent that no app handles adds nothing.
     */
    private static List<Intent> addPackageIntents(Context context, List<Intent> list, Intent intent)
    {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo res : resolves) {
            Intent i = new Intent(intent);
            i.setPackage(res.activityInfo.packageName);
            list.add(i);
        }
        return list;
    }

    /**
     * Scans all networks in order and returns "WIFI" for a connected Wi-Fi network, "4G" for a
     * connected mobile network while the phone reports LTE or HSPA+, and null otherwise; the first
     * match wins, and the caller accepts either value.
     */
    protected String getNetworkType()
    {
        ConnectivityManager connectivityMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        if (connectivityMgr != null) {
            for (NetworkInfo netInfo : connectivityMgr.getAllNetworkInfo()) {
            if ("WIFI".equals(netInfo.getTypeName()))
                if (netInfo.isConnected()) {
                    return "WIFI";
                }
            if ("MOBILE".equals(netInfo.getTypeName()))
                if (netInfo.isConnected()) {
                    // The speed check uses TelephonyManager's current data network type rather
                    // than netInfo, so a connected mobile network on any other type falls through
                    // and the scan continues.
                    if (telephonyManager != null && (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP))
                        return "4G";
                }
            }
        }

        return null;
    }
}
