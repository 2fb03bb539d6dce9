// Stand-in for com.google.ads.interactivemedia.v3.api.AdEvent (IMA SDK, not served here).
// An event in the life of an ad or ad break, with its type and any data that come with it.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public final class AdEvent {

	public interface AdEventListener {
		void onAdEvent(AdEvent adEvent);
	}

	public enum AdEventType {
		LOADED,
		CONTENT_PAUSE_REQUESTED,
		STARTED,
		PAUSED,
		RESUMED,
		COMPLETED,
		CONTENT_RESUME_REQUESTED,
		ALL_ADS_COMPLETED,
		AD_BREAK_ENDED,
		CUEPOINTS_CHANGED
	}

	private final AdEventType type;
	private final Map<String, String> adData;

	AdEvent(AdEventType type, Map<String, String> adData) {
		this.type = type;
		this.adData = adData;
	}

	public AdEventType getType() {
		return type;
	}

	/** Data that come with the event, or null. */
	public Map<String, String> getAdData() {
		return adData;
	}
}
