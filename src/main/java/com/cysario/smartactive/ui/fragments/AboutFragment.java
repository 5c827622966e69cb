package com.cysario.smartactive.ui.fragments;

import android.os.Bundle;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.ui.listeners.BackHandler;
import com.cysario.smartactive.ui.popup.WebPageFragment;

/**
 * This class shows the about page
 */
public class AboutFragment extends WebPageFragment implements BackHandler
{
	/**
	 * Creates a new instance of this fragment
	 * @return  AboutFragment object
	 */
	public static AboutFragment newInstance()
	{
		AboutFragment fragment = new AboutFragment();

		Bundle args = new Bundle();
		args.putString("title", "The Smart Seating Company");
		// "url" is given as a page name, not a full address.
		args.putString("url", "about");
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Handle Back button on Android device
	 * @return  true to signal Back was successfully handled
	 */
	@Override
	public boolean onBack()
	{
		((MainActivity)getActivity()).showHelpdeskFragment();
		// Back always goes to the helpdesk screen, not to the previous screen.
		return true;
	}
}
