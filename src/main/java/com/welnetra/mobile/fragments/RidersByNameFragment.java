/*
 * onCreate calls useTour(true); each setTour call then lists the tour's riders from its
 * ridersByName list.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;

/**
 * The tour's riders in name order.
 */
public class RidersByNameFragment extends RidersFragment {

	public RidersByNameFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByNameTableViewController";
		useTour(true);
	}

	@Override
	public void setTour(Tour newTour) {
		super.setTour(newTour);
		// A null tour gives an empty list, so riders of the previous tour do not stay listed.
		setRiders(tour != null ? tour.ridersByName : new ArrayList<Rider>());
	}
}
