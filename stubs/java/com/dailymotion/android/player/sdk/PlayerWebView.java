// Stand-in for com.dailymotion.android.player.sdk.PlayerWebView (Dailymotion player SDK, not
// served here). A WebView that plays a Dailymotion video by loading the video's embed page;
// onPause, onResume and destroy are the WebView's own.
package com.dailymotion.android.player.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PlayerWebView extends WebView {

	private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/";

	public PlayerWebView(Context context) {
		super(context);
		setUp();
	}

	public PlayerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	public PlayerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setUp();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUp() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setMediaPlaybackRequiresUserGesture(false);
	}

	/** Loads the player for the video id and starts it. */
	public void load(String videoId) {
		loadUrl(EMBED_URL + Uri.encode(videoId) + "?autoplay=1");
	}
}
