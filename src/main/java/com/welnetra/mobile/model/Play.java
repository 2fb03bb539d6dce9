package com.welnetra.mobile.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One comment of the live commentary. distanceToGo is in miles (0 when not given).
 */
public class Play implements Timestamped
{
	public long play_id;
	public String title;
	public String comment;
	public Date date;
	public double distanceToGo;
	public String imageURL;
	public String videoURL;

	public long getTimestamp()
	{
		return (date != null) ? date.getTime() : 0;
	}

	/**
	 * A stage's commentary, newest first. allPlays is everything loaded; plays is what the
	 * replay time lets through (Stage keeps it up to date).
	 */
	public static class Plays
	{
		public long version;
		public ArrayList<Play> plays = new ArrayList<Play>();
		public ArrayList<Play> allPlays = new ArrayList<Play>();

		public void clear()
		{
			version = 0;
			plays.clear();
			allPlays.clear();
		}

		/**
		 * Takes the version and the full list. plays is left for Stage to filter again, so it can
		 * tell what changed.
		 */
		public void useDataFrom(Plays other)
		{
			version = other.version;
			allPlays.clear();
			allPlays.addAll(other.allPlays);
		}
	}
}
