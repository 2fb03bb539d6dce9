package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * A stage's own results: the finishing order (stageWinners), who took what at each climb, sprint
 * and points marker (one list per marker in course order; the entry after the last marker is the
 * finish), the riders who left the race on this stage and the stage's fantasy points.
 */
public class Results
{
	public Stage stage;
	public long version;

	public ArrayList<Result> stageWinners = new ArrayList<Result>();
	public ArrayList<Result> dnf = new ArrayList<Result>();
	public ArrayList<Result> fantasyRiders = new ArrayList<Result>();
	public ArrayList<ArrayList<Result>> komWinners = new ArrayList<ArrayList<Result>>();
	public ArrayList<ArrayList<Result>> sprintWinners = new ArrayList<ArrayList<Result>>();
	public ArrayList<ArrayList<Result>> pointsWinners = new ArrayList<ArrayList<Result>>();

	public Results(Stage stage)
	{
		this.stage = stage;
	}

	public void clearData()
	{
		version = 0;
		stageWinners.clear();
		dnf.clear();
		fantasyRiders.clear();
		komWinners.clear();
		sprintWinners.clear();
		pointsWinners.clear();
	}

	public void useDataFrom(Results other)
	{
		version = other.version;
		stageWinners.clear();
		stageWinners.addAll(other.stageWinners);
		dnf.clear();
		dnf.addAll(other.dnf);
		fantasyRiders.clear();
		fantasyRiders.addAll(other.fantasyRiders);
		komWinners.clear();
		komWinners.addAll(other.komWinners);
		sprintWinners.clear();
		sprintWinners.addAll(other.sprintWinners);
		pointsWinners.clear();
		pointsWinners.addAll(other.pointsWinners);
	}
}
