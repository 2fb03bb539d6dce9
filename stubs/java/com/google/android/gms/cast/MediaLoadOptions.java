// Stand-in for com.google.android.gms.cast.MediaLoadOptions (Google Play services cast).
// How a cast receiver loads media: whether it starts playing, from where, and with what
// credentials.
package com.google.android.gms.cast;

public class MediaLoadOptions {

	private final boolean autoplay;
	private final long playPosition;
	private final String credentials;

	private MediaLoadOptions(boolean autoplay, long playPosition, String credentials) {
		this.autoplay = autoplay;
		this.playPosition = playPosition;
		this.credentials = credentials;
	}

	public boolean getAutoplay() {
		return autoplay;
	}

	/** In milliseconds. */
	public long getPlayPosition() {
		return playPosition;
	}

	public static class Builder {

		private boolean autoplay = true;
		private long playPosition;
		private String credentials;

		public Builder setAutoplay(boolean autoplay) {
			this.autoplay = autoplay;
			return this;
		}

		public Builder setPlayPosition(long playPosition) {
			this.playPosition = playPosition;
			return this;
		}

		public Builder setCredentials(String credentials) {
			this.credentials = credentials;
			return this;
		}

		public MediaLoadOptions build() {
			return new MediaLoadOptions(autoplay, playPosition, credentials);
		}
	}
}
