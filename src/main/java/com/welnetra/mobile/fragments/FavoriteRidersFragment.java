package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;

/**
 * The riders the user marked as favourites. The tour keeps that list up to date, and RidersFragment
 * already redraws on every favourite change.
 */
public class FavoriteRidersFragment extends RidersFragment {

	public FavoriteRidersFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "FavoriteRidersTableViewController";
		useTour(true);
	}

	@Override
	public void setTour(Tour newTour) {
		super.setTour(newTour);
		setRiders(tour != null ? tour.favoriteRiders : new ArrayList<Rider>());
	}
}
