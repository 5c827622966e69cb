package com.cysario.smartactive.ui.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cysario.smartactive.settings.AppSettings;

/**
 * Re-arms the alarms after the device has booted. Only enabled while push is enabled.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			AlarmScheduler.scheduleAll(context);
		}
	}

	/**
	 * Switches this receiver on or off, following the push setting.
	 */
	public static void enableBootReceiver(Context context) {
		int state = AppSettings.getInstance(context).isPushEnabled() ?
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
				state, PackageManager.DONT_KILL_APP);
	}
}
