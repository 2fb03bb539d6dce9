package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;

/**
 * The tour's teams, or the teams handed over as data (for example the teams of one country).
 */
public class TeamsFragment extends BaseTeamsFragment {

	public TeamsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useTour(true);
	}

	/**
	 * A list of teams is shown as given. Null means the tour's teams.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		if (ArrayList.class.isInstance(data)) {
			setTeamsToUse((ArrayList<Team>) data);
		}
	}

	@Override
	public void setTour(Tour newTour) {
		super.setTour(newTour);
		// Teams handed over as data win over the tour's teams.
		if (!ArrayList.class.isInstance(_data)) {
			setTeamsToUse(tour != null ? getTourTeams(tour) : new ArrayList<Team>());
		}
	}

	/**
	 * The tour's list this screen shows. Subclasses pick another list of the tour.
	 */
	protected ArrayList<Team> getTourTeams(Tour tour) {
		return tour.teams;
	}
}
