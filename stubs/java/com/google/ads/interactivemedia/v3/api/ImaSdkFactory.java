// Stand-in for com.google.ads.interactivemedia.v3.api.ImaSdkFactory (IMA SDK, not served here).
// Makes the loaders, containers and requests of the IMA stand-in.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public final class ImaSdkFactory {

	private static ImaSdkFactory instance;

	private ImaSdkFactory() {
	}

	public static synchronized ImaSdkFactory getInstance() {
		if (instance == null) {
			instance = new ImaSdkFactory();
		}
		return instance;
	}

	public AdsLoader createAdsLoader(Context context) {
		return new AdsLoader(context);
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer();
	}

	public StreamDisplayContainer createStreamDisplayContainer() {
		return new StreamDisplayContainer();
	}

	public AdsRequest createAdsRequest() {
		return new AdsRequest();
	}

	/** apiKey may be null. */
	public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey, StreamDisplayContainer streamDisplayContainer) {
		return new StreamRequest(contentSourceId, videoId, streamDisplayContainer);
	}
}
