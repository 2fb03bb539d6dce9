package com.welnetra.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One rider's (or, in a team time trial, one team's) entry in a time trial list: the start list,
 * a split or the finish. Times in ms: startTime is the time of day of the start, totalTime the time
 * from the start to the split or finish (value holds the same ranking time), timeGap the time
 * behind the best. averageSpeed is in mph.
 */
public class TimeTrialResult implements Cloneable
{
	/**
	 * Starters count as gone from the start list this many seconds after their start time.
	 */
	public static long HIDE_STARTER_FUDGE_SECONDS = 30;

	public Rider rider;
	public Team team;
	public long startTime;
	public long totalTime;
	public long position;
	public long timeGap;
	public double averageSpeed;
	public long value;

	@Override
	public TimeTrialResult clone()
	{
		try
		{
			return (TimeTrialResult) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The time of day at which the split or finish was reached (0 without a start time).
	 */
	long timeOfDay()
	{
		return (startTime > 0) ? startTime + totalTime : 0;
	}

	/**
	 * Most recent first: by the time of day the split or finish was reached, latest first.
	 */
	public static void sortByTimeOfDay(ArrayList<TimeTrialResult> results)
	{
		Collections.sort(results, new Comparator<TimeTrialResult>()
		{
			public int compare(TimeTrialResult lhs, TimeTrialResult rhs)
			{
				long l = lhs.timeOfDay();
				long r = rhs.timeOfDay();
				return (l < r) ? 1 : ((l > r) ? -1 : 0);
			}
		});
	}

	public static TimeTrialResult findResultByRider(ArrayList<TimeTrialResult> results, Rider rider)
	{
		if (rider == null) return null;
		for (TimeTrialResult result : results)
		{
			if (result.rider == rider) return result;
		}
		return null;
	}
}
