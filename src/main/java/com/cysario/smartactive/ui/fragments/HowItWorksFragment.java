/*
 * Shows an explanation screen filled with sample data rather than chair readings: random progress
 * on the score and level pie charts, a day chart built from four fixed sessions, a stars control
 * with level 2 selected, and one row per non-null level record with its break interval, seat time
 * and name. A tile starts VideoPlayerActivity with a language-specific promo video. onCreateView
 * keeps the scroll view and the level details layout in fields. A caller that runs requestScroll
 * before the fragment resumes makes onResume scroll smoothly to those level details after a short
 * delay.
 */
package com.cysario.smartactive.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.VideoPlayerActivity;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;
import com.cysario.smartactive.ui.controls.DayChart;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.listeners.BackHandler;

import java.util.Random;

public class HowItWorksFragment extends Fragment implements BackHandler
{
	/**
	 * Kept from onCreateView so that onResume can scroll to the level details later.
	 */
	protected ScrollView scrollView;
	protected LinearLayout levelDetailsLayout;
	/**
	 * Set only by requestScroll and never cleared in this class, so once requested, every later
	 * resume of this instance scrolls again.
	 */
	protected boolean scrollOnResume = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_helpdesk_howitworks, container, false);
		FontManager fm = FontManager.getInstance();
		final Context context = getActivity().getApplicationContext();
		Resources res = context.getResources();
		Random random = new Random();

		this.scrollView = (ScrollView)v.findViewById(R.id.svHowItWorks);
		this.levelDetailsLayout = (LinearLayout)v.findViewById(R.id.llLevelInfoDetails);

		TextView txtWhoItWorksIntroMsg = (TextView)v.findViewById(R.id.txtWhoItWorksIntroMsg);
		txtWhoItWorksIntroMsg.setTypeface(fm.getRegularFont(context));
		TextView txtWhoItWorksIntroTitle = (TextView)v.findViewById(R.id.txtWhoItWorksIntroTitle);
		txtWhoItWorksIntroTitle.setTypeface(fm.getRegularFont(context));
		TextView txtWhoItWorksIntroMsgPre = (TextView)v.findViewById(R.id.txtWhoItWorksIntroMsgPre);
		txtWhoItWorksIntroMsgPre.setTypeface(fm.getRegularFont(context));
		TextView txtWhoItWorksIntroTitleBackground = (TextView)v.findViewById(R.id.txtWhoItWorksIntroTitleBackground);
		txtWhoItWorksIntroTitleBackground.setTypeface(fm.getRegularFont(context));

		// Set score
		AnimatedPieChart pieSit = (AnimatedPieChart)v.findViewById(R.id.pcWhoItWorksScore);
		pieSit.setPieBackground(res.getColor(android.R.color.white));
		// The sample score is a random value from 0 to 99, drawn again each time the view is
		// created.
		pieSit.setProgress(random.nextInt(100));

		TextView txtWhoItWorksScoreMsg = (TextView)v.findViewById(R.id.txtWhoItWorksScoreMsg);
		txtWhoItWorksScoreMsg.setTypeface(fm.getRegularFont(context));
		TextView txtWhoItWorksScoreTitle = (TextView)v.findViewById(R.id.txtWhoItWorksScoreTitle);
		txtWhoItWorksScoreTitle.setTypeface(fm.getRegularFont(context));

		// Populate chart
		DayChart chart = (DayChart)v.findViewById(R.id.dcWhoItWorksGraph);
		// The chart shows the four fixed sessions built in populateChart, not stored chair data.
		populateChart(chart);
		TextView txtWhoItWorksGraphMsg = (TextView)v.findViewById(R.id.txtWhoItWorksGraphMsg);
		txtWhoItWorksGraphMsg.setTypeface(fm.getRegularFont(context));
		TextView txtWhoItWorksGraphTitle = (TextView)v.findViewById(R.id.txtWhoItWorksGraphTitle);
		txtWhoItWorksGraphTitle.setTypeface(fm.getRegularFont(context));

		TextView txtWhoItWorksGraphAstriks = (TextView)v.findViewById(R.id.txtHowitWorksAstriks);
		txtWhoItWorksGraphAstriks.setTypeface(fm.getLightFont(context));

		// Level information
		AnimatedPieChart pieLevel = (AnimatedPieChart)v.findViewById(R.id.pcWhoItWorksLevel);
		pieLevel.setPieBackground(res.getColor(android.R.color.white));
		pieLevel.setProgress(random.nextInt(100));
		Stars stars = (Stars)v.findViewById(R.id.stWhoItWorksLevels);
		// The sample stars show level 2 selected and zoomed.
		stars.setSelected(2);
		stars.setZoomSelected(true);

		TextView txtWhoItWorksLevelMsg = (TextView)v.findViewById(R.id.txtWhoItWorksLevelMsg);
		txtWhoItWorksLevelMsg.setTypeface(fm.getRegularFont(context));
		TextView txtWhoItWorksLevelTitle = (TextView)v.findViewById(R.id.txtWhoItWorksLevelTitle);
		txtWhoItWorksLevelTitle.setTypeface(fm.getRegularFont(context));

		LinearLayout llLevelInfoDetails = (LinearLayout)v.findViewById(R.id.llLevelInfoDetails);
		// This is the same view kept in levelDetailsLayout, and level rows are added only when the
		// layout contains it.
		if (llLevelInfoDetails != null)
			populateLevels(llLevelInfoDetails, inflater);

		v.findViewById(R.id.llHowItWorksVid).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playVideo();
			}
		});

		return v;
	}


	protected void playVideo()
	{
		// A language of "de" opens "promo_de". A null or empty setting uses "promo_nl".
		String lang = AppSettings.getInstance(getActivity()).getLanguage();
		// Fall back to the Dutch video when no language is set
		if (lang == null || lang.isEmpty())
			lang = "nl";

		// Start activity with video
		Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
		intent.putExtra("url", "promo_" + lang);
		// The "url" extra carries the built video name, and "local" is passed as 1 for
		// VideoPlayerActivity to read.
		intent.putExtra("local", 1);
		startActivity(intent);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// Scrolling needs both views from onCreateView and an earlier requestScroll call. Without
		// the request, resuming does nothing extra.
		if (this.scrollView != null && this.levelDetailsLayout != null && this.scrollOnResume)
		{
			// getTop is read when the runnable runs, 500 ms after resume, not during onResume
			// itself. The value is the top offset of the details layout within its parent.
			scrollView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.smoothScrollTo(0, levelDetailsLayout.getTop());
				}
			}, 500);
		}
	}


	/**
	 * Call this before the fragment resumes for the scroll to happen on that resume. If the
	 * fragment is already resumed, the scroll waits until the next onResume.
	 */
	public void requestScroll()
	{
		this.scrollOnResume = true;
	}


	/**
	 * Styles textviews in the given relativelayout
	 * @param level  Selected star in this layout
	 * @param layout The RelativeLayout with children that need styling
	 */
	protected void styleChildren(int level, RelativeLayout layout)
	{
		Context context = getActivity().getApplicationContext();
		FontManager fm = FontManager.getInstance();

		// Get children
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			// Only direct children of the row are visited, so views nested deeper keep their fonts
			// and star selection.
			if (child instanceof TextView)  // Style textviews
			{
				Typeface typeface = ((TextView)child).getTypeface();
				// A TextView whose layout typeface style is exactly BOLD gets the semibold font.
				// Bold italic and every other style get the regular font.
				if (typeface != null && typeface.getStyle() == Typeface.BOLD)
					((TextView)child).setTypeface(fm.getSemiboldFont(context));
				else
					((TextView)child).setTypeface(fm.getRegularFont(context));
			}
			else if (child instanceof Stars)  // Select star
			{
				((Stars)child).setSelected(level);
			}
		}
	}


	/**
	 * Populates the LinearLayout with level information
	 * @param llDetails LinearLayout that holds all level information rows
	 * @param inflater LayoutInflater to inflate child views
	 */
	protected void populateLevels(LinearLayout llDetails, LayoutInflater inflater)
	{
		Context context = getActivity().getApplicationContext();
		Resources res = context.getResources();
		// Rows are built in array order, and the index i also sets the star count and the name
		// changes below.
		LevelRecord[] levelRecords = LevelRecord.getAllLevels(context);

		// Determine active language
		AppSettings settings = AppSettings.getInstance(context);
		String language = settings.getValidLanguage();

		// Populate level information
		String minuteString = res.getString(R.string.level_detail_min);
		for (int i = 0; i < levelRecords.length; i++)
		{
			// Null entries are skipped but still advance i, so later rows keep their star number
			// and name rules.
			if (levelRecords[i] == null)
				continue;

			// Inflating with a null parent means the layout_ attributes on the row root are not
			// resolved against llDetails. The addView call below gives the row default layout
			// params.
			RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.fragment_helpdesk_howitworks_levelrow, null, false);

			StringBuilder breakInterval = new StringBuilder();
			// Different bounds show as a range, so 5 and 10 give "5/10" plus the minute label.
			// Equal bounds get a leading zero, so 5 and 5 give "05".
			if (levelRecords[i].getBreakMin() != levelRecords[i].getBreakMax())
			{
				breakInterval.append(levelRecords[i].getBreakMin());
				breakInterval.append("/");
				breakInterval.append(levelRecords[i].getBreakMax());
			}
			else
			{
				breakInterval.append("0");
				breakInterval.append(levelRecords[i].getBreakMin());
			}
			breakInterval.append(" ").append(minuteString);
			((TextView)row.findViewById(R.id.txtLevelRowDetailsBreak)).setText(breakInterval.toString());

			((TextView)row.findViewById(R.id.txtLevelRowDetailsDuration)).setText(levelRecords[i].getSeatTime() + " " + minuteString);

			String levelName = levelRecords[i].getDisplayName();
			// Only the first row, and only when the valid language is "en", shows "Rooky" in place
			// of its display name.
			if (i == 0 && language != null && language.equals("en"))
				levelName = "Rooky";
			// The fifth row (index 4) gets an asterisk appended to its name.
			if (i == 4)
				levelName = levelName.concat("*");
			((TextView)row.findViewById(R.id.txtLevelRowDetailsName)).setText(levelName);

			// Star levels count from 1, so row index i selects level i+1.
			styleChildren(i+1, row);

			llDetails.addView(row);
		}
	}


	protected void populateChart(DayChart chart)
	{
		ChairSitSessions sessions = new ChairSitSessions();
		// The sessions come from a new ChairSitSessions object, so no stored chair data reaches
		// this chart.
		ChairSitSessions.SitSessionList sitSessions = sessions.newSessionList();

		// Morning
		sitSessions.add(
				sessions.newSession(
						DateUtils.parseTimestamp("01/01/2015  08:00"),
						DateUtils.parseTimestamp("01/01/2015  09:00"),
						60));
		// The sessions leave a 15-minute gap here, none before lunch and 30 minutes after it. Each
		// session passes 60 as its third value.
		sitSessions.add(
				sessions.newSession(
						DateUtils.parseTimestamp("01/01/2015  09:15"),
						DateUtils.parseTimestamp("01/01/2015  11:45"),
						60));

		// Lunch
		sitSessions.add(
				sessions.newSession(
						DateUtils.parseTimestamp("01/01/2015  12:00"),
						DateUtils.parseTimestamp("01/01/2015  13:00"),
						60));

		// Afternoon
		sitSessions.add(
				sessions.newSession(
						DateUtils.parseTimestamp("01/01/2015  13:30"),
						DateUtils.parseTimestamp("01/01/2015  17:00"),
						60));

		chart.setData(sitSessions);
	}


	@Override
	public boolean onBack()
	{
		((MainActivity)getActivity()).showHelpdeskFragment();
		// Back always goes to the helpdesk screen.
		return true;
	}
}
