// Stand-in for com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer (IMA SDK, not
// served here). The app's player for a dynamic ad insertion stream (stream URL, seeking, ad break
// notices).
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

public interface VideoStreamPlayer extends ContentProgressProvider {

	void loadUrl(String url, List<HashMap<String, String>> subtitles);

	void addCallback(VideoStreamPlayerCallback callback);

	void removeCallback(VideoStreamPlayerCallback callback);

	void onAdBreakStarted();

	void onAdBreakEnded();

	void onAdPeriodStarted();

	void onAdPeriodEnded();

	void seek(long timeMs);

	/** 0 to 100. */
	int getVolume();

	/** Told of the stream player's events; the stand-in has none to report. */
	interface VideoStreamPlayerCallback {
	}
}
