package com.welnetra.mobile.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads members of a JSONObject without throwing: a missing member, a member of another type or
 * a null object gives null or the default.
 */
public class JSONHelper {

	public static JSONArray getArray(JSONObject object, String key) {
		return object != null ? object.optJSONArray(key) : null;
	}

	public static JSONObject getObject(JSONObject object, String key) {
		return getObject(object, key, null);
	}

	public static JSONObject getObject(JSONObject object, String key, JSONObject defaultValue) {
		JSONObject value = object != null ? object.optJSONObject(key) : null;
		return value != null ? value : defaultValue;
	}

	public static String getString(JSONObject object, String key, String defaultValue) {
		if (object == null || !object.has(key) || object.isNull(key)) return defaultValue;
		return object.optString(key, defaultValue);
	}
}
