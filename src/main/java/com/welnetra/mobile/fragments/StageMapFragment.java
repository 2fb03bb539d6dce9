package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.StageMapView;

/**
 * The map of a stage: route, markers and, while the stage is live or replaying, the rider groups.
 * The map and its options menu live in StageMapView.
 */
public class StageMapFragment extends BaseStageViewFragment<StageMapView> {

	public StageMapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "StageMapViewController";
		pageName = Sponsor.Map;
	}

	@Override
	protected StageMapView createStageView() {
		StageMapView mapView = new StageMapView(getActivity());
		mapView.setFragment(this);
		return mapView;
	}

	@Override
	protected void applyMenuSwitches() {
		stageView.includePauseLiveCoverage = includePauseLiveCoverage;
		stageView.includeTrackRiders = includeTrackRiders;
	}

	@Override
	public void onResume() {
		// The map view gets the fragment's resume, pause and destroy calls.
		stageView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		stageView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the stage, so its route and GPS events stop reaching the map.
		stageView.setStage(null);
		stageView.onDestroy();
		super.onDestroy();
	}

	/**
	 * The data must be a Stage or null.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		setStage((Stage) data);
	}

	/**
	 * A stage set before onCreate is only stored; the update() in onCreate hands it to the map.
	 */
	@Override
	protected void update() {
		if (stageView != null) {
			stageView.setStage(stage);
		}
	}
}
