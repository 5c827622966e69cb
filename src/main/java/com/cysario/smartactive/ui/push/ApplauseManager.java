/*
 * Inflates popup_applause into a dialog with the app fonts applied and shows it. The current date
 * is then saved as the applause date in AppSettings, at show time, whether or not the user ever
 * taps the pop-up.
 */
package com.cysario.smartactive.ui.push;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.AppSettings;

import java.util.Date;

/**
 * Shows the applause pop-up and records when the applause was received.
 */
public class ApplauseManager {

	public ApplauseManager() {
	}

	public void showDialog(Activity a) {
		final Dialog dialog = new Dialog(a, R.style.Theme_LevelDialog);
		final View view = View.inflate(a, R.layout.popup_applause, null);

		LinearLayout llPopup = (LinearLayout) view.findViewById(R.id.llApplause);
		FontManager.getInstance().applyFonts(a, llPopup);

		// A tap anywhere on the pop-up's main layout closes the dialog.
		llPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.show();

		// The date is set and then saved on every showing, so repeated calls overwrite it with the
		// latest time.
		AppSettings settings = AppSettings.getInstance(a.getApplicationContext());
		settings.setApplauseDate(new Date());
		settings.save();
	}
}
