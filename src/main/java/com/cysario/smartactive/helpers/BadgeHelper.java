/*
 * Looks up the app's launcher activity and sends the badge-count broadcast with that activity's
 * class name, the package name and the count. Nothing is sent when the package has no launch
 * intent or the intent names no component.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the number on the launcher icon through the launchers' badge broadcast.
 */
public class BadgeHelper {

	public static void setBadgeCount(Context context, int count) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name tells the launcher which icon to mark, so without a component the
		// broadcast would have nothing to address.
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
		context.sendBroadcast(intent);
	}
}
