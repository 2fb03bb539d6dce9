package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The riders who have won stages, most wins first, with their number of wins. The tour counts the
 * wins each time standings load.
 */
public class RidersByStageWinsFragment extends RidersFragment {

	private IEventListener standingsLoadedHandler = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			update();
		}
	};

	public RidersByStageWinsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByStageWinsTableViewController";
		useTour(true);
	}

	@Override
	public void setTour(Tour newTour) {
		if (tour != null) {
			tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
		}
		super.setTour(newTour);
		if (tour != null) {
			tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			tour.getStandings();
		}
		setRiders(tour != null ? tour.ridersByStageWins : new ArrayList<Rider>());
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
