package com.cysario.smartactive.ui.listeners;

/**
 * Generic interface for an object that listens for state change
 */
public interface StateListener
{
	/**
	 * Receives the new state each time the watched state changes.
	 */
	void onStateChanged(boolean state);
}
