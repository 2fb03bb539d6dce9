// Stand-in for com.google.ads.interactivemedia.v3.api.StreamDisplayContainer (IMA SDK, not served
// here). Where a dynamic ad insertion stream is shown: the app's stream player and the view group
// over it for ad UI.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public final class StreamDisplayContainer {

	private VideoStreamPlayer videoStreamPlayer;
	private ViewGroup adContainer;

	StreamDisplayContainer() {
	}

	public void setVideoStreamPlayer(VideoStreamPlayer videoStreamPlayer) {
		this.videoStreamPlayer = videoStreamPlayer;
	}

	public void setAdContainer(ViewGroup adContainer) {
		this.adContainer = adContainer;
	}
}
