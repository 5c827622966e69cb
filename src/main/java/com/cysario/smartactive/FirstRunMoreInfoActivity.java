/*
 * Shows the how-it-works screen opened from the intro. onCreate styles a toolbar whose title is
 * blank and wires a button that finishes this activity, which returns to the intro. Each onResume
 * places a new HowItWorksFragment in the flHowItWorks container.
 */
package com.cysario.smartactive;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.fragments.HowItWorksFragment;

public class FirstRunMoreInfoActivity extends android.support.v7.app.ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_run_moreinfo);

		Context appContext = getApplicationContext();

		Toolbar compatActionBar = (Toolbar) findViewById(R.id.toolbar);
		// Cleared before setSupportActionBar so the only toolbar text is the custom app-name view
		// styled below.
		compatActionBar.setTitle("");
		setSupportActionBar(compatActionBar);
		FontManager fontManager = FontManager.getInstance();

		TextView appName = (TextView) compatActionBar.findViewById(R.id.txtToolbarPayoffAppName);
		appName.setTypeface(fontManager.getRegularFont(appContext));

		Button btnGoBack = (Button) findViewById(R.id.btnGoBackToFirstrun);
		btnGoBack.setTypeface(fontManager.getRegularFont(appContext));
		btnGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // Finish this activity
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showHowItWorksFragment();
	}

	protected void showHowItWorksFragment() {
		// Add fragment
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment howItWorksFragment = new HowItWorksFragment();
		// replace is used rather than add, so resuming again swaps in a fresh fragment instead of
		// stacking another one.
		transaction.replace(R.id.flHowItWorks, howItWorksFragment);
		transaction.commit();
	}
}
