/*
 * Shows a searchable list of riders, with RiderFragment as the detail screen. setData takes the
 * rider list from a Team, a RiderGroup, the team of a Result or TimeTrialResult, or a plain
 * ArrayList. setRiders stores that list and calls update. update builds the adapter from a copy of
 * the list through getRiderListAdapter, which subclasses override to change how rows look.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;

public class RidersFragment extends BaseListFragment{
	private ArrayList<Rider> ridersProvided;
	
	public RidersFragment(){
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersTableViewController";

		setEmptyText(R.string.riders_empty_text);
		
    	detailClass = RiderFragment.class; 

		setSearchBarEnabled(true);
		setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
		setSearchHintText(getResourceString(R.string.search_hint_riders));
		
		// Favorite and fantasy changes on the tour that is current at creation, and the Tracker's
		// highlight setting, are registered as update events.
		if (Tracker.getInstance().tour != null) {
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
		}
		addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");
		
		update();
	}
	
	public void setData(Object data) {
		super.setData(data);
		if (Team.class.isInstance(_data)) {
			setRiders(((Team)_data).riders); 
			setTitle(((Team)_data).name);
		} else if (RiderGroup.class.isInstance(_data)) {
			setRiders(((RiderGroup)_data).riders); 
			setTitle(((RiderGroup)_data).fancyName);
		} else if (Result.class.isInstance(_data) && ((Result)_data).team != null) {
			setRiders(((Result)_data).team.riders);
			setTitle(((Result)_data).team.name);
		} else if (TimeTrialResult.class.isInstance(_data) && ((TimeTrialResult)_data).team != null) {
			setRiders(((TimeTrialResult)_data).team.riders);
			setTitle(((TimeTrialResult)_data).team.name);
		} else if (ArrayList.class.isInstance(_data)) {
			setRiders((ArrayList<Rider>)_data);
		}
	}
	
	public void setRiders(ArrayList<Rider> newRidersProvided) {
		ridersProvided = newRidersProvided;
		update();
	}

	protected void update(){
		if (getActivity() == null) { return; }
		if(created && ridersProvided != null) {
			// ArrayList.clone makes a shallow copy, so the adapter gets its own list while the
			// Rider objects stay shared.
			setListAdapter(getRiderListAdapter((ArrayList<Rider>)ridersProvided.clone()));
		}
	}
	
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riderArray) { return new RiderArrayAdapter(getActivity(), riderArray); }
}
