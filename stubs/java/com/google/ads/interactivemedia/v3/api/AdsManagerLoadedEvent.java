// Stand-in for com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent (IMA SDK, not served
// here). Hands over the manager of the ads that were loaded (for requestAds) or of the stream (for
// requestStream; never made here).
package com.google.ads.interactivemedia.v3.api;

public final class AdsManagerLoadedEvent {

	private final AdsManager adsManager;
	private final StreamManager streamManager;

	AdsManagerLoadedEvent(AdsManager adsManager, StreamManager streamManager) {
		this.adsManager = adsManager;
		this.streamManager = streamManager;
	}

	public AdsManager getAdsManager() {
		return adsManager;
	}

	public StreamManager getStreamManager() {
		return streamManager;
	}
}
