/*
 * Announces a pending level change, up or down, kept in AppSettings as a levelNotified flag plus a
 * levelChange value in which 1 means up. checkLevelChange runs right after the beginning-of-day
 * prompt marks today; it sets planShown and schedules a LevelBroadcastReceiver alarm 15 minutes
 * ahead. showPendingLevelChange chooses between the foreground dialog and a notification. Only the
 * dialog clears levelNotified, then cancels the notification and its LEVEL badge. The dialog's
 * Discover More button hands over to NextLevelPopup.
 */
package com.cysario.smartactive.ui.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.badge.BadgeManager;
import com.cysario.smartactive.ui.chair.NextLevelPopup;
import com.cysario.smartactive.ui.controls.Stars;

public class LevelChangePrompt {

	/**
	 * Request code and notification id. showLevelPopup cancels by this id, removing any posted
	 * level notification.
	 */
	protected static final int REQUEST_CODE = 544;
	
	public static boolean showPendingLevelChange(Context c) {
		
		Log.d("CMD", "SHOW CALLED = "+AppSettings.getInstance(c).isLevelNotified());
		// Returns true whenever levelNotified is set, even when push is off and nothing was
		// displayed. The flag stays set unless the popup path runs.
		if (AppSettings.getInstance(c).isLevelNotified()) {
			LevelChangePrompt lcp = new LevelChangePrompt();
			// The popup requires a live MainActivity in the foreground, the same check the other
			// prompts use.
			if (BMAApplication.isAppInForeground && BMAApplication.mainActivityRef != null && BMAApplication.mainActivityRef.get() != null
					&& (BMAApplication.mainActivityRef.get() instanceof MainActivity)) {
				lcp.showLevelPopup(BMAApplication.mainActivityRef.get());
			} else if (AppSettings.getInstance(c).isPushEnabled()) { 
				lcp.showLevelNotification(c);
			}
			return true;
		}

		return false;
	}
	
