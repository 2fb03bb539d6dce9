package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;

/**
 * The results at one intermediate marker (climb, sprint, points or the finish line).
 */
public class CourseMarkerResultsFragment extends ResultsFragment {

	private CourseMarker marker;

	/**
	 * The stage whose results event is listened to, so it is removed from the same stage.
	 */
	private Stage markerStage;

	public CourseMarkerResultsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "CourseMarkerResultsTableViewController";
		pageName = Sponsor.Results;
		update();
	}

	/**
	 * The data must be a CourseMarker or null.
	 */
	@Override
	public void setData(Object data) {
		setMarker((CourseMarker) data);
	}

	public void setMarker(CourseMarker marker) {
		if (markerStage != null) {
			removeUpdateEvent(markerStage, "Stage_ResultsLoaded");
			markerStage = null;
		}
		this.marker = marker;
		if (marker != null && marker.course != null && marker.course.stage != null) {
			markerStage = marker.course.stage;
			addUpdateEvent(markerStage, "Stage_ResultsLoaded");
			// Asks for the stage results, which fill the marker results.
			markerStage.getResults();
		}
		update();
	}

	@Override
	protected void update() {
		results = (marker != null) ? marker.results : null;
		super.update();
	}
}
