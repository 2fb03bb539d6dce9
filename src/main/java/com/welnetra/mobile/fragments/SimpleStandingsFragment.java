/*
 * Shows a tour's GC leaders as the result list, falling back to provisional stage winners and then
 * to an empty list. setTour moves one shared listener from the old tour to the new one. Each
 * standings or provisional-results event then reruns updateResults.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class SimpleStandingsFragment extends BaseResultsFragment {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useTour(true);
    }

    public void setTour(Tour tour) {
        // Detaches from the old tour and clears the list before switching, so events from the old
        // tour no longer change this view.
        if (this.tour != null) {
            this.tour.removeEventListener("Tour_StandingsLoaded", somethingChangedListener);
            this.tour.removeEventListener("Tour_ProvisionalResultsLoaded", somethingChangedListener);
            setResults(null);
        }
        super.setTour(tour);
        if (this.tour != null) {
            this.tour.addEventListener("Tour_StandingsLoaded", somethingChangedListener);
            this.tour.addEventListener("Tour_ProvisionalResultsLoaded", somethingChangedListener);
            updateResults();
        }
    }


    /**
     * One instance is kept so that the same reference is passed to both addEventListener and
     * removeEventListener.
     */
    private IEventListener somethingChangedListener = new UpdateListener();


    private void updateResults() {
        ArrayList results;
        if (tour != null && tour.getStandings().gcLeaders.size() > 0) {
            results = tour.getStandings().gcLeaders;
        } else if (tour != null && tour.getProvisionalResults().stageWinners.size() > 0) {
            results = tour.getProvisionalResults().stageWinners;
        } else {
            results = new ArrayList();
        }
        setResults(results);
    }


    private class UpdateListener implements IEventListener {

        public void handleEvent(Event _evt) {
            updateResults();
        }
    }


}
