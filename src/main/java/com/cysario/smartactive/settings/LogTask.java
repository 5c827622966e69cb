/*
 * Parses one history payload into a LogPacket on its worker thread. It hands the packet to
 * whichever controller is active when it runs, first as message 1012 and then to compileData.
 */
package com.cysario.smartactive.settings;

import java.util.Date;

public class LogTask implements Runnable {
	private byte [] data;
	private ChairController listener;
	int seconds;
	
	public void setListener(ChairController listener) {
		this.listener = listener;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void setSeconds(int initialSeconds) {
		seconds = initialSeconds;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("Logging Thread");
		
		if( data != null ) {
			LogPacket packet = LogPacket.parse(data, new Date(), seconds);
			
			// The listener from setListener is replaced by the active device here; nothing is sent
			// if none is active.
			listener = DeviceManager.getInstance().getActiveDevice();
			if( listener != null && packet != null )
			{
				listener.sendMessage(1012, packet);
				listener.compileData(packet.getRecords(), true);
			}
		}
	}
}
