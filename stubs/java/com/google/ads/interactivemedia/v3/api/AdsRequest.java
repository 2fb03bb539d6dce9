// Stand-in for com.google.ads.interactivemedia.v3.api.AdsRequest (IMA SDK, not served here).
// A request for the ads of an ad tag (a VAST document's URL), to be shown in a display container.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public final class AdsRequest {

	private String adTagUrl;
	private AdDisplayContainer adDisplayContainer;
	private ContentProgressProvider contentProgressProvider;

	AdsRequest() {
	}

	public void setAdTagUrl(String adTagUrl) {
		this.adTagUrl = adTagUrl;
	}

	public String getAdTagUrl() {
		return adTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
		this.adDisplayContainer = adDisplayContainer;
	}

	public AdDisplayContainer getAdDisplayContainer() {
		return adDisplayContainer;
	}

	/** How far the content is; the stand-in's ads all play before the content, so it is not read. */
	public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
		this.contentProgressProvider = contentProgressProvider;
	}
}
