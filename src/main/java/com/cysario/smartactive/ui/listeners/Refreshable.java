package com.cysario.smartactive.ui.listeners;

/**
 * Interface for objects that can be refreshed
 */
public interface Refreshable
{
	/**
	 * Called when the object should update what it shows.
	 */
	void refresh();
}
