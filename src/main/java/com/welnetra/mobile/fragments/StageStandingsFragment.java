package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;

/**
 * The standings at the end of one stage. No tour is set, so the rows refresh on the stage's own
 * standings event.
 */
public class StageStandingsFragment extends StandingsFragment {

	public StageStandingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "StageStandingsTableViewController";
		pageName = Sponsor.Standings;
	}

	/**
	 * The data must be a Stage or null.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		setStage((Stage) data);
	}

	@Override
	public void setStage(Stage stage) {
		if (this.stage != null) {
			removeUpdateEvent(this.stage, "Stage_StandingsLoaded");
		}
		super.setStage(stage);
		if (this.stage != null) {
			// The standings object is filled in place when they load, so setting it once is enough.
			addUpdateEvent(this.stage, "Stage_StandingsLoaded");
			setStandings(this.stage.getStandings());
		}
	}
}
