/*
 * Maps a nationality code to a string resource named from it.
 */
package com.welnetra.mobile.util;

public class Nationalities {
	public static String nationalityForCode(String code)
	{
		return ResourceUtils.getResourceString("country_name_"+code,code);
	}
}
