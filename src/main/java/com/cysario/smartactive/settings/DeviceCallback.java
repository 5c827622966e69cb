/*
 * Callbacks a chair connection reports to its user. They carry login and connection results,
 * download events, setting values read from the device, daily statistics, parsed history packets,
 * signal strength, and raw characteristic data keyed by UUID.
 */
package com.cysario.smartactive.settings;

import com.cysario.smartactive.chairdata.DailyStatistics;

import java.util.UUID;

public interface DeviceCallback {
	public void onLevelChange(int change, int level);
	public void onLoginDone();
	public void onLoginFailed();
	public void onDisconnected();
	public void onDownloadStarted();
	
	public void onDownloadSkipped();
	public void onLongSeatTimeout(int longSeatTimeout);
	public void onConnectionChanged(boolean connected);
	public void onVibrateIntensity(int intensity);
	public void onLongSeatTime(int longSeatTime);
	
	public void onStatistics(DailyStatistics statistics);
	public void onHistory(LogPacket packet);
	public void onRssi(int rssi, int status);
	
	public void onValueChanged(UUID uuid, byte[] data);
	public void onValueRead(UUID uuid, byte[] data);
}
