package com.cysario.smartactive.ui.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.DeviceInfo;

import java.util.Calendar;

/**
 * Arms the push alarms as the settings say, and receives the flex alarm, which shows the
 * 'Flex' prompt.
 */
public class AlarmScheduler extends BroadcastReceiver {

	/**
	 * Hour of the day at which the flex prompt is shown.
	 */
	protected static final int FLEX_HOUR = 9;

	/**
	 * Arms the flex alarm when push is enabled and the user is a flex user, cancels it otherwise.
	 */
	public static void scheduleAll(Context context) {
		if (isFlexPromptWanted(context)) {
			scheduleFlexAlarm(context);
		} else {
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(getFlexIntent(context));
		}
	}

	/**
	 * Schedules the flex alarm for the next FLEX_HOUR o'clock. Request code 0 with
	 * FLAG_UPDATE_CURRENT yields the same PendingIntent, so a new schedule replaces the pending one.
	 */
	public static void scheduleFlexAlarm(Context context) {
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.set(Calendar.HOUR_OF_DAY, FLEX_HOUR);
		alarmTime.set(Calendar.MINUTE, 0);
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);
		if (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
			alarmTime.add(Calendar.DAY_OF_MONTH, 1);
		}

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), getFlexIntent(context));
	}

	protected static boolean isFlexPromptWanted(Context context) {
		AppSettings settings = AppSettings.getInstance(context);
		return settings.isPushEnabled() && settings.getUserMode() == DeviceInfo.ROLE_FLEX;
	}

	protected static PendingIntent getFlexIntent(Context context) {
		Intent in_alarm = new Intent(context, AlarmScheduler.class);
		return PendingIntent.getBroadcast(context, 0, in_alarm, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The flex alarm went off: shows the prompt to a flex user with push on, and arms the next
	 * day's alarm as the settings say.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (isFlexPromptWanted(context)) {
			FlexPrompt.show(context);
		}
		scheduleAll(context);
	}
}
