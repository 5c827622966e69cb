/*
 * Decides once per day whether a start-of-day prompt is due and presents it. show asks checkState
 * for a state (-1 not due, 1 with earlier statistics, 2 without), hands the second seated day to
 * SecondDayNotifier, and otherwise opens a dialog when the main activity is live in the foreground
 * or posts a notification when it is not. The day the prompt was shown is stored in AppSettings as
 * today's start boundary. isDueForPrompt compares against that value, and
 * LevelChangePrompt.checkLevelChange relies on it having been written first. The popup and the
 * notification derive the same score, so their badge tags match.
 */
package com.cysario.smartactive.ui.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.badge.BadgeManager;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;
import com.cysario.smartactive.ui.push.secondday.SecondDayNotifier;

/**
 * Controller class, which manages the 'Beginning of day' prompt, shown either
 * as a notification ({@link #showNotification(int)}) or as a pop-up dialog ({@link #showPopup(int)}).
 */
public class BeginningOfDayPrompt {
	
	/**
	 * Used both as the PendingIntent request code and as the notification id, so a newer
	 * beginning-of-day notification replaces the previous one instead of stacking.
	 */
	private static final int REQUEST_CODE = 665;
	
	protected boolean forced = false;
	protected Context context;
	/**
	 * Only set through withActivity, and isSecondSeatedDay reads it, so it stays null if
	 * withActivity was never called.
	 */
	protected Activity activity;

	public BeginningOfDayPrompt(Context context) {
		this.context = context;
	}
	
	/**
	 * Injects the activity
	 * @param activity the activity to use
	 * @return The injected object itself, for instruction chaining
	 */
	public BeginningOfDayPrompt withActivity(Activity activity) {
		this.activity = activity;
		return this;
	}
	
	/**
	 * Attempts to show the beginning of day prompt, if due.
	 * @return <code>true</code> if the prompt was shown, <code>false</code> otherwise
	 */
	public boolean show() {
		int state = this.checkState();
		// When the prompt is not due, nothing is shown and the stored prompt day is left
		// untouched.
		if (state == -1) {
			return false;
		}
		
		// On the second seated day SecondDayNotifier takes the place of the prompt, yet the day is
		// still marked as prompted below.
		if (isSecondSeatedDay()) {
			SecondDayNotifier.showIfDue(activity);
		} else {
			// The dialog needs a live MainActivity, so it is used only when the app is in front
			// and the weak reference still resolves. Otherwise a notification is posted, which
			// itself depends on push being enabled.
			if (BMAApplication.isAppInForeground && BMAApplication.mainActivityRef != null &&BMAApplication.mainActivityRef.get() != null) {
	            this.showPopup(state);
			} else {
				this.showNotification(state);
			}
		}
		// Reached on every path past the state check, even when push is off and nothing appeared.
		// show therefore returns true, and the prompt is not due again until the next day's
		// boundary.
		this.markPromptShown();
		
		// Must follow markPromptShown, because checkLevelChange only acts when the stored prompt
		// day equals today's start boundary.
		LevelChangePrompt.checkLevelChange(this.context);

		return true;
	}
	
	public boolean isSecondSeatedDay() {
		DailyStatistics ds = new DailyStatistics();
		// The count is taken from the injected activity, so withActivity has to be called before
		// show for this branch.
		return ds.countSeatedDays(activity) == 2;
	}
	
