package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Stage;

/**
 * The riders who spent time in breaks during one stage, with that time, from the stage's
 * standings.
 */
public class StageBreakRidersFragment extends ResultsFragment {

	public StageBreakRidersFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "StageBreakRidersTableViewController";
		update();
	}

	/**
	 * The data must be a Stage or null.
	 */
	@Override
	public void setData(Object data) {
		setStage((Stage) data);
	}

	@Override
	public void setStage(Stage stage) {
		if (this.stage != null) {
			removeUpdateEvent(this.stage, "Stage_StandingsLoaded");
		}
		super.setStage(stage);
		if (this.stage != null) {
			addUpdateEvent(this.stage, "Stage_StandingsLoaded");
		}
		update();
	}

	/**
	 * Reads the list again each time, so standings that arrive later are shown.
	 */
	@Override
	protected void update() {
		results = (stage != null) ? stage.getStandings().breakRiders : null;
		super.update();
	}
}
