// Stand-in for com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer (IMA SDK, not served
// here), in the older form the code implements (loadAd(String), playAd(), no AdMediaInfo).
// The app's player for ads: the AdsManager tells it what to load and play, and the player tells
// the AdsManager through its callbacks when the ad plays, pauses, resumes, fails or ends.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

	void loadAd(String url);

	void playAd();

	void pauseAd();

	void resumeAd();

	void stopAd();

	void addCallback(VideoAdPlayerCallback callback);

	void removeCallback(VideoAdPlayerCallback callback);

	VideoProgressUpdate getAdProgress();

	/** 0 to 100. */
	int getVolume();

	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onError();

		void onEnded();
	}
}
