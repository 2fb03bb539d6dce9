package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;

/**
 * The winners of one stage. The list follows the stage's results as they load.
 */
public class StageResultsFragment extends ResultsFragment {

	public StageResultsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "StageResultsTableViewController";
		pageName = Sponsor.Results;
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
		// The old stage stops refreshing this list before the stage is replaced.
		if (this.stage != null) {
			removeUpdateEvent(this.stage, "Stage_ResultsLoaded");
		}
		super.setStage(stage);
		if (this.stage != null) {
			addUpdateEvent(this.stage, "Stage_ResultsLoaded");
		}
		update();
	}

	/**
	 * Reads the winners again each time, so results that arrive later are shown.
	 */
	@Override
	protected void update() {
		results = (stage != null) ? stage.getResults().stageWinners : null;
		super.update();
	}
}
