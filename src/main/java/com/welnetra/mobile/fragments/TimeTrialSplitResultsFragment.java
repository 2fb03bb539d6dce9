package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.TimeTrialResultsListView;

import java.util.ArrayList;

/**
 * The times at one time-trial split, given as the split's result list.
 */
public class TimeTrialSplitResultsFragment extends BaseListFragment {

	private ArrayList<TimeTrialResult> splitResults;

	public TimeTrialSplitResultsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "TimeTrialSplitResultsTableViewController";
		setEmptyText(R.string.timetrial_split_empty_text);

		if (Tracker.getInstance().tour != null) {
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
		}
		addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");

		update();
	}

	/**
	 * The data must be a list of TimeTrialResult, or null.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		splitResults = (ArrayList<TimeTrialResult>) data;
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null || !created || splitResults == null) {
			return;
		}

		// The adapter gets a copy, so later changes to the marker's list leave it alone.
		ArrayList<TimeTrialResult> results = (ArrayList<TimeTrialResult>) splitResults.clone();
		setListAdapter(TimeTrialResultsListView.sGetListAdapterForType(getActivity(), TimeTrialResults.SPLIT_TIMES, results));

		// A rider opens the rider page, a team opens its riders.
		detailClass = null;
		if (results.size() > 0) {
			if (results.get(0).rider != null) {
				detailClass = RiderFragment.class;
			} else if (results.get(0).team != null) {
				detailClass = RidersFragment.class;
			}
		}
	}
}
