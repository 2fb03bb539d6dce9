// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics v4 SDK, not
// served here). Makes the trackers that report hits for a tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.UUID;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	/** Identifies this app install in every hit (the "&cid" field). */
	private final String clientId = UUID.randomUUID().toString();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId, clientId);
	}
}
