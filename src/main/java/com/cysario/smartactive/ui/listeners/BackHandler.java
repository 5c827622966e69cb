package com.cysario.smartactive.ui.listeners;

/**
 * Generic interface for objects that handles a Back button tap
 */
public interface BackHandler
{
	/**
	 * Returns true when this object has handled the Back tap.
	 */
	boolean onBack();
}
