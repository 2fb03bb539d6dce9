package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour's riders in general classification order, with their position. The tour sorts its
 * rider list by position whenever standings load.
 */
public class RidersByPositionFragment extends BaseRidersByStandingsFragment {

	public RidersByPositionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByPositionTableViewController";
		useTour(true);
	}

	@Override
	protected ArrayList<Rider> getTourRiders(Tour tour) {
		return tour.riders;
	}

	@Override
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riderArray) {
		return new PositionRiderArrayAdapter(getActivity(), riderArray);
	}

	/**
	 * The position goes in the index. Riders without a position (0) or out of the race have none.
	 */
	protected class PositionRiderArrayAdapter extends RiderArrayAdapter {
		public PositionRiderArrayAdapter(Context context, List<Rider> objects) {
			super(context, objects);
		}

		@Override
		public String getIndex(Rider item) {
			return (item.position > 0 && item.position != Rider.Position_DNF) ? Long.toString(item.position) : null;
		}
	}
}
