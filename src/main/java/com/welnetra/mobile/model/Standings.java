/*
 * Holds the result lists for each classification plus three single picks, and changes them only in
 * place. clearData resets every field but stage, and useDataFrom overwrites this object from
 * another, so anyone holding this instance sees the new data. Both methods walk the fourteen lists
 * through lists(), which returns them in one fixed order, so the i-th list of two objects is the
 * same classification.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * The classifications after a stage (stage null for the tour's current standings). timestamp and
 * version come from the feed and are used to drop stale answers.
 */
public class Standings
{
	public Stage stage;
	public long timestamp;
	public long version;

	public ArrayList<Result> gcLeaders = new ArrayList<Result>();
	public ArrayList<Result> youngLeaders = new ArrayList<Result>();
	public ArrayList<Result> combinationLeaders = new ArrayList<Result>();
	public ArrayList<Result> komLeaders = new ArrayList<Result>();
	public ArrayList<Result> sprintLeaders = new ArrayList<Result>();
	public ArrayList<Result> pointsLeaders = new ArrayList<Result>();
	public ArrayList<Result> teamLeaders = new ArrayList<Result>();
	public ArrayList<Result> bestRiders = new ArrayList<Result>();
	public ArrayList<Result> mostAggressiveRiders = new ArrayList<Result>();
	public ArrayList<Result> mostCourageousRiders = new ArrayList<Result>();
	public ArrayList<Result> dnf = new ArrayList<Result>();
	public ArrayList<Result> breakRiders = new ArrayList<Result>();
	public ArrayList<Result> breakTeams = new ArrayList<Result>();
	public ArrayList<Result> stageWinners = new ArrayList<Result>();

	/**
	 * Single picks kept beside the lists of the same name; clearData nulls them and useDataFrom
	 * copies the references.
	 */
	public Result bestRider;
	public Result mostAggressiveRider;
	public Result mostCourageousRider;

	public Standings(Stage stage)
	{
		this.stage = stage;
	}

	/**
	 * Empties every list and value; stage stays.
	 */
	public void clearData()
	{
		timestamp = 0;
		version = 0;
		for (ArrayList<Result> list : lists()) list.clear();
		bestRider = null;
		mostAggressiveRider = null;
		mostCourageousRider = null;
	}

	/**
	 * Copies everything, stage included, into this object, so holders of it see the new data.
	 */
	public void useDataFrom(Standings other)
	{
		stage = other.stage;
		timestamp = other.timestamp;
		version = other.version;
		ArrayList<ArrayList<Result>> mine = lists();
		ArrayList<ArrayList<Result>> theirs = other.lists();
		for (int i = 0; i < mine.size(); i++)
		{
			// Needed when other is this: clearing first and then adding from the same list would
			// leave it empty.
			if (mine.get(i) == theirs.get(i)) continue;
			mine.get(i).clear();
			mine.get(i).addAll(theirs.get(i));
		}
		bestRider = other.bestRider;
		mostAggressiveRider = other.mostAggressiveRider;
		mostCourageousRider = other.mostCourageousRider;
	}

	/**
	 * Builds a fresh list of references to the live field lists on each call, so clearing an entry
	 * clears the field itself. A list field left out here is skipped by both clearData and
	 * useDataFrom.
	 */
	ArrayList<ArrayList<Result>> lists()
	{
		ArrayList<ArrayList<Result>> lists = new ArrayList<ArrayList<Result>>();
		lists.add(gcLeaders);
		lists.add(youngLeaders);
		lists.add(combinationLeaders);
		lists.add(komLeaders);
		lists.add(sprintLeaders);
		lists.add(pointsLeaders);
		lists.add(teamLeaders);
		lists.add(bestRiders);
		lists.add(mostAggressiveRiders);
		lists.add(mostCourageousRiders);
		lists.add(dnf);
		lists.add(breakRiders);
		lists.add(breakTeams);
		lists.add(stageWinners);
		return lists;
	}
}
