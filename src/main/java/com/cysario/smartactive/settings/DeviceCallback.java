package com.cysario.smartactive.settings;

import com.cysario.smartactive.chairdata.DailyStatistics;

import java.util.UUID;

public interface DeviceCallback {
	public void onRssi(int rssi, int signalStrength);
	public void onConnecting();
	public void onConnected();
	public void onDisconnected();
	public void onReady();
	
	public void onPaired();
	public void onStatus(int position);
	public void onAlarm(boolean on);
	public void onBattery(int percentage);
	public void onVersion(int version);
	
	public void onError(DailyStatistics errors);
	public void onHistory(LogPacket packet);
	public void onProgress(int current, int total);
	
	public void onValueChanged(UUID uuid, byte[] data);
	public void onValueRead(UUID uuid, byte[] data);
}
