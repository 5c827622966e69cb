/*
 * Runnable carrying a View, set through setView before it runs, for subclasses to use.
 */
package com.cysario.smartactive.helpers;

import android.view.View;

public abstract class ViewRunnable implements Runnable
{
	protected View view;

	public void setView(View v)
	{
		this.view = v;
	}
}
