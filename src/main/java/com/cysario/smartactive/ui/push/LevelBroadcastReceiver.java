package com.cysario.smartactive.ui.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the level alarm set by LevelChangePrompt.scheduleLevelBroadcast and shows the pending
 * level change.
 */
public class LevelBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LevelChangePrompt.showPendingLevelChange(context);
	}
}
