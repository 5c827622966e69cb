/*
 * Collects a user's contact details and posts a withdrawal of consent to the challenge server.
 * onCreateView hides the agreement controls and relabels the intro text and the button. Submitting
 * first checks each field; if all pass, startUpload shows a progress dialog and, 200 ms later,
 * runs UploadNawTask on a form built from the fields. The task POSTs a URL-encoded body over HTTPS
 * and sets uploadSucceeded. On success the user's privacy acceptance and the agreement flag are
 * cleared and the home screen is shown; otherwise a failure popup appears.
 */
package com.cysario.smartactive.ui.challenge2;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.KeyboardHelper;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.controls.ValidationTextInput;
import com.cysario.smartactive.ui.popup.TextPopup;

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

public class NawFragment extends Fragment {

    /**
     * This order drives both validation and buildForm; validation skips any id the layout does not
     * contain.
     */
    protected final int[] nawFieldIds = new int[]{
            R.id.txtNawFirstname,
            R.id.txtNawLastname,
            R.id.txtNawEmail,
            R.id.txtNawAddress,
            R.id.txtNawPostcode,
            R.id.txtNawCity,
            R.id.txtNawCountry,
            R.id.txtNawTelephone
    };
    /**
     * Kept so buildForm can read the fields after onCreateView has returned.
     */
    protected View formView;
    /**
     * Written by the background task and read back in handleResult on the UI thread.
     */
    protected boolean uploadSucceeded = false;
    private ProgressDialog progressDialog;


