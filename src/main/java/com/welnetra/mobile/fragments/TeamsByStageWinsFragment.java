/*
 * Shows the tour's teamsByStageWins list through the standings base fragment: getTourTeams picks
 * that list, and getTeamListAdapter wraps it in an adapter whose value column is each team's
 * stage-win count.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * The teams that have won stages, most wins first, with their number of wins.
 */
public class TeamsByStageWinsFragment extends BaseTeamsByStandingsFragment {

	public TeamsByStageWinsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned after super.onCreate returns, so this name is the one that stays in place.
		baseName = "TeamsByStageWinsTableViewController";
	}

	@Override
	protected ArrayList<Team> getTourTeams(Tour tour) {
		return tour.teamsByStageWins;
	}

	@Override
	protected TeamArrayAdapter getTeamListAdapter(ArrayList<Team> teams) {
		return new StageWinsTeamArrayAdapter(getActivity(), teams, useJerseys);
	}

	/**
	 * The value is the number of stage wins.
	 */
	protected class StageWinsTeamArrayAdapter extends TeamArrayAdapter {
		public StageWinsTeamArrayAdapter(Context context, List<Team> objects, boolean useJerseys) {
			super(context, objects, useJerseys);
		}

		@Override
		public String getValue(Team item) {
			// stageWins is a long written as plain decimal digits, so 3 wins shows as "3".
			return Long.toString(item.stageWins);
		}
	}
}
