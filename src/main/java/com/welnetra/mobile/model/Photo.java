package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * A stage photo, available in one or more sizes, smallest first.
 */
public class Photo implements Timestamped
{
	public long photo_id;
	public long timestamp;
	ArrayList<String> sources = new ArrayList<String>();

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * The URL for a size index (0 = smallest); past the largest size, the largest. "" when the
	 * photo has none.
	 */
	public String getSource(int size)
	{
		if (sources.size() == 0) return "";
		return sources.get(Math.max(0, Math.min(size, sources.size() - 1)));
	}

	/**
	 * A stage's photos, newest first. allPhotos is everything loaded; photos is what the replay
	 * time lets through (Stage keeps it up to date).
	 */
	public static class Photos
	{
		public long version;
		public ArrayList<Photo> photos = new ArrayList<Photo>();
		public ArrayList<Photo> allPhotos = new ArrayList<Photo>();

		public void clear()
		{
			version = 0;
			photos.clear();
			allPhotos.clear();
		}

		public void useData(Photos other)
		{
			version = other.version;
			allPhotos.clear();
			allPhotos.addAll(other.allPhotos);
		}
	}
}
