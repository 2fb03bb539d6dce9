package com.welnetra.mobile.fragments;

import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Base of the team lists the tour's standings give (by stage wins, time in breaks): the standings
 * are asked for with the tour, and the list (getTourTeams) is read again each time they load.
 */
public abstract class BaseTeamsByStandingsFragment extends TeamsFragment {

	private IEventListener standingsLoadedHandler = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			setTeamsToUse(getTourTeams(tour));
		}
	};

	@Override
	public void setTour(Tour newTour) {
		// The old tour's standings stop redrawing this list before the tour is replaced.
		if (tour != null) {
			tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
		}
		super.setTour(newTour);
		if (tour != null) {
			tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			tour.getStandings();
		}
	}
}
