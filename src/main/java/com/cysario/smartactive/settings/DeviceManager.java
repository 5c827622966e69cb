/*
 * Holds the single active ChairController and reconnects to a saved chair. scanFor checks
 * Bluetooth LE support, the adapter, that no chair is active and that a saved record with a MAC
 * exists. It then stores that record and starts an LE scan. scanCallback accepts only an
 * advertisement whose address and parsed device id match the record, and posts it to handler. The
 * handler stops the scan and calls connectTo, which saves the chair, notifies listeners and opens
 * GATT. setActiveDevice separately swaps the active controller and informs listeners.
 */
package com.cysario.smartactive.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cysario.smartactive.chairdata.ChairRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {
	private static DeviceManager instance = new DeviceManager();
	
	protected ChairController connectedDevice;
	protected BluetoothAdapter adapter;
	protected Context context;
	protected boolean connecting = false;
	private Handler handler;
	
	protected ChairRecord pendingSaved;
	
	/**
	 * Copy-on-write lets listeners register or unregister while a notify loop is iterating.
	 */
	List<DeviceManagerListener> listeners = new CopyOnWriteArrayList<DeviceManagerListener>();

	private DeviceManager() { }
	
	public static DeviceManager getInstance() {
		return instance;
	}
	
	public void setBatterySupported(boolean supported) {
		for(DeviceManagerListener listener : listeners) {
			listener.onBatterySupported(supported);
		}
	}
	
	public boolean isConnectedTo(ChairController c) {
		if(connectedDevice == null) return false;
		return connectedDevice.equals(c);
	}
	
	public void addListener(DeviceManagerListener listener) {
		// Duplicates by equals are ignored, so each listener is notified once per event.
		if(listeners.indexOf(listener) == -1)
			listeners.add(listener);
	}
	
	public void removeListener(DeviceManagerListener listener) {
		listeners.remove(listener);
	}
	
	public void setActiveDevice(ChairController device) {
		// Setting the same controller again does nothing and sends no listener callbacks.
		if( connectedDevice != null && connectedDevice.equals(device) ) {
			
		}
		else {	
			// reset the active device
			if( connectedDevice != null ) {
				// The old controller is reset before it is dropped.
				connectedDevice.resetState();
				connectedDevice = null;
			}
			
			connectedDevice = device;
			// Passing null clears the active device without notifying anyone.
			if(connectedDevice == null) return;
			
			for(DeviceManagerListener listener : listeners) {
				listener.onDeviceChanged(device);
				
				// Each listener gets onDeviceChanged followed at once by the device's battery
				// support.
				boolean supported = device.supportsBatteryLevel();
				listener.onBatterySupported(supported);
			}
		}	
	}
	
	public ChairController findDevice(Context context) {
		if( connectedDevice == null ) return null;
		return connectedDevice.attachContext(context);
	}
	
	public ChairController getActiveDevice() {
		return connectedDevice;
	}
	
	/**
	 * Runs the same checks as scanFor except the user-disconnect flag, and starts nothing; the
	 * local pendingSaved shadows the field and is not stored.
	 */
	public boolean hasSavedDevice(Context context) {
		AppSettings settings = AppSettings.getInstance(context);
		// A user mode of 0 returns false before any Bluetooth checks.
		if( settings.getUserMode() == 0 ) return false;
		
		PackageManager packageManager = context.getPackageManager();
		if(!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		
		BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = manager.getAdapter();
		if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
			return false;
		
		// do we already have a chair connected? 
		ChairController device = findDevice(context);
		if(device != null) return false;
		
		ChairRecord pendingSaved = ChairRecord.findActiveChair(context);
		if( pendingSaved == null || pendingSaved.getMac().isEmpty()) {
			return false;
		}
		
		return true;
	}
	
	public boolean startScan(Context context) {
		return scanFor(context, false);
	}
	
	public boolean scanFor(Context context, boolean latest) {
		PackageManager packageManager = context.getPackageManager();
		if(!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		if(manager == null) return false;
		final BluetoothAdapter bluetoothAdapter = manager.getAdapter();
		
		if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
			return false;
			
		// do we already have a chair connected? 
		ChairController device = findDevice(context);
		if(device != null) return false;		
		
		// latest picks the most recent saved chair instead of the active one.
		ChairRecord pendingSaved = latest ? ChairRecord.findLatestChair(context) : ChairRecord.findActiveChair(context);
		if( pendingSaved == null || pendingSaved.getMac().isEmpty()) {
			return false;
		}
		
		// A chair the user disconnected is not scanned for; listeners get onDisconnect instead.
		if(pendingSaved.isUserDisconnect()) {
			Log.d("RECONNECT", "User did disconnect, STOPPING" );
			for(DeviceManagerListener listener : listeners) {
				listener.onDisconnect();
			}
			
			return false;
		}
		
		this.pendingSaved = pendingSaved;
		
		connecting = true;
		this.context = context;
		
		// Created only once, so every later scan reuses the adapter captured on the first call.
		if(handler == null) {
			handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// The scan is stopped on the matching result before connecting.
					bluetoothAdapter.stopLeScan(scanCallback);	
					
					
					if( msg.obj instanceof ScanResult ) {
						connectTo( ((ScanResult)msg.obj).device, ((ScanResult)msg.obj).info);
					}
					return true;
				}
			});
		}
				
		// Stops the scan after 15000 ms if nothing matched; one such timer is posted per call.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bluetoothAdapter.stopLeScan(scanCallback);	
			}
		}, 15000);
		
		bluetoothAdapter.startLeScan(scanCallback);			
		return true;
	}
	
	/**
	 * Needs the context stored by scanFor and clears it, so a second queued match returns null
	 * without connecting.
	 */
	protected ChairController connectTo(BluetoothDevice device, DeviceInfo info) {
		if( this.context == null ) return null;
		if( adapter != null ) {
			adapter.stopLeScan(this.scanCallback);	
		}
		
		Log.d("AUTOCONNECT", "Connecting naar " + device);
		final ChairController chair = new ChairController(context, device);	
		
        // Saves the chair's name, the advertised role and id, and its address, so the scan can
        // find it later.
        ChairRecord.saveChair(context, device.getName(), info.getRole(), true, info.deviceId, device.getAddress());
        
        adapter = null;
        this.context = null;
        
        for(DeviceManagerListener listener : listeners) {
        	listener.onConnected(true, chair);
        }
        
        // The Handler binds to the calling thread's looper, so openGatt runs after the listeners
        // have been told.
        Handler handler = new Handler();
        handler.post(new Runnable() {
				@Override
				public void run() {
					chair.setMaxAttempts(0);
			    	chair.setUseDirectWrite(true);
			    	chair.openGatt();					
				}
			});
     
        return chair;
	}

	private class ScanResult {
		BluetoothDevice device;
		DeviceInfo info;
	}
	
	private	BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            // MAC addresses are compared case-insensitively.
            if(pendingSaved != null && pendingSaved.getMac().equalsIgnoreCase(device.getAddress())) {
            	DeviceInfo info = DeviceInfo.parse(scanRecord);
            	// The advertised id must equal the saved user id; an advertisement without an id
            	// parses as 0.
            	if( info != null && pendingSaved.getUserId() == info.deviceId ) {
            		
            		Message message = new Message();
            		ScanResult scanResult = new ScanResult();
            		scanResult.device = device;
            		scanResult.info = info;
            		
            		message.obj = scanResult;
            		// Handed to the handler's looper so that stopping the scan and connecting
            		// leave the scan callback.
            		handler.sendMessage(message);
            	}
            }
        }
    };	
}
