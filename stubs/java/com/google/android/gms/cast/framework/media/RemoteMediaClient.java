// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (Google Play services
// cast-framework), together with the stand-in cast receiver's player behind it.
// load() starts the media at the given position (or leaves it paused without autoplay). Media with
// a known stream duration plays to its end on the main thread's clock and then goes idle with
// IDLE_REASON_FINISHED; live media and media of unknown length play until the session ends.
// Listeners hear of each request and each change of status or media.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

	private static final String TAG = "CastReceiver";

	public interface Listener {
		void onStatusUpdated();

		void onMetadataUpdated();

		void onQueueStatusUpdated();

		void onPreloadStatusUpdated();

		void onSendingRemoteMediaRequest();

		void onAdBreakStatusUpdated();
	}

	private final List<Listener> listeners = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaStatus mediaStatus;

	private final Runnable finishPlayback = new Runnable() {
		@Override
		public void run() {
			if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
				Log.i(TAG, "finished " + mediaStatus.getMediaInfo().getContentUrl());
				setStatus(new MediaStatus(mediaStatus.getMediaInfo(), MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED));
			}
		}
	};

	/** Made by CastSession for the stand-in receiver. */
	public RemoteMediaClient() {
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** The receiver player's state, or null before anything was loaded. */
	public MediaStatus getMediaStatus() {
		return mediaStatus;
	}

	public void load(MediaInfo mediaInfo, MediaLoadOptions loadOptions) {
		for (Listener listener : new ArrayList<>(listeners)) {
			listener.onSendingRemoteMediaRequest();
		}
		handler.removeCallbacks(finishPlayback);
		MediaMetadata metadata = mediaInfo.getMetadata();
		Log.i(TAG, "load " + mediaInfo.getContentUrl() + (metadata != null ? " \"" + metadata.getString(MediaMetadata.KEY_TITLE) + "\"" : "") + " at " + loadOptions.getPlayPosition() + " ms");
		boolean playing = loadOptions.getAutoplay();
		setStatus(new MediaStatus(mediaInfo, playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE));
		for (Listener listener : new ArrayList<>(listeners)) {
			listener.onMetadataUpdated();
		}
		long duration = mediaInfo.getStreamDuration();
		if (playing && mediaInfo.getStreamType() != MediaInfo.STREAM_TYPE_LIVE && duration != MediaInfo.UNKNOWN_DURATION) {
			handler.postAtTime(finishPlayback, SystemClock.uptimeMillis() + Math.max(0, duration - loadOptions.getPlayPosition()));
		}
	}

	/** The session ended with stopCasting: the receiver stops what it plays. */
	public void stop() {
		handler.removeCallbacks(finishPlayback);
		if (mediaStatus != null && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
			setStatus(new MediaStatus(mediaStatus.getMediaInfo(), MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED));
		}
	}

	private void setStatus(MediaStatus status) {
		mediaStatus = status;
		for (Listener listener : new ArrayList<>(listeners)) {
			listener.onStatusUpdated();
		}
	}
}
