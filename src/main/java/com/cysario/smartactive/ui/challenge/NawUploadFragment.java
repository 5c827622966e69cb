/*
 * Submits the stored contact details to the challenge server while a pie chart shows progress,
 * then moves on. onCreateView prepares the chart and a ten-second CountDownTimer, and 200 ms later
 * startUpload starts both the timer and an UploadTask that POSTs URL-encoded form data over HTTPS.
 * Whichever comes first, the task's result or the timer running out, decides the outcome. Success
 * finishes the attempt and opens NawSubmittedFragment; failure returns to ChallengeNawFragment
 * with a "failed" flag. The finished field ensures that only the first of these outcomes takes
 * effect.
 */
package com.cysario.smartactive.ui.challenge;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.challenge2.ChallengeFormData;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;
import com.cysario.smartactive.ui.challenge2.ChallengeNavigator;
import com.cysario.smartactive.ui.controls.PieChart;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NawUploadFragment extends Fragment {

    protected PieChart progressChart;
    protected CountDownTimer timer;
    protected UploadTask uploadTask;
    /**
     * Written by the background task and read in onPostExecute; it always ends equal to
     * submitForm's return value.
     */
    protected boolean uploadSucceeded = false;
    /**
     * Set by finishProgress; once it is true, later success or failure calls are ignored, such as
     * a response that arrives after the timeout.
     */
    protected boolean finished = false;

    public class UploadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sent as the "toestemming" field; it defaults to true.
         */
        public boolean consentGiven = true;

        @Override
        protected Boolean doInBackground(Void... voids) {

            return submitForm();

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Reads the field rather than aBoolean, but both hold the same value because
            // submitForm returns the field.
            if (uploadSucceeded)
                onUploadSuccess();
            else
                onUploadFailure();
        }


        protected String buildPostBody()
        {
            ChallengeFormData formData = ChallengeManager.getInstance().getFormData();

            StringBuilder sb = new StringBuilder();

            appendParam(sb, "voornaam", formData.getFirstName());
            appendParam(sb, "achternaam", formData.getLastName());
            appendParam(sb, "email", formData.getEmail());
            appendParam(sb, "adres", formData.getAddress());
            appendParam(sb, "postcode", formData.getPostcode());
            appendParam(sb, "woonplaats", formData.getCity());
            appendParam(sb, "land", formData.getCountry());
            appendParam(sb, "telefoon", formData.getTelephone());
            // The token field is sent with the form data's saved value.
            appendParam(sb, "token", formData.getSavedValue());
            appendParam(sb, "toestemming", consentGiven ? "true" : "false");
            // The footer fields each begin with "&", so they attach directly after the last
            // parameter.
            appendFooter(sb);

            return sb.toString();
        }


        protected void appendFooter(StringBuilder sb)
        {
            sb.append("&ckempty=");
            sb.append("&nonce=YOUR_NONCE");
            sb.append("&checksum=YOUR_CHECKSUM");
        }


        protected void appendParam(StringBuilder sb, String key, String value)
        {
            try {
                if (sb.length() > 0)
                    sb.append("&");
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(value, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // Java always supports UTF-8, so this branch is not expected to run.
                e.printStackTrace();
            }
        }


        protected Boolean submitForm() {

            // Reset first so that every early exit, through an exception or an error status,
            // leaves the result false.
            uploadSucceeded = false;

            try {

                String url = ChallengeManager.getInstance().getChallengeUrl();
                // The cast requires the challenge URL to use https.
                HttpsURLConnection pstConn = (HttpsURLConnection) new URL(url).openConnection();

                // Built before the streaming mode is set because its length is needed there; URL
                // encoding keeps the body ASCII, so its character count equals its UTF-8 byte
                // count.
                String postData = buildPostBody();

                pstConn.setUseCaches(false);
                // Ten seconds, the same span as the progress timer.
                pstConn.setConnectTimeout(10000);
                pstConn.setFixedLengthStreamingMode(postData.length());
                pstConn.setRequestProperty("User-Agent", "Acme/Quiz");
                pstConn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                pstConn.setRequestProperty("connection", "close");
                pstConn.setRequestMethod("POST");
                pstConn.setDoOutput(true);
                pstConn.setDoInput(true);
                pstConn.connect();

                OutputStream requestStream = pstConn.getOutputStream();
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(requestStream, "UTF-8"));

                StringBuilder sb;

                try
                {
                    w.write(postData);
                    w.flush();

                    // For HTTP error statuses this call throws IOException, which reaches the
                    // outer catch and returns false.
                    InputStream is = pstConn.getInputStream();

                    sb = new StringBuilder();

                    try
                    {
                        // The response is collected as raw bytes in 50-byte chunks and decoded
                        // once as UTF-8, so a multi-byte character split across chunks still
                        // decodes correctly.
                        int DEFAULT_BUFFER_SIZE = 50;

                        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                        int read;

                        while ((read = is.read(buf)) != -1) {
                            responseBytes.write(buf, 0, read);
                        }
                        sb.append(responseBytes.toString("UTF-8"));
                    }
                    finally {
                        is.close();
                    }
                }
                finally {
                    w.close();
                    requestStream.close();
                }

                int status = pstConn.getResponseCode();

                // Only status 200 counts as success. If the body contains "code", it must parse as
                // JSON with code "success": {"code":"error"} gives false, while a body without
                // "code", or one that fails to parse, keeps true.
                if (status == HttpURLConnection.HTTP_OK)
                {
                    uploadSucceeded = true;

                    String responseText = sb.toString();

                    if (responseText.contains("code"))
                    {
                        try {
                            JSONObject responseJson = new JSONObject(responseText);

                            uploadSucceeded = "success".equals(responseJson.getString("code"));
                        }
                        catch (JSONException e)
                        {
                            Log.d("NAWUPLOAD", "JSON Parsing error: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                else
                    Log.d("NAWUPLOAD", "Http error: " + pstConn.getResponseMessage() + " = CODE " + pstConn.getResponseCode());

            } catch (IOException e)
            {
                // Network and HTTP errors end here with uploadSucceeded still false.
                e.printStackTrace();
            }

            return uploadSucceeded;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reset so that each newly created view can report a result once.
        finished = false;

        ChallengeNavigator.getInstance().setActivityInteractive(false);
        View v = inflater.inflate(R.layout.fragment_challenge_nawupload, container, false);
        progressChart = (PieChart) v.findViewById(R.id.pcNawUploadStatus);
        progressChart.enableSaveZone();
        progressChart.setProgress(0);

        // Ten seconds with 500 ms ticks gives about 20 ticks of 5 points each, taking the chart
        // from 0 to 100 near the timeout; the clamp holds it at 100.
        timer = new CountDownTimer(10 * 1000, 500) {
            @Override
            public void onTick(long l) {
                int progress = Math.round(progressChart.getProgress() + 5.0F);
                if (progress > 100) progress = 100;
                progressChart.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // Running out of time counts as a failure unless the task has already finished.
                onUploadFailure();
            }
        };

        FontManager.getInstance().applyFonts(getActivity(), (LinearLayout)v.findViewById(R.id.llNawUpload));

        Handler handler = new Handler();

        // The upload starts 200 ms after view creation, posted on the thread that created the
        // view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                startUpload();

            }
        }, 200);

        return v;
    }

    protected void startUpload()
    {
        // Because of this guard, one fragment instance uploads at most once, even if its view is
        // created again.
        if (uploadTask == null)
        {
            // The timer starts together with the task, so the ten-second limit covers the whole
            // request.
            timer.start();

            uploadTask = new UploadTask();
            uploadTask.execute();
        }
    }

    protected void finishProgress()
    {
        // Cancelling the timer stops its onFinish from reporting a failure after a result has
        // already arrived.
        timer.cancel();
        progressChart.setProgress(100);
        ChallengeNavigator.getInstance().setActivityInteractive(false);
        finished = true;
    }

    protected void onUploadSuccess()
    {
        if (finished)
            return;

        finishProgress();

        // The attempt is marked finished in ChallengeManager only on success, before navigating to
        // the confirmation screen.
        ChallengeManager.getInstance().finishAttempt();
        ChallengeNavigator.getInstance().navigateTo(new NawSubmittedFragment());
    }

    protected void onUploadFailure()
    {
        if (finished)
            return;

        finishProgress();

        // ChallengeNawFragment reads this flag in onStart to show the upload-failed popup.
        Bundle args = new Bundle();
        args.putBoolean("failed", true);
        ChallengeNavigator.getInstance().navigateTo(new ChallengeNawFragment(), args);
    }
}
