package com.cysario.smartactive.ui.badge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysario.smartactive.chairdata.NotificationRecord;

import java.util.List;

public class DeleteNotificationBroadcastReceiver extends BroadcastReceiver {
	public DeleteNotificationBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		List<NotificationRecord> existing = NotificationRecord.getAll(context);
		boolean needsRefresh = false;

		// With any stored records, the records of the dismissed notification's key are deleted. The
		// badge refreshes even if deleting throws; an empty table skips both.
		if (existing.size() > 0) {
			try {
				NotificationRecord.deleteByHash(context, intent.getStringExtra(BadgeManager.notHistoryExtra));

				needsRefresh = true;
			} catch (Exception e) {
				e.printStackTrace();
				needsRefresh = true;
			}
		}

		if (needsRefresh) {
			BadgeManager.refreshBadge(context);
		}
	}
}
