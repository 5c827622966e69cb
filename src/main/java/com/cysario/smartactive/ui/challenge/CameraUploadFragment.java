/*
 * Plays or records a short video and uploads it to an FTP server, showing progress and then
 * sending the user on to the next challenge screen. When the activity is ready, the code picks one
 * of three paths: if ChallengeManager already reports a submittable value, the finished state is
 * shown; if the arguments carry a "bmacam" Intent, its data URI is uploaded by CameraUploadTask;
 * otherwise the video capture app is launched through the host activity. The task counts the
 * video's size, connects and logs in, chooses a remote name, then uploads, and reports progress
 * through updateProgress to the pie chart and status text. The navigator's interactive flag is
 * switched on when an upload starts and switched off when it finishes or when back is pressed.
 */
package com.cysario.smartactive.ui.challenge;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;
import com.cysario.smartactive.ui.challenge2.ChallengeNavigator;
import com.cysario.smartactive.ui.controls.PieChart;
import com.cysario.smartactive.ui.listeners.BackHandler;
import com.cysario.smartactive.ui.popup.TextPopup;

import java.io.IOException;
import java.io.InputStream;

/**
 * A back press is always reported as handled, after the navigator's interactive mode is switched
 * off.
 */
public class CameraUploadFragment extends Fragment implements BackHandler {

    /**
     * These view references are set in onCreateView and read later by CameraUploadTask on the UI
     * thread; the task checks statusText and progressChart for null before touching them.
     */
    private LinearLayout duringUploadLayout;
    private LinearLayout afterUploadLayout;
    private PieChart progressChart;
    private TextView statusText;
    private TextView introText;
    private Button interruptButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("CAMERA", "view created");

        View view = inflater.inflate(R.layout.fragment_challenge_cameraupload, container, false);

        progressChart = (PieChart) view.findViewById(R.id.pcCameraUploadStatus);
        statusText = (TextView) view.findViewById(R.id.txtCameraUploadStatus);
        introText = (TextView) view.findViewById(R.id.txtCameraUploadIntro);
        duringUploadLayout = (LinearLayout) view.findViewById(R.id.llDuringUpload);
        afterUploadLayout = (LinearLayout) view.findViewById(R.id.llAfterUpload);
        interruptButton = (Button) view.findViewById(R.id.btnInterruptDownload);

        progressChart.enableSaveZone();
        progressChart.setProgress(0); // reset progress

        // Accepting stores the QConCam flag as true and saves it before moving on, so the next
        // screen sees the choice already persisted.
        view.findViewById(R.id.btnNextStep).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppSettings settings = AppSettings.getInstance(getActivity());
                settings.setQConCam(true);
                settings.save();

