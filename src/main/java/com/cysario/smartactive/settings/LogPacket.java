/*
 * Decodes one sitting-history packet into timestamped PendingLog records. The 5-byte header holds
 * a command byte and two big-endian shorts, the total count and the message count. Then comes a
 * bitmap with one bit per minute. Timestamps run forward from the given date minus countMsg
 * minutes, shifted by seconds to keep packets aligned. The static lastSyncSecond is shared by all
 * packets.
 */
package com.cysario.smartactive.settings;

import com.cysario.smartactive.chairdata.ChairLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LogPacket {
	/**
	 * Shared by every packet: set to the current epoch second each time a packet with entries is
	 * parsed.
	 */
	protected static int lastSyncSecond = 0;
	
	protected byte command;
	protected short countTotal;
	protected short countMsg;
	protected Date date;
	protected int initialSecond;
	
	ArrayList<ChairLog.PendingLog> records = new ArrayList<>();
	
	public static LogPacket parse(byte[] data, Date date, int second) {
		// A 4-byte array passes here but parseBody needs 5, so it gives a packet with no header
		// values and no records.
		if(data.length < 4) return null;
		LogPacket p = new LogPacket();
		p.setDate(date);
		p.setInitialSecond(second);
		p.parseBody(data);
		return p;
	}
	
	protected void setInitialSecond(int second) {
		initialSecond = second;
	}
	
	protected void parseBody(byte[] data) {
		if(data.length < 5) return;
		@SuppressWarnings("unused")
		SimpleDateFormat format = new SimpleDateFormat("H:mm:ss");
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put(data);
		
		command = data[0];
		// Big-endian, so bytes 00 03 give 3.
		countTotal = buffer.getShort(1);
		countMsg = buffer.getShort(3);
		
		Calendar parsedDate = Calendar.getInstance();
		long nowSeconds = parsedDate.getTimeInMillis() / 1000;
		long sinceLast = lastSyncSecond > 0 ? nowSeconds - lastSyncSecond : 0;
		long correctBySeconds = 0;
		sinceLast = sinceLast % 60;
		
		parsedDate.setTimeZone( TimeZone.getDefault() );
		
		int currentSeconds = parsedDate.get(Calendar.SECOND);
		// With initialSecond 0 the current second is taken and no shift is applied; with
		// initialSecond 20 and current second 45, timestamps shift by -25 seconds.
		if(initialSecond == 0) {
			initialSecond = currentSeconds;
		}
		else {
			// shift by the difference between the initial second and the current second
			if(currentSeconds < initialSecond) {
				correctBySeconds = initialSecond - currentSeconds;
			}
			else if(currentSeconds > initialSecond) {
				correctBySeconds = -(currentSeconds - initialSecond);
			}
		}
		parsedDate.setTime( date );
		
		parsedDate.add(Calendar.SECOND, (int)correctBySeconds);
		// Starting countMsg minutes back puts the last record one minute before date.
		parsedDate.add(Calendar.MINUTE, (int)-countMsg); 
				
		int msgPosition = 1;
		int index = 5;
		
		ChairLog log = new ChairLog();
		records.ensureCapacity(countMsg);
				
		// iterate through each byte of the message
		while(msgPosition <= countMsg && index < data.length) {			
			byte bitmap = data[index];
			
			// each bit is a one-minute record.
			// loop through each bit.
			for(int i=7; i >= 0 && msgPosition <= countMsg; i--, msgPosition++) {
				boolean on = ( (bitmap >> i) & 0x1 ) == 1;
				
				// Inserting at index 0 leaves the list ordered newest first.
				records.add(0, log.newPendingLog( parsedDate.getTimeInMillis() / 1000, on ));
								
				// move forward a minute
				parsedDate.add(Calendar.MINUTE, 1);
			}
			index++;
		}		
		
		if(countMsg > 0) {
			lastSyncSecond = (int)nowSeconds;
		}
	}
	
	@Override
	public String toString() {
		return "Command: " + toHex(new byte[] {command}) + " - CountTotal: " + countTotal + " - CountMsg: " + countMsg;
	}
	
	/**
	 * Masking with 0xff gives two lowercase hex digits per byte, so -1 prints as ff.
	 */
	public String toHex(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 2);
	    for(byte b: bytes)
	        sb.append(String.format("%02x", b & 0xff));
	    return sb.toString();
	}

	public void setDate(Date date) {
		this.date = date;		
	}
	
	public ArrayList<ChairLog.PendingLog> getRecords() {
		return records;
	}
}
