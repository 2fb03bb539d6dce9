package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * A time trial's lists: the start list in start order, each split and the finish fastest first,
 * and the recent lists (most recent first). Stage may drop riders who have started from startList;
 * the full start list is kept aside for the riders on course.
 */
public class TimeTrialResults
{
	public static final String START_LIST = "start_list";
	public static final String ON_COURSE = "on_course";
	public static final String FINISH_TIMES = "finish_times";
	public static final String RECENT_FINISH_TIMES = "recent_finish_times";
	public static final String SPLIT_TIMES = "split_times";
	public static final String RECENT_SPLIT_TIMES = "recent_split_times";

	public Stage stage;
	public long version;

	public ArrayList<TimeTrialResult> startList = new ArrayList<TimeTrialResult>();
	public ArrayList<TimeTrialResult> finishTimes = new ArrayList<TimeTrialResult>();
	public ArrayList<TimeTrialResult> recentFinishTimes = new ArrayList<TimeTrialResult>();
	public ArrayList<TimeTrialSplit> splits = new ArrayList<TimeTrialSplit>();

	ArrayList<TimeTrialResult> fullStartList = new ArrayList<TimeTrialResult>();

	public TimeTrialResults(Stage stage)
	{
		this.stage = stage;
	}

	public void clearData()
	{
		version = 0;
		startList.clear();
		finishTimes.clear();
		recentFinishTimes.clear();
		splits.clear();
		fullStartList.clear();
	}

	/**
	 * Copies the lists (not the entries), so either object's lists can change alone.
	 */
	public void useDataFrom(TimeTrialResults other)
	{
		if (other == this) return;
		version = other.version;
		copy(other.startList, startList);
		copy(other.finishTimes, finishTimes);
		copy(other.recentFinishTimes, recentFinishTimes);
		copy(other.fullStartList, fullStartList);
		splits.clear();
		for (TimeTrialSplit split : other.splits) splits.add(split.copy());
	}

	private static void copy(ArrayList<TimeTrialResult> from, ArrayList<TimeTrialResult> to)
	{
		to.clear();
		to.addAll(from);
	}

	private ArrayList<TimeTrialResult> starters()
	{
		return (fullStartList.size() > 0) ? fullStartList : startList;
	}

	public boolean hasRiders()
	{
		if (startList.size() > 0 || fullStartList.size() > 0 || finishTimes.size() > 0) return true;
		for (TimeTrialSplit split : splits)
		{
			if (split.results.size() > 0) return true;
		}
		return false;
	}

	public boolean hasStartTimes()
	{
		for (TimeTrialResult result : starters())
		{
			if (result.startTime > 0) return true;
		}
		return false;
	}

	/**
	 * How many entries of the start list started before time.
	 */
	public long startedCount(long time)
	{
		long count = 0;
		for (TimeTrialResult result : startList)
		{
			if (result.startTime > 0 && result.startTime < time) count++;
		}
		return count;
	}

	/**
	 * The list for a screen: START_LIST, ON_COURSE, FINISH_TIMES, RECENT_FINISH_TIMES, or split
	 * number index of SPLIT_TIMES and RECENT_SPLIT_TIMES. Unknown types and indexes give an empty
	 * list.
	 */
	public ArrayList<TimeTrialResult> getDataForTypeAndIndex(String type, int index)
	{
		if (START_LIST.equals(type)) return startList;
		if (ON_COURSE.equals(type)) return onCourse();
		if (FINISH_TIMES.equals(type)) return finishTimes;
		if (RECENT_FINISH_TIMES.equals(type)) return recentFinishTimes;
		if (index >= 0 && index < splits.size())
		{
			if (SPLIT_TIMES.equals(type)) return splits.get(index).results;
			if (RECENT_SPLIT_TIMES.equals(type)) return splits.get(index).recentResults;
		}
		return new ArrayList<TimeTrialResult>();
	}

	/**
	 * Riders who have started (by the replay clock during a replay) and have no finish time, in
	 * start order.
	 */
	private ArrayList<TimeTrialResult> onCourse()
	{
		long now = System.currentTimeMillis();
		if (stage != null && stage.tour != null && stage.tour.getReplayTime() > 0) now = stage.tour.getReplayTime();
		ArrayList<TimeTrialResult> result = new ArrayList<TimeTrialResult>();
		for (TimeTrialResult starter : starters())
		{
			if (starter.startTime <= 0 || starter.startTime > now) continue;
			boolean finished = false;
			for (TimeTrialResult finisher : finishTimes)
			{
				if ((starter.rider != null && finisher.rider == starter.rider) || (starter.rider == null && starter.team != null && finisher.team == starter.team))
				{
					finished = true;
					break;
				}
			}
			if (!finished) result.add(starter);
		}
		return result;
	}
}
