/*
 * Reads a chair's role and optional device id from a Bluetooth LE advertisement. It also maps
 * roles to byte codes and display names. parse walks the length-prefixed structures of the scan
 * record and stops at the first one whose first three data bytes match an accepted pattern.
 */
package com.cysario.smartactive.settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DeviceInfo {
	public int deviceId;
	public int role;
	
	/**
	 * Each code equals its role int, so roleToCode maps 0, 1 and 2 to themselves.
	 */
	public static final byte ROLE_ADMIN_CODE = 2;
	public static final byte ROLE_FLEX_CODE = 0;
	public static final byte ROLE_REGULAR_CODE = 1;

	public static final int ROLE_ADMIN = 2;
	public static final int ROLE_FLEX = 0;
	public static final int ROLE_REGULAR = 1;
	
	public DeviceInfo() {
		this.role = 0;
	}
	
	public byte getRoleCode() {
		return roleToCode(this.role);
	}
	
	public int getRole() {
		return this.role;
	}
	
	/**
	 * Any other int falls through and yields 0, the same as flex.
	 */
	public byte roleToCode( int intRole ) {
		byte role = 0;
		
		switch(intRole) {
			case ROLE_FLEX: role = ROLE_FLEX_CODE; break;
			case ROLE_ADMIN: role = ROLE_ADMIN_CODE; break;
			case ROLE_REGULAR: role = ROLE_REGULAR_CODE; break;
		}
		
		return role;
	}
	
	public String getRoleName() {
		String roleName = "";
		
		switch(this.role) {
			case ROLE_FLEX: roleName = "Flex"; break;
			case ROLE_ADMIN: roleName = "Admin"; break;
			case ROLE_REGULAR: roleName = "Regular"; break;
			// Any role outside 0, 1 and 2 gets this fallback label.
			default: roleName = "Onbekend"; break;
		}
		
		return roleName;
	}

	/**
	 * Returns null when no structure matches; scanRecord must be non-null.
	 */
	public static DeviceInfo parse(byte[] scanRecord) {
		DeviceInfo info = null;
		int startIndex = 0;
		
		while (startIndex < scanRecord.length) {
			// The length byte counts the type byte plus the data, so a length of 9 means a type
			// byte and 8 data bytes.
			byte recordLength = scanRecord[startIndex++];
			
			//Zero value indicates that we are done with the record now
			if (recordLength == 0)
				break;

			byte recordType = scanRecord[startIndex];
			
			//if the record type is zero , we are done with our current data
			if (recordType == 0)
				break;

	        // Data only, without length and type bytes; if the length runs past the array,
	        // copyOfRange pads with zeros.
	        byte[] record = Arrays.copyOfRange(scanRecord, startIndex+1, startIndex + recordLength);
	        // move to the next record
	        startIndex += recordLength;
	        if(record.length < 4) continue;
	        // Data byte 2 must be 1 and bytes 0 and 1 must be one of the two accepted pairs,
	        // otherwise the structure is skipped.
	        if(record[2] != 1) continue;
	        

	        if( record[0] != 0x59 || record[1] != 0x00 ) {
	        	if( record[0] != (byte)0xCD || record[1] != (byte)0x02) { 
	        		continue;
	        	}
	        }

	        info = new DeviceInfo();
	        // Byte 3 of 0 means flex and 1 means regular; every other value gives admin.
	        if(record[3] == 0) { // flex
	        	info.role = DeviceInfo.ROLE_FLEX;
	        }
	        else if(record[3] == 1) { // regular
	        	info.role = DeviceInfo.ROLE_REGULAR;
	        }
	        else { // administrator
	        	info.role = DeviceInfo.ROLE_ADMIN;
	        }
	        // an 8 byte record also carries the device id
	        if(record.length == 8) {
	        	ByteBuffer byteBuffer = ByteBuffer.allocate(4);
				byteBuffer.put(Arrays.copyOfRange(record, 4, 8));
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				info.deviceId = byteBuffer.getInt(0);
	        }
	        
	        return info;
		}		
		
		return info;
	}
}
