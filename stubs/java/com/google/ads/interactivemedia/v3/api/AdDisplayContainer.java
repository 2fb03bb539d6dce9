// Stand-in for com.google.ads.interactivemedia.v3.api.AdDisplayContainer (IMA SDK, not served
// here). Where ads are shown: the app's ad player and the view group over it for ad UI.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class AdDisplayContainer {

	private VideoAdPlayer player;
	private ViewGroup adContainer;

	AdDisplayContainer() {
	}

	public void setPlayer(VideoAdPlayer player) {
		this.player = player;
	}

	public VideoAdPlayer getPlayer() {
		return player;
	}

	public void setAdContainer(ViewGroup adContainer) {
		this.adContainer = adContainer;
	}

	/** Lets go of the player and the view group. */
	public void destroy() {
		player = null;
		adContainer = null;
	}
}
