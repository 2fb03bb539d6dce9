package com.welnetra.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Persistent key/value settings, kept in SharedPreferences.
 *
 * Every value is stored as text, so a value can be read back as any type: "12" written with
 * setString reads as 12 through getInt or getLong, and "true", "yes" or any non-zero number reads
 * as true through getBoolean ("false", "no" and 0 as false). A value that does not convert gives
 * the default. The order in which keys were first added is kept for keysInOrderAdded.
 */
public class UserDefaults {
	public static Context context;

	private static final String PREFERENCES_NAME = "UserDefaults";
	private static final String ORDER_NAME = "UserDefaults_order";

	private static UserDefaults instance;

	public static synchronized UserDefaults getInstance() {
		if (instance == null) instance = new UserDefaults();
		return instance;
	}

	private SharedPreferences values() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences order() {
		return context.getSharedPreferences(ORDER_NAME, Context.MODE_PRIVATE);
	}

	// -----------------------------------------------------
	// read
	// -----------------------------------------------------

	public boolean hasKey(String key) {
		return values().contains(key);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		try {
			String value = values().getString(key, null);
			return value != null ? value : defaultValue;
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key);
		if (value == null) return defaultValue;
		value = value.trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) return true;
		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) return false;
		try {
			return Double.parseDouble(value) != 0;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getInt(String key, int defaultValue) {
		return (int) getLong(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		String value = getString(key);
		if (value == null) return defaultValue;
		value = value.trim();
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
		}
		try {
			return (long) Double.parseDouble(value);
		} catch (NumberFormatException e) {
		}
		if (value.equalsIgnoreCase("true")) return 1;
		if (value.equalsIgnoreCase("false")) return 0;
		return defaultValue;
	}

	/**
	 * A copy, so keys may be deleted while the list is walked.
	 */
	public List<String> keysInOrderAdded() {
		final Map<String, ?> orders = order().getAll();
		ArrayList<String> keys = new ArrayList<String>(values().getAll().keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				return Long.compare(orderOf(orders.get(a)), orderOf(orders.get(b)));
			}
		});
		return keys;
	}

	private static long orderOf(Object value) {
		return value instanceof Long ? (Long) value : Long.MAX_VALUE;
	}

	// -----------------------------------------------------
	// write
	// -----------------------------------------------------

	public void setString(String key, String value) {
		if (value == null) {
			deleteKey(key);
			return;
		}
		synchronized (this) {
			SharedPreferences order = order();
			if (!order.contains(key)) {
				long next = 0;
				for (Object added : order.getAll().values()) {
					if (added instanceof Long) next = Math.max(next, (Long) added + 1);
				}
				order.edit().putLong(key, next).apply();
			}
			values().edit().putString(key, value).apply();
		}
	}

	public void setDefault(String key, String value) {
		setString(key, value);
	}

	public void setBoolean(String key, boolean value) {
		setString(key, value ? "true" : "false");
	}

	public void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	public void setLong(String key, long value) {
		setString(key, Long.toString(value));
	}

	public void deleteKey(String key) {
		synchronized (this) {
			values().edit().remove(key).apply();
			order().edit().remove(key).apply();
		}
	}

	public void deleteAll() {
		synchronized (this) {
			values().edit().clear().apply();
			order().edit().clear().apply();
		}
	}
}
