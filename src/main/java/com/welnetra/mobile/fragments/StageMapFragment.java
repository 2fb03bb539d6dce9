package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.StageMapView;

/**
 * The map of a stage: route, markers and, while the stage is live or replaying, the rider groups.
 * The map and its options menu live in StageMapView.
 */
public class StageMapFragment extends BaseFragment {

	private FrameLayout host;

	private StageMapView mapView;

	/**
	 * When true, the options menu can offer pausing live coverage.
	 */
	protected boolean includePauseLiveCoverage = false;

	/**
	 * When true, the options menu can offer following the riders.
	 */
	protected boolean includeTrackRiders = true;

	public StageMapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "StageMapViewController";
		pageName = Sponsor.Map;

		// Created once and reused each time the content view is rebuilt.
		mapView = new StageMapView(getActivity());
		mapView.setFragment(this);
		mapView.includePauseLiveCoverage = includePauseLiveCoverage;
		mapView.includeTrackRiders = includeTrackRiders;

		update();
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map can have only one parent, so it leaves the old host first.
		if (host != null) {
			host.removeAllViews();
		}

		host = new FrameLayout(getActivity());
		host.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return host;
	}

	@Override
	public void onResume() {
		// The map view gets the fragment's resume, pause and destroy calls.
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the stage, so its route and GPS events stop reaching the map.
		mapView.setStage(null);
		mapView.onDestroy();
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

	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		update();
	}

	public void setIncludePauseLiveCoverage(boolean include) {
		includePauseLiveCoverage = include;
		if (mapView != null) {
			mapView.includePauseLiveCoverage = include;
		}
	}

	public void setIncludeTrackRiders(boolean include) {
		includeTrackRiders = include;
		if (mapView != null) {
			mapView.includeTrackRiders = include;
		}
	}

	/**
	 * A stage set before onCreate is only stored; the update() in onCreate hands it to the map.
	 */
	@Override
	protected void update() {
		if (mapView != null) {
			mapView.setStage(stage);
		}
	}
}
