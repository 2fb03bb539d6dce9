/*
 * Shows a stage's rider groups inside a situation screen, in a BaseListView built as the content
 * view. setStage moves the GPS, standings and live-data-access listeners to the new stage. Every
 * one of these events reruns update, which swaps in a new adapter and empty text on that view.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.adapters.RiderGroupArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class GroupsSituationFragment extends BaseSituationFragment {
	public GroupsSituationFragment() {		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = Sponsor.Situation;
	}
	
	/**
	 * Null until onCreateContentView runs, so update returns early before then.
	 */
	private BaseListView groups;
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		groups = new BaseListView(getContext());
		groups.setFragment(this);
		// Group rows here always use RidersWithJerseysFragment as their detail class.
		groups.detailClass = RidersWithJerseysFragment.class;
		return groups;
	}
	
	@Override
	public void setStage(Stage value) {
		// Detaches from the old stage and its tour before super.setStage changes the field, so
		// stale events no longer reach this fragment.
		if (stage != null)
		{
			stage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
			if (stage.tour != null) {
				stage.tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
				stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
		}
		super.setStage(value);
		if (stage != null)
		{	
			stage.addEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
			if (stage.tour != null) {
				stage.tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
				stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
		}
		update();
	}
	
	@Override
	protected void update()
	{			
		// super.update runs first, even when the list view does not exist yet.
		super.update();
		if (groups == null)
			return;		
		// Without a stage or GPS access the list gets an empty adapter; otherwise it gets a clone
		// of the stage's riderGroups.
		if (stage == null || !stage.tour.userCanSeeGps) 
			groups.setListAdapter(new RiderGroupArrayAdapter(getActivity(), new ArrayList<>()));
		else
			groups.setListAdapter(new RiderGroupArrayAdapter(getActivity(), (List)stage.riderGroups.clone()));
				
		// Bonus races get their own subscription text, and the text is cleared when access is
		// allowed or there is no stage.
		if (stage != null && !stage.tour.userCanSeeGps) {
			if (stage.tour.isBonusRace())
				groups.setEmptyText(R.string.subscription_coming_soon_message_bonus);
			else
				groups.setEmptyText(R.string.subscription_coming_soon_message);
		}
		else
			groups.setEmptyText("");
	}
	
	
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHandler();
	private class UserCanSeeLiveDataChangedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event) {
			update();
		}		
	}
	
	
	private StageGpsLoadedHandler stageGpsLoadedHandler = new StageGpsLoadedHandler();
	private class StageGpsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			update();
		}		
	}
	
	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
	private class StandingsLoadedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event) {
			update();
		}
	}
}
