/*
 * Attaches a delete intent to a notification so that dismissing it broadcasts the group key to
 * DeleteNotificationBroadcastReceiver, and forwards badge counts to BadgeHelper.
 */
package com.cysario.smartactive.ui.badge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cysario.smartactive.helpers.BadgeHelper;

public class NotificationBadge {

	private static final int REQUEST_BUILD_NOTIFICATION = 909;

	public static void showNotification(Context context, NotificationCompat.Builder builder, Bundle extras, String group) {

		Intent deleteIntent = new Intent(context, DeleteNotificationBroadcastReceiver.class);
		// A clone of the alert's extras is put first and the group key is added afterwards, so the
		// bundle taken from the alert intent does not receive that key.
		deleteIntent.putExtras((Bundle) extras.clone());
		deleteIntent.putExtra(BadgeManager.notHistoryExtra, group);
		deleteIntent.setData(Uri.fromParts("badge", group, null));

		// The data makes one PendingIntent per key; FLAG_UPDATE_CURRENT gives it the latest extras
		// of that key.
		builder.setDeleteIntent(PendingIntent.getBroadcast(context, REQUEST_BUILD_NOTIFICATION, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void setBadgeCount(Context context, int count) {
		BadgeHelper.setBadgeCount(context, count);
	}


}
