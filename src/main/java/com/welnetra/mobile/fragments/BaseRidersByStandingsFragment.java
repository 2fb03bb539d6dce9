package com.welnetra.mobile.fragments;

import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

/**
 * Base of the rider lists the tour's standings give (by position, stage wins, time in breaks): the
 * standings are asked for with the tour, and the list is read again each time they load.
 */
public abstract class BaseRidersByStandingsFragment extends RidersFragment {

	private IEventListener standingsLoadedHandler = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			showTourRiders();
		}
	};

	/**
	 * The tour's list this screen shows.
	 */
	protected abstract ArrayList<Rider> getTourRiders(Tour tour);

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
		showTourRiders();
	}

	private void showTourRiders() {
		setRiders(tour != null ? getTourRiders(tour) : new ArrayList<Rider>());
	}
}
