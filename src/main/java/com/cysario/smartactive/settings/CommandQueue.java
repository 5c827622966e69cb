/*
 * Serializes GATT commands so that only one characteristic read or write is handed to the callback
 * at a time. Enqueuing adds a command and tries to dispatch it at once. The next command waits
 * until onCharacteristicDone reports the characteristic of the one in flight. lock and unlock hold
 * dispatching across several enqueues, and reset empties the queue and clears all state.
 */
package com.cysario.smartactive.settings;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class CommandQueue extends LinkedList<CommandQueue.Command> {
	public static interface CommandCallback {
		void execute(BluetoothGattCharacteristic characteristic, int type);
	}
	
	public class Command {
		BluetoothGattCharacteristic characteristic;
		int type;
	}
	
	protected CommandCallback callback;
	protected Command currentCommand;
	/**
	 * Locks nest: each lock needs a matching unlock before processNext dispatches again.
	 */
	protected int lockCount = 0;
	
	public void lock() {
		lockCount++;
	}
	
	public void reset() {
		clear();
		currentCommand = null;
		lockCount = 0;
	}
	
	public void unlock() {
		// Clamped at zero, so extra unlocks cannot go negative; an unlock at zero still triggers
		// processNext.
		if(lockCount > 0) lockCount--;
		
		if(lockCount == 0) {
			processNext();
		}
	}
	
	/**
	 * Returns true only when a command was removed and passed to the callback, and false when
	 * locked, detached, busy with a command or empty.
	 */
	public boolean processNext() {
		if(lockCount > 0) return false;
		if(callback == null || currentCommand != null) return false;
		
		try {
			// remove throws on an empty list; the catch turns that into a plain false return.
			currentCommand = remove();
		}
		catch(NoSuchElementException e) {
			currentCommand = null;
		}
		
		if(currentCommand == null) return false;
		
		callback.execute(currentCommand.characteristic, currentCommand.type);
		return true;
	}
	
	public void onCharacteristicDone(BluetoothGattCharacteristic c) {
		if(c != null) {
			// A finished characteristic that is not the current one leaves the queue busy, so the
			// processNext call below then returns false.
			if(currentCommand != null && c.equals(currentCommand.characteristic)) {
				// C is the current command. Clear the current command and allow next.
				currentCommand = null;
			}
			processNext();
		}
	}
	
	public void setCallback(ChairController controller) {
		this.callback = controller;
	}
	
	public void detach() {
		clear();
		callback = null;
	}
	
	public void enqueueWrite(BluetoothGattCharacteristic c) {
		Command command = new Command();
		// Type 1 marks a write and type 2 (in enqueueRead) a read; the int reaches the callback
		// unchanged.
		command.type = 1;
		command.characteristic = c;
		add(command);
		processNext();
	}
	
	public void enqueueRead(BluetoothGattCharacteristic c) {
		Command command = new Command();
		command.type = 2;
		command.characteristic = c;
		add(command);
		processNext();
	}
}