	public static void checkLevelChange(Context c) {
		AppSettings as = AppSettings.getInstance(c);
		// Three conditions: a change is pending, the plan has not yet been scheduled, and the
		// stored prompt day equals today's start boundary, which
		// BeginningOfDayPrompt.markPromptShown writes just before calling this.
		if (as.isLevelNotified() && !as.isPlanShown() && as.getPushDaysSent() == DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START)) { // Beginning of day prompt was already shown today
			// Setting planShown before scheduling keeps later calls from scheduling again while
			// the flag stays set.
			as.setPlanShown(true);
			as.saveSettings(true);
			scheduleLevelBroadcast(c, 15);
		}
	}
	
	public static void scheduleLevelBroadcast(Context c, int minutes) {
		Intent in_alarm = new Intent(c, LevelBroadcastReceiver.class);
		in_alarm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The fixed request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
		// time, so a new alarm replaces a pending one rather than adding a second.
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, in_alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// The delay counts in elapsed realtime and wakes the device. For 15 minutes the offset is
		// 1000*60*15 = 900000 ms. The product is int arithmetic, so minutes must stay below 35792
		// to avoid overflow.
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000*60*minutes), pi);
	}

	
	public void showLevelNotification(Context c) {
		Resources res = c.getResources();
		
		// The change value goes into the leveling extra and into the badge tag, e.g. LEVEL1 for a
		// level-up.
		int level = getLevel(c);
		Intent intent = new Intent(c, MainActivity.class);
		intent.putExtra("INTENT_START_FRAGMENT", 1);
		intent.putExtra("TUT", false);
		intent.putExtra("leveling", level);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				   	 	Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // Display Notification at the top title bar
	    PendingIntent pendingIntent = PendingIntent.getActivity(c, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);
	    BadgeManager.handleNotification(c, mBuilder, intent, "LEVEL"+level);
	    mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setContentTitle(res.getString(R.string.app_name));
        // Any value other than 1 selects the level-down message.
        mBuilder.setContentText(c.getResources().getString(getLevel(c) == 1 ? R.string.level_up_msg : R.string.level_down_msg));
        mBuilder.setContentIntent(pendingIntent);
	                
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
        	nm.notify(REQUEST_CODE, mBuilder.build());
        }
	}
	
	public void showLevelPopup(final Activity a) {
		int levelChange = getLevel(a);
		// Same rule as the notification: only 1 counts as up, and the result chooses both the
		// layout and its view ids.
		boolean level_up = levelChange == 1;
		
		FontManager fontManager = FontManager.getInstance();
		
		AppSettings as = AppSettings.getInstance(a.getApplicationContext());
		// Clearing levelNotified here is what stops showPendingLevelChange from firing again. The
		// notification path leaves the flag set.
		as.setLevelNotified(false);
		as.save();
		
		final Dialog dialog = new Dialog(a, R.style.Theme_LevelDialog);

		// The two layouts use distinct view ids, so every lookup below follows the same branch.
		final View popupView = View.inflate(a, level_up? R.layout.popup_level_up :R.layout.popup_level_down, null);
		
		final LevelRecord levelRecord = LevelRecord.getCurrentLevel(a);
		
		final LinearLayout llPopup;
		final Stars strsLevel;
		final TextView txtLevelIndicator;
		final Button btnDiscoverMore;

		if (level_up) {
			llPopup = (LinearLayout)popupView.findViewById(R.id.llLevelUp);
			strsLevel = (Stars) popupView.findViewById(R.id.strsLevelUp);
			txtLevelIndicator = (TextView) popupView.findViewById(R.id.txtLevelIndicatorUp);
	        btnDiscoverMore = (Button) popupView.findViewById(R.id.btnDiscoverMoreUp);
	        ((TextView) popupView.findViewById(R.id.txtLevelTitleUp)).setTypeface(fontManager.getSemiboldFont(a));
	        ((TextView) popupView.findViewById(R.id.txtLevelMsgUp)).setTypeface(fontManager.getRegularFont(a));
		} else {
			llPopup = (LinearLayout)popupView.findViewById(R.id.llLevelDown);
			strsLevel = (Stars) popupView.findViewById(R.id.strsLevelDown);
			txtLevelIndicator = (TextView) popupView.findViewById(R.id.txtLevelIndicatorDown);
	        btnDiscoverMore = (Button) popupView.findViewById(R.id.btnDiscoverMoreDown);
	        ((TextView) popupView.findViewById(R.id.txtLevelTitleDown)).setTypeface(fontManager.getSemiboldFont(a));
	        ((TextView) popupView.findViewById(R.id.txtLevelMsgDown)).setTypeface(fontManager.getRegularFont(a));
		}
		
		btnDiscoverMore.setTypeface(fontManager.getRegularFont(a));
		txtLevelIndicator.setTypeface(fontManager.getRegularFont(a));

		strsLevel.setZoomSelected(true);
		// The stars highlight the current level from LevelRecord, whichever way the level changed.
		strsLevel.setSelected(levelRecord.getLevel());

		// level_change is a format string whose placeholder receives the level's display name, and
		// the result is parsed as HTML.
		txtLevelIndicator.setText(Html.fromHtml(String.format(a.getString(R.string.level_change), levelRecord.getDisplayName())));

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
			    dialog.dismiss();
                // Re-reads the current level at click time instead of reusing the levelRecord
                // captured when the dialog opened.
                NextLevelPopup.showNextLevelDialog(a, LevelRecord.getCurrentLevel(a));  
			}
		};
		
		btnDiscoverMore.setOnClickListener(listener);
		
		View.OnClickListener listener1 = new View.OnClickListener() {
			public void onClick(View v) {
			    dialog.dismiss();
			}
		};
		
		llPopup.setOnClickListener(listener1);

		dialog.setContentView(popupView);
		dialog.show();	    
		
		NotificationManager notificationManager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// Removes a notification posted earlier by showLevelNotification, since the dialog has
			// now been shown.
			notificationManager.cancel(REQUEST_CODE);
		}
		// The tag equals the one showLevelNotification used as long as levelChange did not change
		// between the two calls.
		BadgeManager.dismissNotification(a, "LEVEL"+levelChange);
	}
	
	protected int getLevel(Context c) {			
		return AppSettings.getInstance(c).getLevelChange();
	}
	
}
