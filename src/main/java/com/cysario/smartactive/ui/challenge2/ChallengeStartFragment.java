/*
 * Entry screen of the challenge. Building its view starts a new attempt, which resets scores, form
 * data and stored challenge flags, and its start button moves to question 1 through
 * ChallengeNavigator. On resume it may show a non-cancelable privacy dialog whose choice is saved
 * in AppSettings; denying leaves for the chair home screen. A withdraw button, shown only once
 * privacy is accepted, opens another screen through the main activity.
 */
package com.cysario.smartactive.ui.challenge2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.challenge.ChallengeQuestion1Fragment;

public class ChallengeStartFragment extends Fragment {
	/**
	 * Static, so it is shared by all instances for the life of the process. Once set, later
	 * resumes skip the privacy check until a dialog button clears it again.
	 */
	public static boolean agreementChecked = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity().getApplicationContext();
		final View view = inflater.inflate(R.layout.fragment_challenge_question_start, container, false);

		view.findViewById(R.id.txtChallengeLinkAgreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getApplicationContext().getResources().getString(R.string.challenge_start_agreement_url))));
			}
		});

		view.findViewById(R.id.btnChallengeStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChallengeNavigator.getInstance().navigateTo(new ChallengeQuestion1Fragment(), null);
			}
		});

		FontManager.getInstance().applyFonts(context, (LinearLayout) view.findViewById(R.id.llChallengeStart));

		// Runs each time the view is created, so returning to this screen discards the previous
		// attempt's scores and stored value and raises the start count by one.
		ChallengeManager.getInstance().startAttempt();
		//show withdrawn permission button if privacy was accepted
		if(AppSettings.getInstance(getActivity()).isPrivacyAccepted()) {
			Button withdrawnPermissionButton = (Button) view.findViewById(R.id.btnWithdrawnPermission);

			withdrawnPermissionButton.setVisibility(View.VISIBLE);
			withdrawnPermissionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity ma = BMAApplication.mainActivityRef.get();
					ma.showNawFragment();
				}
			});
		}
		else {
			//otherwise hide it
			view.findViewById(R.id.btnWithdrawnPermission).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// With privacy already accepted, the flag is set without showing a dialog. After a deny
		// clears the flag, the next resume asks again.
		if(!agreementChecked) {
			if(!AppSettings.getInstance(getActivity()).isPrivacyAccepted()) {
				showAgreementDialog();
			}
			agreementChecked = true;
		}
	}

	public void showAgreementDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_BorderlessDialog);
		final View agreementView = View.inflate(getActivity(), R.layout.popup_agree, null);

		((TextView) agreementView.findViewById(R.id.txtAgreement)).setTypeface(FontManager.getInstance().getRegularFont(getActivity()));

		dialog.setContentView(agreementView);
		// Not cancelable, so the dialog closes only through accept or deny.
		dialog.setCancelable(false);

		// if button is clicked, close the custom dialog
		agreementView.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				//persist their choice to allow
				AppSettings settings = AppSettings.getInstance(getActivity());
				settings.setPrivacyAccepted(true);
				settings.save();
				// Clearing the flag makes the next resume re-check the stored choice, which now
				// skips the dialog.
				agreementChecked = false;
			}
		});

		// if button is clicked, close the custom dialog
		agreementView.findViewById(R.id.btnDeny).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				//persist their choice to deny
				AppSettings settings = AppSettings.getInstance(getActivity());
				settings.setPrivacyAccepted(false);
				settings.save();

				// After a deny, the user is sent away from the challenge to the chair home screen.
				BMAApplication.mainActivityRef.get().showChairHome();
				agreementChecked = false;
			}
		});
		dialog.show();
	}
}
