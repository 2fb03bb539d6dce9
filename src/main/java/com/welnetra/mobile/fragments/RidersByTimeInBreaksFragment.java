package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The riders who have spent time in breaks during the tour, in the order of the tour standings,
 * with their total time in breaks.
 */
public class RidersByTimeInBreaksFragment extends BaseRidersByStandingsFragment {

	/**
	 * The standings rows the riders were taken from; they give each rider's time.
	 */
	private ArrayList<Result> breakResults = new ArrayList<Result>();

	public RidersByTimeInBreaksFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByTimeInBreaksTableViewController";
		useTour(true);
	}

	/**
	 * The riders of the tour standings' break list, in its order.
	 */
	@Override
	protected ArrayList<Rider> getTourRiders(Tour tour) {
		breakResults = (ArrayList<Result>) tour.getStandings().breakRiders.clone();

		ArrayList<Rider> riders = new ArrayList<Rider>();
		for (Result result : breakResults) {
			if (result.rider != null) {
				riders.add(result.rider);
			}
		}
		return riders;
	}

	@Override
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riderArray) {
		return new TimeInBreaksRiderArrayAdapter(getActivity(), riderArray);
	}

	/**
	 * The index is the standings position and the value the time in breaks.
	 */
	protected class TimeInBreaksRiderArrayAdapter extends RiderArrayAdapter {
		public TimeInBreaksRiderArrayAdapter(Context context, List<Rider> objects) {
			super(context, objects);
		}

		@Override
		public String getIndex(Rider item) {
			Result result = findResult(item);
			return (result != null && result.position > 0) ? Long.toString(result.position) : null;
		}

		@Override
		public String getValue(Rider item) {
			Result result = findResult(item);
			return (result != null && result.value > 0) ? StringUtils.formatTimeOrGap(result.value, result.gap) : null;
		}

		/**
		 * Matched by rider object, since bibs may be empty.
		 */
		private Result findResult(Rider rider) {
			for (Result result : breakResults) {
				if (result.rider == rider) {
					return result;
				}
			}
			return null;
		}
	}
}
