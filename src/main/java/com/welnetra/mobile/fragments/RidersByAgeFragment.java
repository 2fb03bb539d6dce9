/*
 * onCreate calls useTour(true); each setTour call then passes the tour's riders to the base class
 * for grouping.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;

/**
 * The tour's riders grouped by age.
 */
public class RidersByAgeFragment extends BaseRidersByAgeFragment {

	public RidersByAgeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useTour(true);
	}

	@Override
	public void setTour(Tour newTour) {
		super.setTour(newTour);
		// A null tour sets no riders here.
		if (tour != null) {
			setRidersToUse(tour.riders);
		}
	}
}
