/*
 * Presents a fixed menu of four browsing screens. Each is a nested subclass of an existing stage
 * screen that turns on the stage navigation bar and starts on today's stage or the first one.
 * update clears the items and adds them again, so repeated calls never duplicate them.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;

public class DataBrowserFragment extends BaseListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.baseName = "DataBrowser";
		this.pageViewNameOverride = "Data Browser";
		setDefaultTitle("Data Browser");
		update();
	}
	
	@Override
	protected void update() {
		if(getActivity() == null) { return; }
		removeAllItems();
		addItem(R.string.data_browser_stage_descriptions, null, null, R.drawable.stage_description, DescriptionBrowser.class, null, null);
		addItem(R.string.data_browser_stage_profiles, null, null, R.drawable.stage_profile, ProfileBrowser.class, null, null);
		addItem(R.string.data_browser_stage_maps, null, null, R.drawable.stage_map, MapBrowser.class, null, null);
		addItem(R.string.data_browser_tour_standings, null, null, R.drawable.stage_standings, StandingsBrowser.class, null, null);
		doneAddingItems();
	}
	
	public static class DescriptionBrowser extends StageDescriptionFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.showStageNavigationBar(true);
			this.useTodaysStageOrFirst(true);
		}
	}
	
	public static class ProfileBrowser extends ProfileFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Turns off the pause live coverage and track riders options, as the map browser also
			// does.
			setIncludePauseLiveCoverage(false);
			setIncludeTrackRiders(false);
			this.showStageNavigationBar(true);
			this.useTodaysStageOrFirst(true);
		}
	}
	
	public static class MapBrowser extends StageMapFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setIncludePauseLiveCoverage(false);
			setIncludeTrackRiders(false);
			this.showStageNavigationBar(true);
			// The map browser sets this through the static helper and clears it again in
			// onDestroy, before the base teardown.
			IStageClientUtils.useTodaysStageOrFirst(this, true);
		}
		
		@Override
		public void onDestroy() {
			IStageClientUtils.useTodaysStageOrFirst(this, false);
			super.onDestroy();
		}
	}
	
	public static class StandingsBrowser extends ResultsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.showStageNavigationBar(true);
			this.useTodaysStageOrFirst(true);
		}
		
		@Override 
		public void setStage(Stage stage) {
			// The old stage's event is removed before super.setStage replaces this.stage, since
			// after that call the field points at the new stage.
			if(this.stage != null) {
				this.removeUpdateEvent(this.stage, "Stage_StandingsLoaded");
			}
			super.setStage(stage);
			if(this.stage != null) {
				this.addUpdateEvent(this.stage, "Stage_StandingsLoaded");
				// Shows the new stage's GC leaders from its current standings.
				this.setResults(this.stage.getStandings().gcLeaders);
			}
		}
	}
}
