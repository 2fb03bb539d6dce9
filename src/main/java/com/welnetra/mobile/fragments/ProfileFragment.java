package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.ProfileView;

/**
 * The elevation profile of a stage, or of one climb when the data is a CourseMarker. The drawing
 * and its options menu live in ProfileView; its settings are kept by the Tracker.
 */
public class ProfileFragment extends BaseStageViewFragment<ProfileView> {

	/**
	 * Set when the data is a climb; the profile then zooms in on it.
	 */
	private CourseMarker climb;

	public ProfileFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "ProfileViewController";
		pageName = Sponsor.Profile;
	}

	@Override
	protected ProfileView createStageView() {
		ProfileView profileView = new ProfileView(getActivity());
		profileView.setFragment(this);
		return profileView;
	}

	@Override
	protected void applyMenuSwitches() {
		stageView.includePauseLiveCoverage = includePauseLiveCoverage;
		stageView.includeTrackRiders = includeTrackRiders;
	}

	@Override
	public void onDestroy() {
		// Releases the stage, so its route and GPS events stop reaching the view.
		if (stageView != null) {
			stageView.setClimb(null);
			stageView.setStage(null);
			stageView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void metricChanged() {
		if (stageView != null) {
			stageView.metricChanged();
		}
	}

	/**
	 * Takes a Stage, or a CourseMarker for a climb. Other data leaves the profile unchanged.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		if (CourseMarker.class.isInstance(data)) {
			climb = (CourseMarker) data;
			setStage(climb.course != null ? climb.course.stage : null);
		} else if (data == null || Stage.class.isInstance(data)) {
			climb = null;
			setStage((Stage) data);
		}
	}

	/**
	 * Data set before onCreate is only stored; the update() in onCreate hands it to the view.
	 */
	@Override
	protected void update() {
		if (stageView == null) {
			return;
		}

		if (climb != null) {
			stageView.setClimb(climb);
		} else {
			stageView.setClimb(null);
			stageView.setStage(stage);
		}
	}
}
