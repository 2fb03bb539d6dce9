package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The teams whose riders have spent time in breaks during the tour, in the order of the tour
 * standings, with their total time in breaks.
 */
public class TeamsByTimeInBreaksFragment extends BaseTeamsByStandingsFragment {

	/**
	 * The standings rows the teams were taken from; they give each team's time.
	 */
	private ArrayList<Result> breakResults = new ArrayList<Result>();

	public TeamsByTimeInBreaksFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "TeamsByTimeInBreaksTableViewController";
	}

	/**
	 * The teams of the tour standings' break list, in its order.
	 */
	@Override
	protected ArrayList<Team> getTourTeams(Tour tour) {
		breakResults = (ArrayList<Result>) tour.getStandings().breakTeams.clone();

		ArrayList<Team> teams = new ArrayList<Team>();
		for (Result result : breakResults) {
			if (result.team != null) {
				teams.add(result.team);
			}
		}
		return teams;
	}

	@Override
	protected TeamArrayAdapter getTeamListAdapter(ArrayList<Team> teams) {
		return new TimeInBreaksTeamArrayAdapter(getActivity(), teams, useJerseys);
	}

	/**
	 * The index is the standings position and the value the time in breaks.
	 */
	protected class TimeInBreaksTeamArrayAdapter extends TeamArrayAdapter {
		public TimeInBreaksTeamArrayAdapter(Context context, List<Team> objects, boolean useJerseys) {
			super(context, objects, useJerseys);
		}

		@Override
		public String getIndex(Team item) {
			Result result = findResult(item);
			return (result != null && result.position > 0) ? Long.toString(result.position) : null;
		}

		@Override
		public String getValue(Team item) {
			Result result = findResult(item);
			return (result != null && result.value > 0) ? StringUtils.formatTimeOrGap(result.value, result.gap) : null;
		}

		private Result findResult(Team team) {
			for (Result result : breakResults) {
				if (result.team == team) {
					return result;
				}
			}
			return null;
		}
	}
}
