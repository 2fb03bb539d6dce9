// Stand-in for com.google.ads.interactivemedia.v3.api.AdsLoader (IMA SDK, not served here).
// requestAds fetches the VAST document of the request's ad tag on a background thread; on the main
// thread the loaded-listeners then get an AdsManager for its ad, or the error listeners an ad error
// when there is no playable ad. requestStream always ends in an ad error: no dynamic ad insertion
// stream service is reachable here.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class AdsLoader {

	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
	}

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
	private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

	AdsLoader(Context context) {
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.add(listener);
	}

	public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.remove(listener);
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		loadedListeners.add(listener);
	}

	public void removeAdsLoadedListener(AdsLoadedListener listener) {
		loadedListeners.remove(listener);
	}

	public void requestAds(final AdsRequest request) {
		final String adTagUrl = request.getAdTagUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String mediaFileUrl = VastDocument.fetchMediaFileUrl(adTagUrl);
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request.getAdDisplayContainer(), mediaFileUrl), null);
							for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
								listener.onAdsManagerLoaded(event);
							}
						}
					});
				} catch (AdError error) {
					postError(error);
				}
			}
		}, "AdsLoader").start();
	}

	public void requestStream(StreamRequest request) {
		postError(new AdError("No stream service is reachable to resolve the stream of content source " + request.getContentSourceId() + ", video " + request.getVideoId() + "."));
	}

	/**
	 * The content has finished. The stand-in's ads all play before the content, so nothing is
	 * left to play after it.
	 */
	public void contentComplete() {
	}

	private void postError(AdError error) {
		final AdErrorEvent event = new AdErrorEvent(error);
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
					listener.onAdError(event);
				}
			}
		});
	}
}
