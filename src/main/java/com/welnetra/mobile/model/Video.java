package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * A video clip. timestamp (when it was published) and duration are in ms. type tells a stage's
 * full replay ("replay") and its summary ("recap") from other clips.
 */
public class Video implements Timestamped
{
	private static final String Video_Type_Replay = "replay";
	private static final String Video_Type_Recap = "recap";
	public static String Video_Type_Other = "other";

	public long video_id;
	public long timestamp;
	public String caption;
	public String thumbnail;
	public String source;
	public String mpx_id;
	public String type;
	public long duration;

	public long getTimestamp()
	{
		return timestamp;
	}

	public boolean isReplay()
	{
		return Video_Type_Replay.equalsIgnoreCase(type);
	}

	public boolean isRecap()
	{
		return Video_Type_Recap.equalsIgnoreCase(type);
	}

	/**
	 * A stage's videos, newest first. allVideos is everything loaded; videos (without the replay)
	 * and videosWithReplay are what the replay time lets through (Stage keeps them up to date).
	 */
	public static class Videos
	{
		public long version;
		public ArrayList<Video> videos = new ArrayList<Video>();
		public ArrayList<Video> videosWithReplay = new ArrayList<Video>();
		public ArrayList<Video> allVideos = new ArrayList<Video>();

		public void clear()
		{
			version = 0;
			videos.clear();
			videosWithReplay.clear();
			allVideos.clear();
		}

		/**
		 * Takes the version and the full list; the filtered lists are left for Stage.
		 */
		public void useData(Videos other)
		{
			version = other.version;
			allVideos.clear();
			allVideos.addAll(other.allVideos);
		}
	}
}
