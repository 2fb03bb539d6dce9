// Stand-in for com.google.ads.interactivemedia.v3.api.StreamRequest (IMA SDK, not served here).
// A request for a dynamic ad insertion video-on-demand stream: the content source (CMS) id, the
// video id, and the ad tag parameters.
package com.google.ads.interactivemedia.v3.api;

import java.util.HashMap;
import java.util.Map;

public final class StreamRequest {

	private final String contentSourceId;
	private final String videoId;
	private final StreamDisplayContainer streamDisplayContainer;
	private Map<String, String> adTagParameters = new HashMap<>();

	StreamRequest(String contentSourceId, String videoId, StreamDisplayContainer streamDisplayContainer) {
		this.contentSourceId = contentSourceId;
		this.videoId = videoId;
		this.streamDisplayContainer = streamDisplayContainer;
	}

	String getContentSourceId() {
		return contentSourceId;
	}

	String getVideoId() {
		return videoId;
	}

	public void setAdTagParameters(Map<String, String> adTagParameters) {
		this.adTagParameters = new HashMap<>(adTagParameters);
	}
}