                ChallengeNavigator.getInstance().navigateTo(new ChallengeNawFragment());
            }
        });

        // Cancelling stores QConCam as false and jumps straight to the win screen, skipping the
        // upload.
        view.findViewById(R.id.btnCancelVid).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppSettings settings = AppSettings.getInstance(getActivity());
                settings.setQConCam(false);
                settings.save();

                ChallengeNavigator.getInstance().navigateTo(new ChallengeDidWinFragment());
            }
        });

        FontManager.getInstance().applyFonts(getActivity(), (LinearLayout) view.findViewById(R.id.llCameraUpload));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A value that can already be submitted means the upload finished earlier, so the screen
        // goes straight to its finished state at 100% and nothing is uploaded again.
        if (ChallengeManager.getInstance().canSubmit()) {
            statusText.setVisibility(View.GONE);
            introText.setVisibility(View.GONE);
            duringUploadLayout.setVisibility(View.GONE);
            afterUploadLayout.setVisibility(View.VISIBLE);
            progressChart.setProgress(100);
        } else {
            // The captured video arrives as a parcelled Intent under "bmacam"; only when it is
            // present does the upload start, and the early return keeps the camera from opening as
            // well.
            Bundle bundle = getArguments();
            Intent data = null;
            if (bundle != null) {
                data = bundle.getParcelable("bmacam");
                if (data != null) {
                    startUpload(data);
                    return;
                }
            }

            // Reached when there are no arguments or no "bmacam" Intent, so the user has to record
            // a video first.
            launchCamera();
        }
    }

    /**
     * The URI string from the Intent becomes params[0] of the task; interactive mode stays on
     * until onPostExecute or onBack turns it off.
     */
    private void startUpload(Intent data) {
        ChallengeNavigator.getInstance().setActivityInteractive(true);
        new CameraUploadTask().execute(data.getDataString());
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Asks for a capture of at most 60 seconds at quality 0, the low setting. The request is
     * started on the activity, not the fragment, so the result goes to the activity's
     * onActivityResult under code 31669.
     */
    private void launchCamera() {

        Intent camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        // start the video capture Intent
        if (camera.resolveActivity(getActivity().getPackageManager()) != null) {

            getActivity().startActivityForResult(camera, 31669);

        } else {

            // No camera app available
            TextPopup.showTextPopup(getActivity(), getActivity().getResources().getString(R.string.challenge_camera_notfound));

            // Return to main
            MainActivity mainRef = BMAApplication.mainActivityRef.get();
            // The stored main activity reference can be empty, and in that case no home screen is
            // shown after the popup.
            if (mainRef != null) {
                mainRef.showChairHome();
            }
        }
    }

    /**
     * Builds a candidate from the last five digits of the clock, for example 1700000012345 gives
     * "12345". It repeats until "<language>-12345.mp4" is not in the remote listing. The digits
     * come back without prefix or extension, and each pass reads the clock again.
     */
    private String generateFileName(FTPFile[] existingFiles) {

        String fileName;
        do {
            fileName = String.valueOf(System.currentTimeMillis());
            fileName = fileName.substring(fileName.length() - 5, fileName.length());
        } while (nameExists(withMp4Extension(fileName), existingFiles));

        return fileName;
    }

    /**
     * Exact, case-sensitive comparison against each listed name; an empty listing always gives
     * false.
     */
    private boolean nameExists(String name, FTPFile[] existingFiles) {
        for (FTPFile existing : existingFiles) {
            if (existing.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The language prefix is added only when the name has no hyphen yet, so a name that is already
     * prefixed passes through unchanged. This lets stored names be fed through it again safely.
     */
    private String prefixedName(String fileName) {

        String language = AppSettings.getInstance(null).getValidLanguage();
        if (!fileName.contains("-")) {
            fileName = language + "-" + fileName;
        }
        return fileName;
    }

    /**
     * The extension is appended before prefixing, so "12345" becomes "<language>-12345.mp4".
     */
    private String withMp4Extension(String rawName) {
        return prefixedName(rawName + ".mp4");
    }

    /**
     * params[0] is the video URI string; each progress update is a pair (bytes just sent, total
     * KB).
     */
    private class CameraUploadTask extends AsyncTask<String, Integer, String> {

        /**
         * Running count of bytes sent, built up across the listener callbacks.
         */
        protected long uploadedBytes = 0;
        protected Activity activity;
        protected String statusFormat = "";
        /**
         * Set on the background thread and read in onPostExecute.
         */
        protected boolean uploadFailed = false;
        /**
         * A non-empty stored QFile name makes the upload overwrite that remote file instead of
         * creating a new name.
         */
        protected String existingFileName;

        /**
         * The client is shared with the interrupt button's listener, which can abort it while
         * doUpload is running on the background thread.
         */
        final FTPClient uploader = new FTPClient();
        /**
         * Marks a user abort, so onPostExecute can skip the error popup that a real failure would
         * show.
         */
        boolean cancelled = false;

        /**
         * Must be built on the UI thread while the fragment is attached, because it reads
         * getActivity() and rebinds the interrupt button. The initial updateProgress(0, 0)
         * computes 0/0 as NaN, which casts to 0%, so the status reads 0.0 of 0.0.
         */
        public CameraUploadTask() {

            activity = getActivity();
            statusFormat = activity.getResources().getString(R.string.challenge_camera_status);
            existingFileName = AppSettings.getInstance(activity).getQFile();
            updateProgress(0, 0);

            interruptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        cancelled = true;
                        // Aborting makes the pending upload call end with an abort exception,
                        // which doUpload records as a failure.
                        uploader.abortCurrentDataTransfer(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (FTPIllegalReplyException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Turns a KB count into MB with one decimal, for example 5120 gives "5.0". The output
         * follows the default locale, so the decimal mark can be a comma.
         */
        protected String formatKb(int kb) {
            return String.format("%.1f", kb / 1024f);
        }

        /**
         * On failure this clears QFile and QConCam, saves, and leaves for the win screen. On
         * success it reveals the after-upload layout, but only if the view still exists.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ChallengeNavigator.getInstance().setActivityInteractive(false);
            if (uploadFailed) {
                if (!cancelled) {
                    TextPopup.showTextPopup(getActivity(), getActivity().getResources().getString(R.string.challenge_camera_cannot_handle));
                }
                AppSettings settings = AppSettings.getInstance(getActivity());
                settings.setQFile(null);
                settings.setQConCam(false);
                settings.saveSettings(false);

                ChallengeNavigator.getInstance().navigateTo(new ChallengeDidWinFragment());
            } else if (statusText != null) {
                statusText.setVisibility(View.GONE);
                introText.setVisibility(View.GONE);
                duringUploadLayout.setVisibility(View.GONE);
                afterUploadLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * The stream is read once in full only to learn its size, which is needed as the total for
         * the percentage. The loop stops when read returns 0 or -1.
         */
        protected String doUpload(String... params) {

            try {
                try {
                    long size = 0;
                    InputStream in = activity.getContentResolver().openInputStream(Uri.parse(params[0]));

                    byte[] buffer = new byte[0x40000];
                    long bytes;
                    while ((bytes = in.read(buffer)) > 0) {
                        size += bytes;
                    }
                    in.close();

                    // Host, port, user and password come from system properties, with built-in
                    // defaults used when a property is unset.
                    uploader.connect(System.getProperty("smartactive.ftphost", "203.0.113.24"), Integer.getInteger("smartactive.ftpport", 21));
                    uploader.login(System.getProperty("smartactive.ftpuser", "video-upload@mail.example"), System.getProperty("smartactive.ftppassword", "YOUR_FTP_PASSWORD"));

                    String targetFile = null;
                    String shortFile = null;
                    boolean reuseName = existingFileName != null && !existingFileName.isEmpty();
                    if (reuseName) {

                        targetFile = existingFileName;
                        shortFile = withMp4Extension(targetFile);

                        // The old remote copy is deleted before the upload. A failed delete is
                        // turned into FTPAbortedException, so it ends in the same failure handling
                        // as an aborted transfer.
                        if (nameExists(shortFile, uploader.list())) {

                            try {
                                uploader.deleteFile(shortFile);
                            } catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException ex) {
                                Log.d("UPLOAD", "Cannot delete file " + shortFile + ": " + ex.getMessage());
                                throw new FTPAbortedException();
                            }
                        }
                    }

                    // Reached when there is no stored name; the current remote listing is used to
                    // avoid name clashes.
                    if (targetFile == null) {
                        targetFile = generateFileName(uploader.list());
                        shortFile = withMp4Extension(targetFile);
                    }

                    // Reset input stream to start after first calculation
                    in = activity.getContentResolver().openInputStream(Uri.parse(params[0]));

                    final String finalTargetFile = targetFile;
                    // Integer division, so 3,500,000 bytes gives 3417 KB. A file under 1 KB gives
                    // 0, and updateProgress then divides by zero; the NaN or infinity this
                    // produces becomes 0% or is capped to 100%.
                    final Integer totalKb = (int) (size / 1024);
                    try {
                        // Starts at offset 0 with no resume. Each listener callback goes through
                        // publishProgress, so all view updates happen on the UI thread.
                        uploader.upload(shortFile, in, 0, 0, new FTPDataTransferListener() {
                            @Override
                            public void started() {
                                // started
                                publishProgress(0, totalKb);
                            }

                            @Override
                            public void transferred(int length) {
                                publishProgress(length, totalKb);
                            }

                            // Stores the language-prefixed name without the extension as the
                            // submitted value; a reused name that already holds a hyphen is stored
                            // as it is.
                            @Override
                            public void completed() {
                                // success
                                ChallengeManager.getInstance().saveSubmittedValue(prefixedName(finalTargetFile));
                                publishProgress(totalKb, totalKb);
                            }

                            // Both abort and failure clear the submitted value, so canSubmit will
                            // not treat this upload as done.
                            @Override
                            public void aborted() {
                                ChallengeManager.getInstance().saveSubmittedValue(null);
                            }

                            @Override
                            public void failed() {
                                ChallengeManager.getInstance().saveSubmittedValue(null);
                            }
                        });
                    } finally {
                        // Closes the second stream even when the upload throws.
                        in.close();
                    }

                } catch (FTPAbortedException | FTPDataTransferException | FTPListParseException e) {
                    e.printStackTrace();
                    uploadFailed = true;
                }
            } catch (FTPIllegalReplyException | FTPException | IOException e) {
                e.printStackTrace();
                uploadFailed = true;
            }

            return null;
        }

        /**
         * A positive first value is added to the running count. For example, 1,048,576 bytes
         * against a 2048 KB total gives 1024/2048*100 = 50%, and anything above 100 is capped.
         */
        protected void updateProgress(Integer... values) {
            if (progressChart != null) {
                if (values[0] > 0) {
                    uploadedBytes += values[0];
                }
                int percent = (int) Math.ceil(((float) (uploadedBytes / 1024)) / values[1] * 100);
                if (percent > 100) {
                    percent = 100;
                }
                progressChart.setProgress(percent);
            }

            if (statusText != null) {
                // Fills the status format with two MB strings: the amount sent so far and the
                // total.
                statusText.setText(String.format(statusFormat, formatKb((int) uploadedBytes / 1024), formatKb(values[1])));
            }
        }

        /**
         * Runs on the worker thread; all network and stream work happens inside doUpload.
         */
        @Override
        protected String doInBackground(String... params) {
            return doUpload(params);
        }
    }

    @Override
    public boolean onBack() {
        ChallengeNavigator.getInstance().setActivityInteractive(false);
        return true;
    }

}
