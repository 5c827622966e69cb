/*
 * Events DeviceManager sends its registered listeners about the active chair and connection
 * changes.
 */
package com.cysario.smartactive.settings;

public interface DeviceManagerListener {
	public void onDeviceChanged(ChairController chair);
	public void onBatterySupported(boolean supported);
	public void onConnected(boolean connected, ChairController chair);
	public void onDisconnect();
}
