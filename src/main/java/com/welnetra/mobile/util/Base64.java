package com.welnetra.mobile.util;

/**
 * Base64 text of bytes (standard alphabet, with padding, no line breaks).
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
