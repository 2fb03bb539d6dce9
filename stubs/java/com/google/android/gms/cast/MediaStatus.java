// Stand-in for com.google.android.gms.cast.MediaStatus (Google Play services cast).
// The state of the cast receiver's player, as reported by RemoteMediaClient.getMediaStatus().
package com.google.android.gms.cast;

public class MediaStatus {

	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;

	public static final int IDLE_REASON_NONE = 0;
	public static final int IDLE_REASON_FINISHED = 1;
	public static final int IDLE_REASON_CANCELED = 2;

	private final MediaInfo mediaInfo;
	private final int playerState;
	private final int idleReason;

	/** Made by the stand-in receiver (RemoteMediaClient) whenever its player changes state. */
	public MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason) {
		this.mediaInfo = mediaInfo;
		this.playerState = playerState;
		this.idleReason = idleReason;
	}

	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public int getPlayerState() {
		return playerState;
	}

	/** Why the player is idle; IDLE_REASON_NONE while it is not. */
	public int getIdleReason() {
		return idleReason;
	}
}
