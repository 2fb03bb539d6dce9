package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.BaseView;

/**
 * Base of the screens that show a stage in a view of their own (ProfileFragment, StageMapFragment).
 * The view is made once, in onCreate, and moved into a new host each time the content view is
 * rebuilt. The options menu switches are kept here and handed to the view.
 */
public abstract class BaseStageViewFragment<V extends BaseView> extends BaseFragment {

	private FrameLayout host;

	/**
	 * Null until onCreate.
	 */
	protected V stageView;

	/**
	 * When true, the options menu can offer pausing live coverage.
	 */
	protected boolean includePauseLiveCoverage = false;

	/**
	 * When true, the options menu can offer following the riders.
	 */
	protected boolean includeTrackRiders = true;

	/**
	 * Makes the view, with this fragment as its fragment.
	 */
	protected abstract V createStageView();

	/**
	 * Hands includePauseLiveCoverage and includeTrackRiders to the view, which keeps its own copies.
	 */
	protected abstract void applyMenuSwitches();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once and reused each time the content view is rebuilt.
		stageView = createStageView();
		applyMenuSwitches();

		update();
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view can have only one parent, so it leaves the old host first.
		if (host != null) {
			host.removeAllViews();
		}

		host = new FrameLayout(getActivity());
		host.addView(stageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return host;
	}

	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		update();
	}

	public void setIncludePauseLiveCoverage(boolean include) {
		includePauseLiveCoverage = include;
		if (stageView != null) {
			applyMenuSwitches();
		}
	}

	public void setIncludeTrackRiders(boolean include) {
		includeTrackRiders = include;
		if (stageView != null) {
			applyMenuSwitches();
		}
	}
}
