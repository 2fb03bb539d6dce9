package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;

/**
 * A searchable list of teams. Subclasses choose the teams through setTeamsToUse. Selecting a row
 * opens TeamFragment.
 */
public class BaseTeamsFragment extends BaseListFragment {

	protected ArrayList<Team> teamsToUse;

	/**
	 * Team jerseys as row images when true, flags when false. Read on every update.
	 */
	protected boolean useJerseys = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "TeamsTableViewController";

		setEmptyText(R.string.teams_empty_text);

		detailClass = TeamFragment.class;

		setSearchBarEnabled(true);
		setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
		setSearchHintText(getResourceString(R.string.search_hint_teams));

		// Tour events are bound to the tour present at creation, as in RidersFragment.
		if (Tracker.getInstance().tour != null) {
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
		}
		addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");

		update();
	}

	protected void setTeamsToUse(ArrayList<Team> teams) {
		teamsToUse = teams;
		update();
	}

	/**
	 * Teams set before creation are only stored; the update() in onCreate shows them.
	 */
	@Override
	protected void update() {
		if (getActivity() == null) {
			return;
		}

		if (created && teamsToUse != null) {
			// The adapter gets its own list; the teams themselves are shared.
			setListAdapter(getTeamListAdapter((ArrayList<Team>) teamsToUse.clone()));
		}
	}

	protected TeamArrayAdapter getTeamListAdapter(ArrayList<Team> teams) {
		return new TeamArrayAdapter(getActivity(), teams, useJerseys);
	}
}
