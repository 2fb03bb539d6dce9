package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * The riders who have won stages, most wins first, with their number of wins. The tour counts the
 * wins each time standings load.
 */
public class RidersByStageWinsFragment extends BaseRidersByStandingsFragment {

	public RidersByStageWinsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByStageWinsTableViewController";
		useTour(true);
	}

	@Override
	protected ArrayList<Rider> getTourRiders(Tour tour) {
		return tour.ridersByStageWins;
	}

	@Override
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riderArray) {
		return new StageWinsRiderArrayAdapter(getActivity(), riderArray);
	}

	/**
	 * The value is the number of stage wins.
	 */
	protected class StageWinsRiderArrayAdapter extends RiderArrayAdapter {
		public StageWinsRiderArrayAdapter(Context context, List<Rider> objects) {
			super(context, objects);
		}

		@Override
		public String getValue(Rider item) {
			return Long.toString(item.stageWins);
		}
	}
}
