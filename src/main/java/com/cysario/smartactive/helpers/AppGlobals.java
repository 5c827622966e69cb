/*
 * Holds process-wide static values: an application Context and a file name.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;

public class AppGlobals
{
	public static Context appContext;

	protected static String fileName = "smartactive.txt";
}