	/**
	 * Shows the notification, if push notifications are enabled
	 */
	public void showNotification(int state) {
		if (AppSettings.getInstance(context).isPushEnabled()) {
			DailyStatistics stat = null;
			if (state == 1) {
				stat = DailyStatistics.getLatestBefore(this.context, DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
			}
			// Example: state 1 with a previous score of 72 gives 72, state 1 with no statistics
			// gives 0, and state 2 gives 100. The same value feeds the text and the badge tag.
			int score = state == 1 ? (stat == null ? 0 : stat.getScore()) : 100;
			
			Resources res = this.context.getResources();
			
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("beginningofday", state);
			intent.putExtra("INTENT_START_FRAGMENT", 1);
			intent.putExtra("TUT", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					   	 	Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Display Notification at the top title bar
		    PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		    mBuilder.setSmallIcon(R.drawable.notification_icon);
	        mBuilder.setContentTitle(res.getString(R.string.app_name));
	        // With history the text is the intro followed by the score, e.g. " 72%". Without
	        // history the plain intro is used.
	        mBuilder.setContentText(state != 1 ?
	        		res.getString(R.string.beginning_of_day_intro_without_history) :
	        		res.getString(R.string.beginning_of_day_intro_with_history) + " " + score + "%");
	        mBuilder.setContentIntent(pendingIntent);
	        
	        // The tag, e.g. BEGIN72, must match the one showPopup dismisses, which is why both
	        // derive the score the same way.
	        BadgeManager.handleNotification(context, mBuilder, intent, "BEGIN" + score);
	                    
	        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	        if (nm != null) {
	        	nm.notify(REQUEST_CODE, mBuilder.build());
	        }
		}
	}
	
	public static void startBeginningOfDayNotification(Context c) {
		// Always passes state 1 and skips checkState and markPromptShown. With no earlier
		// statistics the text shows 0%.
		new BeginningOfDayPrompt(c).showNotification(1);
	}
	
	/**
	 * Checks if the beginning of day prompt is due
	 * @return -1 if not due, 2 if there are no statistics before today, 1 otherwise
	 */
	protected int checkState(){
		int state = 1;
		// forced bypasses the day check. When the prompt is due, whether statistics exist before
		// today's start decides between 1 and 2.
		if (!this.forced && !this.isDueForPrompt()) {
			state = -1;
		} else {
			DailyStatistics stat = DailyStatistics.getLatestBefore(this.context, DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
			if (stat == null) {
				state = 2;
			}
		}
		return state;
	}
	/**
	 * Shows the pop-up dialog
	 */
	public void showPopup(int state) {
		try {
			// Resources and inflation use the application context, while the dialog is attached to
			// the main activity itself when it is reachable, because a dialog needs an activity
			// window. Both fall back to the stored context.
			Context appContext = BMAApplication.mainActivityRef != null && BMAApplication.mainActivityRef.get() != null ?
					                    BMAApplication.mainActivityRef.get().getApplicationContext() : this.context;
			Context popupCon = BMAApplication.mainActivityRef != null && BMAApplication.mainActivityRef.get() != null ?
		                        BMAApplication.mainActivityRef.get() : this.context;
			Resources res = appContext.getResources();
			final Dialog dialog = new Dialog(popupCon, R.style.Theme_BorderlessDialog);
			
			final View view = View.inflate(appContext, R.layout.popup_beginning_of_day, null);
			
		    DailyStatistics stat = null;
			if (state == 1) {
				stat = DailyStatistics.getLatestBefore(appContext, DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
			}
			
			// Computed as in showNotification so the BEGIN tag dismissed below matches the posted
			// one.
			final int score = state == 1 ? (stat == null ? 0 : stat.getScore()) : 100;
			final Resources resources = res;
			
			TextView txtHasHistory = (TextView)view.findViewById(R.id.txtHasHistory);
			txtHasHistory.setText(state != 1 ? 
					res.getString(R.string.beginning_of_day_intro_without_history) :
					res.getString(R.string.beginning_of_day_intro_with_history));
			
			FontManager.getInstance().applyFonts(appContext, (LinearLayout)view.findViewById(R.id.llBeginningOfDay));
			
			// The pie chart receives its background and score only once the dialog is shown. A
			// missing chart view is skipped.
			dialog.setOnShowListener(new Dialog.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					AnimatedPieChart pchScore = (AnimatedPieChart)view.findViewById(R.id.pieDailyScore);
					if (pchScore != null) {
						pchScore.setPieBackground(resources.getColor(R.color.BMARealWhite));
						pchScore.setProgress(score);
					}
				}
			});
			
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			};
			
			dialog.setCancelable(true);

			view.findViewById(R.id.llBeginningOfDay).setOnClickListener(listener);
	
			dialog.setContentView(view);
			dialog.show();
			// Clears the badge of the matching notification, e.g. BEGIN100 for state 2.
			BadgeManager.dismissNotification(this.context, "BEGIN"+score);
		} catch (InflateException e) {
			// Only inflation failures are caught and logged. The popup is then skipped, although
			// show still marks the day.
			Log.d("BMA", "Unable to inflate popup: " + (e.getCause() != null ? e.getCause() : e).getMessage());
		}
	}
	
	/**
	 * Whether the prompt is due
	 * @return <code>true</code> if the prompt is due, <code>false</code> otherwise
	 */
	protected boolean isDueForPrompt() {
		// Example: a stored value equal to yesterday's start boundary is smaller than today's, so
		// the prompt is due. After markPromptShown stores today's boundary the values are equal,
		// and the prompt is not due.
		return AppSettings.getInstance(this.context).getPushDaysSent() < DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START);
	}
	
	/**
	 * Marks that the prompt has been shown for the current day
	 */
	protected void markPromptShown() {
		AppSettings settings = AppSettings.getInstance(this.context);
		// Stores the start boundary rather than the current time, so the equality test in
		// LevelChangePrompt.checkLevelChange holds for the rest of the day.
		settings.setPushDaysSent(DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
		settings.save();
	}
	
}
