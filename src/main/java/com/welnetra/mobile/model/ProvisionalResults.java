package com.welnetra.mobile.model;

/**
 * Unofficial results for the stage being raced (stage): its finishing order in stageWinners and
 * the classifications as they stand, published before the official ones.
 */
public class ProvisionalResults extends Standings
{
	public ProvisionalResults(Stage stage)
	{
		super(stage);
	}

	public boolean hasData()
	{
		for (java.util.ArrayList<Result> list : lists())
		{
			if (list.size() > 0) return true;
		}
		return false;
	}
}
