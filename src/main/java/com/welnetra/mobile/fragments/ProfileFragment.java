package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.ProfileView;

/**
 * The elevation profile of a stage, or of one climb when the data is a CourseMarker. The drawing
 * and its options menu live in ProfileView; its settings are kept by the Tracker.
 */
public class ProfileFragment extends BaseFragment {

	private FrameLayout host;

	private ProfileView profileView;

	/**
	 * Set when the data is a climb; the profile then zooms in on it.
	 */
	private CourseMarker climb;

	/**
	 * When true, the options menu can offer pausing live coverage.
	 */
	protected boolean includePauseLiveCoverage = false;

	/**
	 * When true, the options menu can offer following the riders.
	 */
	protected boolean includeTrackRiders = true;

	public ProfileFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "ProfileViewController";
		pageName = Sponsor.Profile;

		// Created once and reused each time the content view is rebuilt.
		profileView = new ProfileView(getActivity());
		profileView.setFragment(this);
		profileView.includePauseLiveCoverage = includePauseLiveCoverage;
		profileView.includeTrackRiders = includeTrackRiders;

		update();
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The profile view can have only one parent, so it leaves the old host first.
		if (host != null) {
			host.removeAllViews();
		}

		host = new FrameLayout(getActivity());
		host.addView(profileView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return host;
	}

	@Override
	public void onDestroy() {
		// Releases the stage, so its route and GPS events stop reaching the view.
		if (profileView != null) {
			profileView.setClimb(null);
			profileView.setStage(null);
			profileView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void metricChanged() {
		if (profileView != null) {
			profileView.metricChanged();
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

	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		update();
	}

	public void setIncludePauseLiveCoverage(boolean include) {
		includePauseLiveCoverage = include;
		if (profileView != null) {
			profileView.includePauseLiveCoverage = include;
		}
	}

	public void setIncludeTrackRiders(boolean include) {
		includeTrackRiders = include;
		if (profileView != null) {
			profileView.includeTrackRiders = include;
		}
	}

	/**
	 * Data set before onCreate is only stored; the update() in onCreate hands it to the view.
	 */
	@Override
	protected void update() {
		if (profileView == null) {
			return;
		}

		if (climb != null) {
			profileView.setClimb(climb);
		} else {
			profileView.setClimb(null);
			profileView.setStage(stage);
		}
	}
}
