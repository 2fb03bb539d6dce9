// Stand-in for com.google.ads.interactivemedia.v3.api.AdErrorEvent (IMA SDK, not served here).
package com.google.ads.interactivemedia.v3.api;

public final class AdErrorEvent {

	public interface AdErrorListener {
		void onAdError(AdErrorEvent adErrorEvent);
	}

	private final AdError error;

	AdErrorEvent(AdError error) {
		this.error = error;
	}

	public AdError getError() {
		return error;
	}
}
