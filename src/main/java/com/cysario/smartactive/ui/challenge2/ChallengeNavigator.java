/*
 * Lazily created singleton that routes challenge screen changes to whichever host fragment
 * registered itself as listener. With no listener, navigation requests are silently dropped.
 */
package com.cysario.smartactive.ui.challenge2;

import android.app.Fragment;
import android.os.Bundle;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.ui.instructions.pages.ChallengeHostFragment;

public class ChallengeNavigator {

	protected ChallengeHostFragment listener;
	protected static ChallengeNavigator instance;

	public static ChallengeNavigator getInstance() {
		if(instance == null)
			instance = new ChallengeNavigator();

		return instance;
	}

	public void setListener(ChallengeHostFragment listener) {
		this.listener = listener;
	}

	public void clearListener() {
		this.listener = null;
	}

	/**
	 * Interactive mode disables the main activity's drawer and non-interactive mode enables it.
	 * Nothing happens when no main activity is referenced.
	 */
	public void setActivityInteractive(boolean interactive) {
		MainActivity mainActivity = null;

		if(BMAApplication.mainActivityRef != null)
			mainActivity = BMAApplication.mainActivityRef.get();

		if(mainActivity != null) {
			mainActivity.setDrawerEnabled(!interactive);
		}
	}

	public void navigateTo(Fragment fragment, Bundle bundle) {
		if(listener != null) {
			listener.showFragment(fragment, bundle);
		}
	}

	public void navigateTo(Fragment fragment) {
		navigateTo(fragment, null);
	}
}
