package com.welnetra.mobile.util;

import java.util.HashMap;

/**
 * App-wide style switches, looked up by key. A key that nothing has set gives the default that
 * the caller passes, so each screen's default applies until a value is set (by setBoolean, or by
 * an app that puts its own subclass in instance and fills values).
 */
public class StyleManager {
	public static StyleManager instance = new StyleManager();

	protected final HashMap<String, String> values = new HashMap<String, String>();

	public synchronized boolean booleanForKeyWithDefault(String key, boolean defaultValue) {
		String value = values.get(key);
		if (value == null) return defaultValue;
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
	}

	public synchronized String valueForKeyWithDefault(String key, String defaultValue) {
		String value = values.get(key);
		return value != null ? value : defaultValue;
	}

	public synchronized void setBoolean(String key, boolean value) {
		values.put(key, value ? "true" : "false");
	}
}