    protected boolean isValidEmail(String value) {

        if (value == null || value.isEmpty()) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ChallengeNavigator.getInstance().setActivityInteractive(false);
        final View view = inflater.inflate(R.layout.fragment_challenge_naw, container, false);

        FontManager.getInstance().applyFonts(getActivity(), (LinearLayout) view.findViewById(R.id.llNawForm));

        CheckBox chkAgree = (CheckBox) view.findViewById(R.id.ckUploadAgreement);
        view.findViewById(R.id.txtViewAgreementNaw).setVisibility(View.GONE);
        view.findViewById(R.id.ckUploadAgreement).setVisibility(View.GONE);
        view.findViewById(R.id.txtChallengeStartHead2).setVisibility(View.GONE);

        final TextView introPara = (TextView) view.findViewById(R.id.txtChallengeStartHead1);
        introPara.setText(R.string.permission_withdrawn);

        Button btnNext = (Button) view.findViewById(R.id.btnChallengeSubmit);
        btnNext.setText(R.string.permission_withdrawn);

        // Each field must be non-blank after trimming, and the email field must also match the
        // email pattern. Invalid fields show their own hint as the error, and focus moves to the
        // first invalid field.
        view.findViewById(R.id.btnChallengeSubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyboardHelper.hideKeyboard(getActivity());
                ValidationTextInput firstError = null;
                int errors = 0;

                for (int resId : nawFieldIds) {

                    ValidationTextInput field = (ValidationTextInput) view.findViewById(resId);
                    if (field == null) {
                        continue;
                    }

                    String txt = field.getText().toString().trim();
                    boolean isValid = !txt.isEmpty();
                    // The pattern check runs only on non-empty text, so a blank email field gets
                    // the same error as the other fields.
                    if (isValid && resId == R.id.txtNawEmail) {
                        // Special email check
                        isValid = isValidEmail(txt);
                    }

                    if (isValid) {
                        field.setError(null, null);
                        continue;
                    }

                    field.setError(field.getHint());

                    if (firstError == null) {
                        firstError = field;
                    }

                    ++errors;
                }

                // firstError is set whenever an error is counted, so it is never null here.
                if (errors > 0) {
                    // One or more invalid fields; focus to the first error
                    firstError.requestFocus();
                } else {
                    startUpload();
                }
            }
        });

        formView = view;
        return view;
    }

    /**
     * The dialog appears first; the 200 ms delay runs on the UI thread's handler, so buildForm
     * reads the fields there before the task starts.
     */
    protected void startUpload() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getActivity().getString(R.string.challenge_naw_uploading));
        progressDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                UploadNawTask uploadTask = new UploadNawTask();
                uploadTask.form = buildForm();
                uploadTask.execute();
            }
        }, 200);
    }

    /**
     * Stores the raw field text; unlike validation, no trimming is done.
     */
    protected WithdrawnNawForm buildForm() {

        WithdrawnNawForm form = new WithdrawnNawForm();

        for (int resId : nawFieldIds) {

            TextView field = (TextView) formView.findViewById(resId);
            String txt = field.getText().toString();
            switch (resId) {
                case R.id.txtNawFirstname:
                    form.setFirstName(txt);
                    break;
                case R.id.txtNawLastname:
                    form.setLastName(txt);
                    break;
                case R.id.txtNawEmail:
                    form.setEmail(txt);
                    break;
                case R.id.txtNawAddress:
                    form.setAddress(txt);
                    break;
                case R.id.txtNawCity:
                    form.setCity(txt);
                    break;
                case R.id.txtNawPostcode:
                    form.setPostcode(txt);
                    break;
                case R.id.txtNawTelephone:
                    form.setTelephone(txt);
                    break;
                case R.id.txtNawCountry:
                    form.setCountry(txt);
                    break;
            }
        }

        return form;
    }

    /**
     * The fixed marker returned here is what buildPostBody sends as the token parameter.
     */
    public class WithdrawnNawForm extends ChallengeFormData {

        @Override
        public String getSavedValue() {
            return "-- TOESTEMMING INGETROKKEN --";
        }
    }

    public class UploadNawTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Must be assigned before execute, since buildPostBody reads it on the worker thread.
         */
        public WithdrawnNawForm form;

        @Override
        protected Boolean doInBackground(Void... params) {
            return postWithdrawal(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }

        /**
         * The success argument is ignored; the outcome is read from uploadSucceeded. The dialog is
         * dismissed and cleared first, so it is never left open.
         */
        protected void handleResult(Boolean success) {
            super.onPostExecute(success);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (uploadSucceeded) {

                AppSettings settings = AppSettings.getInstance(getActivity());
                settings.setPrivacyAccepted(false);
                settings.save();

                // Resets the static agreement flag, so the start screen no longer counts the
                // agreement as checked.
                ChallengeStartFragment.agreementChecked = false;

                BMAApplication.mainActivityRef.get().showChairHome();
            } else {
                TextPopup.showTextPopup(getActivity(), getActivity().getResources().getString(R.string.challenge_naw_uploading_failed));
            }
        }

        /**
         * Returns true only when the server answers 200 and the body does not contradict that. Any
         * IOException leaves the result false.
         */
        protected Boolean postWithdrawal(Void... params) {
            uploadSucceeded = false;

            try {
                URL url = new URL(ChallengeManager.getInstance().getChallengeUrl());
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                String postBody = buildPostBody();

                conn.setUseCaches(false);
                conn.setConnectTimeout(10000);
                // The fixed length uses the character count; this equals the UTF-8 byte count
                // because the URL-encoded body contains only ASCII.
                conn.setFixedLengthStreamingMode(postBody.length());

                conn.setRequestProperty("User-Agent", "Example/Quiz");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.setRequestProperty("connection", "close");

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.connect();

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String response = "";
                try {
                    writer.write(postBody);
                    writer.flush();

                    // Reading the input stream completes the exchange. Chunks are gathered as
                    // bytes and decoded only once at the end, so a multi-byte character split
                    // across two 50-byte reads stays whole.
                    InputStream in = conn.getInputStream();
                    try {
                        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[50];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            responseBytes.write(buffer, 0, read);
                        }
                        response = responseBytes.toString("UTF-8");
                    } finally {
                        in.close();
                    }
                } finally {
                    writer.close();
                    os.close();
                }

                // A status of 400 or above usually makes getInputStream throw first, so those
                // cases end in the IOException handler with the result false.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    uploadSucceeded = true;
                    // A 200 answer counts as success unless the JSON "code" says otherwise. For
                    // example, {"code":"error"} gives false, a body without "code" stays true, and
                    // JSON that fails to parse also stays true.
                    if (response.contains("code")) {
                        try {
                            JSONObject json = new JSONObject(response);
                            uploadSucceeded = "success".equals(json.getString("code"));

                        } catch (JSONException e) {
                            // Error parsing
                            Log.d("WITHDRAWN", "JSON Parsing error: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Error
                    Log.d("WITHDRAWN", "Http error: " + conn.getResponseMessage() + " = CODE " + conn.getResponseCode());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return uploadSucceeded;
        }

        /**
         * The fields go in a fixed order, and consent is always sent as "false".
         */
        protected String buildPostBody() {
            StringBuilder bld = new StringBuilder();
            appendParam(bld, "voornaam", form.getFirstName());
            appendParam(bld, "achternaam", form.getLastName());
            appendParam(bld, "email", form.getEmail());
            appendParam(bld, "adres", form.getAddress());
            appendParam(bld, "postcode", form.getPostcode());
            appendParam(bld, "woonplaats", form.getCity());
            appendParam(bld, "land", form.getCountry());
            appendParam(bld, "telefoon", form.getTelephone());
            appendParam(bld, "token", form.getSavedValue());
            appendParam(bld, "toestemming", "false");

            appendFooter(bld);

            return bld.toString();
        }

        /**
         * Appended without encoding; it starts with "&" because the parameters before it are never
         * empty.
         */
        protected void appendFooter(StringBuilder bld) {
            bld.append("&ckempty=");
            bld.append("&nonce=YOUR_NONCE");
            bld.append("&checksum=YOUR_CHECKSUM");
        }

        /**
         * "&" is written only when something precedes the pair. Both name and value are
         * form-encoded, so "Main St 1" becomes "Main+St+1".
         */
        protected void appendParam(StringBuilder bld, String name, String value) {
            try {
                if (bld.length() > 0) {
                    bld.append("&");
                }

                bld.append(URLEncoder.encode(name, "UTF-8"));
                bld.append("=");
                bld.append(URLEncoder.encode(value, "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
