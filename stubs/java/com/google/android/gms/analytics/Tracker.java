// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4 SDK, not served
// here). Sends hits for one tracking id: each hit gets the tracking id ("&tid"), the client id
// ("&cid") and the current screen name ("&cd"). There is no analytics service to send them to
// here, so each hit is written to the log (tag "GAv4"), with its parameters sorted by key.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private static final String TAG = "GAv4";

	private final Map<String, String> trackerFields = new TreeMap<>();

	Tracker(String trackingId, String clientId) {
		trackerFields.put("&tid", trackingId);
		trackerFields.put("&cid", clientId);
	}

	/** Whether hits carry the advertising id ("&ate"). */
	public void enableAdvertisingIdCollection(boolean enabled) {
		trackerFields.put("&ate", enabled ? "1" : "0");
	}

	public void setScreenName(String screenName) {
		trackerFields.put("&cd", screenName);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<>(trackerFields);
		hit.putAll(params);
		Log.i(TAG, "hit " + hit);
	}
}
