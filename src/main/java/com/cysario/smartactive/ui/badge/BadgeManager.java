/*
 * Keeps the launcher badge count equal to the number of stored notification records.
 * handleNotification saves a record under its group key, while dismissNotification and the delete
 * broadcast remove records by that key. Each path ends by recounting the rows and pushing the
 * count through NotificationBadge, except clearBadge, which empties the table and sets the count
 * to zero.
 */
package com.cysario.smartactive.ui.badge;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cysario.smartactive.chairdata.NotificationRecord;

public class BadgeManager {

	/**
	 * Extra key under which the group key travels to the delete receiver.
	 */
	public static String notHistoryExtra = "NOT_HISTORY";


	public static void dismissNotification(Context context, String group) {
		NotificationRecord.deleteByHash(context, group);
		refreshBadge(context);
	}

	public static void handleNotification(Context context, NotificationCompat.Builder notBuilder, Intent alertIntent, String inGroup) {
		NotificationRecord record = new NotificationRecord();
		record.setIntent(alertIntent);
		record.setHash(inGroup);
		record.save(context);
		if (notBuilder != null) {
			NotificationBadge.showNotification(context, notBuilder, alertIntent.getExtras(), inGroup);
		}
		refreshBadge(context);
	}

	public static void refreshBadge(Context context) {
		NotificationRecord notificationRecord = new NotificationRecord();
		int notificationCount = notificationRecord.countRows(context, null);
		NotificationBadge.setBadgeCount(context, notificationCount);
	}

	public static void clearBadge(Context context) {
		try {
			NotificationRecord notificationRecord = new NotificationRecord();
			notificationRecord.clearTable(context);

			NotificationBadge.setBadgeCount(context, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
