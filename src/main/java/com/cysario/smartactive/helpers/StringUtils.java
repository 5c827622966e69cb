/*
 * Capitalizes a word: "hELLO" becomes "Hello", and an empty string returns empty.
 */
package com.cysario.smartactive.helpers;

public final class StringUtils
{

	public static String capitalize(String str)
	{
		if (str.length() == 0)
			return "";
		return ("" + str.charAt(0)).toUpperCase() + str.substring(1).toLowerCase();
	} // capitalize

}
