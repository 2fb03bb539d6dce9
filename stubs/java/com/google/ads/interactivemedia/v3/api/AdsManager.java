// Stand-in for com.google.ads.interactivemedia.v3.api.AdsManager (IMA SDK, not served here).
// Plays the loaded ad (one linear ad, before the content) through the app's VideoAdPlayer:
//   init()  -> LOADED
//   start() -> CONTENT_PAUSE_REQUESTED, then the player is told loadAd(url) and playAd();
//   the player's callbacks then give STARTED (first onPlay), PAUSED, RESUMED, and at onEnded
//   the player is told stopAd() and COMPLETED, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED
//   follow. A player error stops the ad and is reported to the ad error listeners.
// pause() and resume() pause and resume the ad through the player.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public final class AdsManager {

	private final AdDisplayContainer adDisplayContainer;
	private final String mediaFileUrl;
	// The SDK answers the player's callbacks on a later turn of the main thread, not inside them.
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
	private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
	private VideoAdPlayer player;
	private boolean started;
	private boolean adStartedReported;

	private final VideoAdPlayer.VideoAdPlayerCallback playerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
		@Override
		public void onPlay() {
			if (!adStartedReported) {
				adStartedReported = true;
				fire(AdEvent.AdEventType.STARTED);
			}
		}

		@Override
		public void onPause() {
			fire(AdEvent.AdEventType.PAUSED);
		}

		@Override
		public void onResume() {
			fire(AdEvent.AdEventType.RESUMED);
		}

		@Override
		public void onError() {
			mainThread.post(this::errorAfterCallback);
		}

		private void errorAfterCallback() {
			stopPlayer();
			AdErrorEvent event = new AdErrorEvent(new AdError("The ad could not be played: " + mediaFileUrl));
			for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
				listener.onAdError(event);
			}
		}

		@Override
		public void onEnded() {
			mainThread.post(this::endedAfterCallback);
		}

		private void endedAfterCallback() {
			stopPlayer();
			fire(AdEvent.AdEventType.COMPLETED);
			fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
			fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
		}
	};

	AdsManager(AdDisplayContainer adDisplayContainer, String mediaFileUrl) {
		this.adDisplayContainer = adDisplayContainer;
		this.mediaFileUrl = mediaFileUrl;
	}

	public void addAdEventListener(AdEvent.AdEventListener listener) {
		eventListeners.add(listener);
	}

	public void removeAdEventListener(AdEvent.AdEventListener listener) {
		eventListeners.remove(listener);
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.add(listener);
	}

	public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.remove(listener);
	}

	public void init() {
		fire(AdEvent.AdEventType.LOADED);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		player = adDisplayContainer.getPlayer();
		fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
		player.addCallback(playerCallback);
		player.loadAd(mediaFileUrl);
		player.playAd();
	}

	public void pause() {
		if (player != null) {
			player.pauseAd();
		}
	}

	public void resume() {
		if (player != null) {
			player.resumeAd();
		}
	}

	public void destroy() {
		stopPlayer();
		eventListeners.clear();
		errorListeners.clear();
	}

	/** Ends the ad on the player and stops listening to it. */
	private void stopPlayer() {
		VideoAdPlayer adPlayer = player;
		player = null;
		if (adPlayer != null) {
			adPlayer.removeCallback(playerCallback);
			adPlayer.stopAd();
		}
	}

	private void fire(AdEvent.AdEventType type) {
		AdEvent event = new AdEvent(type, null);
		for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
			listener.onAdEvent(event);
		}
	}
}
