package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * The times at one intermediate check of a time trial, distance in miles from the start: results
 * fastest first, recentResults most recent first.
 */
public class TimeTrialSplit
{
	public double distance;
	public ArrayList<TimeTrialResult> results = new ArrayList<TimeTrialResult>();
	public ArrayList<TimeTrialResult> recentResults = new ArrayList<TimeTrialResult>();

	TimeTrialSplit copy()
	{
		TimeTrialSplit split = new TimeTrialSplit();
		split.distance = distance;
		split.results.addAll(results);
		split.recentResults.addAll(recentResults);
		return split;
	}
}
