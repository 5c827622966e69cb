package com.cysario.smartactive.ui.badge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cysario.smartactive.helpers.BadgeHelper;

public class NotificationBadge {

	private static final int REQUEST_BUILD_NOTIFICATION = 909;

	public static void showNotification(Context context, NotificationCompat.Builder builder, Bundle extras) {

		Intent deleteIntent = new Intent(context, DeleteNotificationBroadcastReceiver.class);
		deleteIntent.putExtras((Bundle) extras.clone());

		// A fixed request code with FLAG_UPDATE_CURRENT means all notifications share one
		// PendingIntent, so each call replaces the extras carried by earlier ones.
		builder.setDeleteIntent(PendingIntent.getBroadcast(context, REQUEST_BUILD_NOTIFICATION, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void setBadgeCount(Context context, int count) {
		BadgeHelper.setBadgeCount(context, count);
	}


}
