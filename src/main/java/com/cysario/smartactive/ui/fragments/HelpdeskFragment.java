/*
 * Builds the helpdesk screen: applies fonts to the static texts, shows the app name and version,
 * makes the helpdesk phone numbers tap-to-call and the FAQ text a web link, and fills a list whose
 * taps open other screens through MainActivity or export chair data. A hidden debug mode is shared
 * through two static fields. Three long presses on the version text set the flag, but the flag is
 * read only while the list is built, so the two debug entries appear the next time this view is
 * created.
 */
package com.cysario.smartactive.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.helpers.DrawerAdapter;
import com.cysario.smartactive.helpers.FontManager;

/**
 * Fragment that shows the application version and helpdesk details
 */
public class HelpdeskFragment extends Fragment
{
	/**
	 * Static, so the flag outlives this fragment instance and stays set for the rest of the
	 * process once enabled. Nothing in this class clears it.
	 */
	protected static boolean debugEnabled = false;
	/**
	 * Counts long presses on the version text across fragment instances and goes back to 0 each
	 * time it reaches 3.
	 */
	protected static int longPressCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_helpdesk, container, false);
		FontManager fm = FontManager.getInstance();
		final Context context = getActivity().getApplicationContext();

		TextView txtTitle = (TextView)v.findViewById(R.id.txtHelpdeskTitle);
		txtTitle.setTypeface(fm.getRegularFont(context));

		TextView txtAbout = (TextView)v.findViewById(R.id.txtHelpdeskAbout);
		txtAbout.setTypeface(fm.getLightFont(context));

		TextView txtAbout2 = (TextView)v.findViewById(R.id.txtHelpdeskAbout2);
		txtAbout2.setTypeface(fm.getLightFont(context));

		TextView txtFaq= (TextView)v.findViewById(R.id.txtFaq);
		txtFaq.setTypeface(fm.getLightFont(context));

		TextView txtNL = (TextView)v.findViewById(R.id.txtNL);
		txtNL.setTypeface(fm.getRegularFont(context));

		TextView txtBE = (TextView)v.findViewById(R.id.txtBE);
		txtBE.setTypeface(fm.getRegularFont(context));

		TextView txtDE = (TextView)v.findViewById(R.id.txtDE);
		txtDE.setTypeface(fm.getRegularFont(context));

		TextView txtFR = (TextView)v.findViewById(R.id.txtFR);
		txtFR.setTypeface(fm.getRegularFont(context));

		TextView txtEN = (TextView)v.findViewById(R.id.txtEN);
		txtEN.setTypeface(fm.getRegularFont(context));

		TextView txtFR2 = (TextView)v.findViewById(R.id.txtFR2);
		txtFR2.setTypeface(fm.getRegularFont(context));

		TextView txtVersion = (TextView)v.findViewById(R.id.txtAppVersion);
		txtVersion.setTypeface(fm.getRegularFont(context));
		// The third long press sets the debug flag and restarts the count. Returning false leaves
		// the long click unconsumed.
		txtVersion.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				longPressCount ++;
				if (longPressCount == 3)
				{
					debugEnabled = true;
					longPressCount = 0;

					// The list below was built with the old flag value, which is why the screen
					// has to be opened again before the debug entries show.
					Toast.makeText(getActivity().getApplicationContext(), "Debugoptions activated. Please restart this screen",
							Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});

		// Show app version
		try
		{
			// A flags value of 0 asks for no extra package details, and only versionName is read.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// With an app name of "App" and a versionName of "2.1", this shows "App (Android)
			// v2.1". If the package lookup throws, the text keeps the value from the layout.
			txtVersion.setText(String.format("%s (Android) v%s", context.getResources().getString(R.string.app_name), pInfo.versionName));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		int[] phoneNumbers = {
				R.id.txtHelpdeskPhoneNL,
				R.id.txtHelpdeskPhoneBE,
				R.id.txtHelpdeskPhoneDE,
				R.id.txtHelpdeskPhoneEN,
				R.id.txtHelpdeskPhoneFR,
				R.id.txtHelpdeskPhoneFR2
		};
		// An id missing from the current layout gives null and is skipped, so a layout may leave
		// out any of these numbers.
		for (int i = 0; i < phoneNumbers.length; i++)
		{
			TextView phoneNumber = (TextView)v.findViewById(phoneNumbers[i]);
			if (phoneNumber != null)
			{
				phoneNumber.setClickable(true);
				// A mask of 0 turns off automatic linking, so taps reach only the click listener
				// set below.
				phoneNumber.setAutoLinkMask(0);
				phoneNumber.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String phone = ((TextView) v).getText().toString();
						// The literal "(0)" is removed before dialling, so "+12 (0)34 567" becomes
						// "+12 34 567". ACTION_CALL dials straight away and needs the CALL_PHONE
						// permission.
						phone = phone.replace("(0)", "");

						// Makes a call on the displayed phone number
						if (phone != null)
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
					}
				});
			}
		}

		// One link colour is shared by the FAQ text and every visible link text styled below.
		int colorLink = context.getResources().getColor(R.color.BMASec);

		// Faq
		TextView txtHelpdeskFaq = (TextView)v.findViewById(R.id.txtFaq);
		if (txtHelpdeskFaq != null)
		{
			txtHelpdeskFaq.setClickable(true);
			// This replaces the light font set on the same view earlier, so the FAQ ends up in the
			// regular font.
			txtHelpdeskFaq.setTypeface(fm.getRegularFont(context));
			// OR-ing in the underline flag keeps any paint flags the view already had.
			txtHelpdeskFaq.setPaintFlags(txtHelpdeskFaq.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			txtHelpdeskFaq.setTextColor(colorLink);
			txtHelpdeskFaq.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Open website url with default app
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getActivity().getResources().getString(R.string.helpdesk_url))));
				}
			});
		}

		// Style visible link TextViews
		int[] textViews = {
			R.id.txtHelpdeskEmail,
			R.id.txtHelpdeskWebsite,

			R.id.txtHelpdeskPhoneBE,
			R.id.txtHelpdeskPhoneNL,
			R.id.txtHelpdeskPhoneDE,
			R.id.txtHelpdeskPhoneFR,
			R.id.txtHelpdeskPhoneFR2,
			R.id.txtHelpdeskPhoneEN,
		};
		for (int i = 0; i < textViews.length; i++)
		{
			TextView tv = (TextView)v.findViewById(textViews[i]);
			// Views set to GONE keep their layout styling, while INVISIBLE ones are still styled.
			if (tv.getVisibility() != View.GONE)
			{
				tv.setTypeface(fm.getRegularFont(context));
				tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				tv.setTextColor(colorLink);
			}
		}


		// Helpdesk listview
		DrawerAdapter adapter = new DrawerAdapter(context, "helpdesk", R.layout.listitem_helpdesk);
		// The order of this string array must match the position cases in the click listener
		// below.
		String[] helpdeskItems = getResources().getStringArray(R.array.helpdesk);
		adapter.addItemsWithIcons(helpdeskItems, false);

		if (!debugEnabled)
		{
			// Remove debug items
			adapter.removeItem(2);
			// Once the entry at index 2 is removed, the next one moves into index 2. The second
			// call therefore drops what was position 3, so the chair log and export entries
			// handled in the switch below both go.
			adapter.removeItem(2);
		}

		ListView helpdeskItemList = (ListView)v.findViewById(R.id.lstHelpdeskItems);
		helpdeskItemList.setVisibility(View.VISIBLE);
		helpdeskItemList.setAdapter(adapter);
		helpdeskItemList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				MainActivity mainActivity = (MainActivity)getActivity();

				// Positions follow the adapter contents, so without debug mode only cases 0 and 1
				// can be reached.
				switch (position)
				{
					// How it works
					case 0:
						mainActivity.showHowItWorksFragment();
						break;

					// About
					case 1:
						mainActivity.showAboutFragment();
						break;

					// Chair log
					case 2:
						mainActivity.showRawLogFragment();
						break;

					// Export chair data
					case 3:
						Context context = getActivity().getApplicationContext();
						ChairDatabase db = ChairDatabase.getInstance(context);
						// The boolean returned by initialize picks the toast: true shows the saved
						// message, false shows the write-error message.
						boolean filesWritten = db.initialize(context);
						if (filesWritten)
							Toast.makeText(context, "De exportbestanden zijn opgeslagen onder Documenten > BMA", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(context, "Fout bij het schrijven van de exportbestanden", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});


		return v;
	}
}
