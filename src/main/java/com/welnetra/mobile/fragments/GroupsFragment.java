/*
 * Lists a stage's rider groups, or an empty list with a subscription message when the stage's tour
 * does not allow GPS data. setStage moves three listeners from the old stage to the new one: stage
 * GPS loaded, tour standings loaded and tour live-data access changed. Each of them just calls
 * update, which builds a new adapter every time.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderGroupArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends BaseListFragment {
	/**
	 * This is static and read only in onCreate, so a change affects only fragments created
	 * afterwards. true selects RidersWithJerseysFragment as detailClass, and false selects
	 * RidersFragment.
	 */
	public static boolean ShowJerseys = true;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		baseName = "Groups";
		pageViewNameOverride = "Groups";
		pageName = Sponsor.Groups;
		detailClass = this.ShowJerseys ? RidersWithJerseysFragment.class : RidersFragment.class;
		update();
	}
	
	@Override
	protected void metricChanged() {
		update();
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		setStage((Stage) data);
	}
	
	@Override
	public void setStage(Stage value) {
		// The listeners come off the old stage and its tour before super.setStage replaces the
		// field, so those objects stop triggering updates here.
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
			disableClicks = false;
		}
		update();
	}
	
	@Override
	protected void update()
	{	
		// Without an activity there is no context for an adapter, so update does nothing.
		if (getActivity() == null)
			return;
		// The adapter is set only once created is true, but the empty text below is set either
		// way.
		if (created) {
			// Without a stage or GPS access the list gets an empty adapter. Otherwise it gets a
			// copy of riderGroups made by clone(), not the stage's own list object.
			if (stage == null || !stage.tour.userCanSeeGps) 
				setListAdapter(new RiderGroupArrayAdapter(getActivity(), new ArrayList<>()));
			else
				setListAdapter(new RiderGroupArrayAdapter(getActivity(), (List)stage.riderGroups.clone()));
				
		}
		// Bonus races get their own subscription text; when access is allowed or there is no
		// stage, the empty text is cleared.
		if (stage != null && !stage.tour.userCanSeeGps) {
			if (stage.tour.isBonusRace())
				setEmptyText(R.string.subscription_coming_soon_message_bonus);
			else
				setEmptyText(R.string.subscription_coming_soon_message);
		}
		else
			setEmptyText("");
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
