package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * The standings of the current tour, the root of the Standings tab (and of the one-day results
 * tab). The list is rebuilt when the tour's standings, provisional results or virtual standings
 * load.
 */
public class TourStandingsFragment extends StandingsFragment {

    /**
     * A single instance, so removeEventListener gets the object that addEventListener was given.
     */
    private IEventListener standingsChangedListener = new StandingsChangedListener();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        useTour(true);
    }

    /**
     * Listeners move from the old tour to the new one, so only the current tour's loads rebuild
     * the list.
     */
    @Override
    public void setTour(Tour tour) {
        if (this.tour != null) {
            this.tour.removeEventListener("Tour_StandingsLoaded", standingsChangedListener);
            this.tour.removeEventListener("Tour_ProvisionalResultsLoaded", standingsChangedListener);
            this.tour.removeEventListener("Tour_VirtualStandingsLoaded", standingsChangedListener);
        }
        super.setTour(tour);
        if (this.tour != null) {
            this.tour.addEventListener("Tour_StandingsLoaded", standingsChangedListener);
            this.tour.addEventListener("Tour_ProvisionalResultsLoaded", standingsChangedListener);
            this.tour.addEventListener("Tour_VirtualStandingsLoaded", standingsChangedListener);
            setStandings(this.tour.getStandings());
        }
    }

    private class StandingsChangedListener implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            if (tour != null) {
                setStandings(tour.getStandings());
            }
        }
    }
}
