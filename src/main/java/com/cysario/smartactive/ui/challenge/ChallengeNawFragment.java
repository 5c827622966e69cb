/*
 * Collects the user's contact details and hands them to NawUploadFragment through the
 * ChallengeFormData kept by ChallengeManager. onResume copies the stored values into the eight
 * inputs and onPause copies them back, so entries survive leaving the screen and coming back after
 * a failed upload. The submit button first requires the agreement checkbox. It then requires every
 * field to be non-empty after trimming and the email to match Android's email pattern. Only then
 * does it save the fields and navigate to the upload screen.
 */
package com.cysario.smartactive.ui.challenge;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.KeyboardHelper;
import com.cysario.smartactive.ui.challenge2.ChallengeFormData;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;
import com.cysario.smartactive.ui.challenge2.ChallengeNavigator;
import com.cysario.smartactive.ui.controls.ValidationTextInput;
import com.cysario.smartactive.ui.popup.TextPopup;

public class ChallengeNawFragment extends Fragment {
    /**
     * The order of these ids sets the order of validation, loading and saving, and decides which
     * invalid field receives focus.
     */
    protected final int[] fieldIds = new int[] {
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
     * Assigned at the end of onCreateView; populateFields and saveFields do nothing while it is
     * still null.
     */
    protected View rootView;

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();

        // NawUploadFragment passes "failed" = true when the upload fails or times out. Without
        // arguments no popup is shown; the flag is cleared once its popup has been shown.
        if (args != null && args.getBoolean("failed"))
        {
            TextPopup.showTextPopup(getActivity(), getActivity().getResources().getString(R.string.challenge_naw_uploading_failed));
            args.remove("failed");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so rootView is set and the stored form data replaces
        // the inputs' contents each time the screen resumes.
        populateFields();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps partly filled entries in the shared form data whenever the user leaves this
        // screen.
        saveFields();
    }

    protected boolean isValidEmail(String str)
    {
        if (str == null || str.isEmpty())
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChallengeNavigator.getInstance().setActivityInteractive(false);
        final View v = inflater.inflate(R.layout.fragment_challenge_naw, container, false);
        FontManager.getInstance().applyFonts(getActivity(), (LinearLayout) v.findViewById(R.id.llNawForm));

        final CheckBox chkUploadAgreement = (CheckBox) v.findViewById(R.id.ckUploadAgreement);

        v.findViewById(R.id.txtViewAgreementNaw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getActivity().getApplicationContext().getResources().getString(R.string.challenge_start_agreement_url))
                ));
            }
        });

        v.findViewById(R.id.btnChallengeSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The agreement check comes before any field check, so an unchecked box shows only
                // the popup and marks no field errors.
                if (!chkUploadAgreement.isChecked())
                {
                    TextPopup.showTextPopup(getActivity(), getActivity().getResources().getString(R.string.challenge_didwin_agreement_doaccept));
                    return;
                }

                KeyboardHelper.hideKeyboard(getActivity());

                int invalidFields = 0;
                ValidationTextInput firstInvalidInput = null;

                for (int i = 0; i < fieldIds.length; i++)
                {
                    ValidationTextInput edit = (ValidationTextInput)v.findViewById(fieldIds[i]);

                    if (edit != null)
                    {
                        // Trimming applies only to the check; "  Ann " passes here and is later
                        // saved with its spaces, because saveFields stores the raw text.
                        String value = edit.getText().toString().trim();

                        // Every field fails when blank, and the email field also fails on a bad
                        // pattern; for example, an empty first name and an email of "a@b" give
                        // invalidFields = 2, and focus goes to the first name.
                        if (value.isEmpty() || (fieldIds[i] == R.id.txtNawEmail && !isValidEmail(value))) {
                            // The input's hint text serves as its error message.
                            edit.setError(edit.getHint());

                            if (firstInvalidInput == null)
                                firstInvalidInput = edit;

                            invalidFields++;
                        }
                        else
                        {
                            // Clears an error left over from an earlier submit attempt.
                            edit.setError(null, null);
                        }
                    }
                }

                if (invalidFields > 0)
                {
                    if (firstInvalidInput != null)
                        firstInvalidInput.requestFocus();

                    return;
                }

                // This must run before navigating, because the upload screen builds its request
                // body from the form data held by ChallengeManager.
                saveFields();

                ChallengeNavigator.getInstance().navigateTo(new NawUploadFragment());

            }
        });

        rootView = v;

        return v;
    }


    protected void populateFields()
    {
        if (rootView != null)
        {
            ChallengeFormData formData = ChallengeManager.getInstance().getFormData();

            for (int i = 0; i < fieldIds.length; i++)
            {
                TextView edit = (TextView)rootView.findViewById(fieldIds[i]);

                // Each id is mapped to its matching getter; an id without a case here would keep
                // whatever text it already had.
                switch (fieldIds[i])
                {
                    case R.id.txtNawFirstname:
                        edit.setText(formData.getFirstName());
                        break;
                    case R.id.txtNawLastname:
                        edit.setText(formData.getLastName());
                        break;
                    case R.id.txtNawEmail:
                        edit.setText(formData.getEmail());
                        break;
                    case R.id.txtNawAddress:
                        edit.setText(formData.getAddress());
                        break;
                    case R.id.txtNawPostcode:
                        edit.setText(formData.getPostcode());
                        break;
                    case R.id.txtNawCity:
                        edit.setText(formData.getCity());
                        break;
                    case R.id.txtNawCountry:
                        edit.setText(formData.getCountry());
                        break;
                    case R.id.txtNawTelephone:
                        edit.setText(formData.getTelephone());
                        break;
                }
            }
        }
    }


    protected void saveFields()
    {
        if (rootView != null)
        {
            ChallengeFormData formData = ChallengeManager.getInstance().getFormData();

            for (int i = 0; i < fieldIds.length; i++)
            {
                TextView edit = (TextView)rootView.findViewById(fieldIds[i]);
                // The text is stored as typed, without trimming.
                String value = edit.getText().toString();

                switch (fieldIds[i])
                {
                    case R.id.txtNawFirstname:
                        formData.setFirstName(value);
                        break;
                    case R.id.txtNawLastname:
                        formData.setLastName(value);
                        break;
                    case R.id.txtNawEmail:
                        formData.setEmail(value);
                        break;
                    case R.id.txtNawAddress:
                        formData.setAddress(value);
                        break;
                    case R.id.txtNawPostcode:
                        formData.setPostcode(value);
                        break;
                    case R.id.txtNawCity:
                        formData.setCity(value);
                        break;
                    case R.id.txtNawCountry:
                        formData.setCountry(value);
                        break;
                    case R.id.txtNawTelephone:
                        formData.setTelephone(value);
                        break;
                }
            }
        }
    }
}
