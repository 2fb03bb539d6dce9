// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics).
// Logs app events. There is no analytics service to send them to here, so each event is written
// to the log (tag "FirebaseAnalytics") with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";

	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		TreeMap<String, Object> values = new TreeMap<>();
		if (params != null) {
			for (String key : params.keySet()) {
				values.put(key, params.get(key));
			}
		}
		Log.i(TAG, "event " + name + " " + values);
	}
}
