// Stand-in for com.google.android.gms.cast.MediaInfo (Google Play services cast).
// The media a cast receiver is asked to play.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {

	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	/** The stream duration when it is not known. */
	public static final long UNKNOWN_DURATION = -1;

	private final String contentId;
	private final String contentUrl;
	private String contentType;
	private int streamType = STREAM_TYPE_BUFFERED;
	private MediaMetadata metadata;
	private long streamDuration = UNKNOWN_DURATION;
	private JSONObject customData;

	private MediaInfo(String contentId, String contentUrl) {
		this.contentId = contentId;
		this.contentUrl = contentUrl;
	}

	/** The URL to play; without one the content id is the URL. */
	public String getContentUrl() {
		return contentUrl != null ? contentUrl : contentId;
	}

	public int getStreamType() {
		return streamType;
	}

	public MediaMetadata getMetadata() {
		return metadata;
	}

	/** In milliseconds, or UNKNOWN_DURATION. */
	public long getStreamDuration() {
		return streamDuration;
	}

	public static class Builder {

		private final MediaInfo mediaInfo;

		public Builder(String contentId) {
			this(contentId, null);
		}

		public Builder(String contentId, String contentUrl) {
			mediaInfo = new MediaInfo(contentId, contentUrl);
		}

		public Builder setContentType(String contentType) {
			mediaInfo.contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			mediaInfo.streamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			mediaInfo.metadata = metadata;
			return this;
		}

		/** In milliseconds. */
		public Builder setStreamDuration(long streamDuration) {
			mediaInfo.streamDuration = streamDuration;
			return this;
		}

		public Builder setCustomData(JSONObject customData) {
			mediaInfo.customData = customData;
			return this;
		}

		public MediaInfo build() {
			return mediaInfo;
		}
	}
}
