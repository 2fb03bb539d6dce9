package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.views.TimeTrialResultsTabView;

/**
 * The time-trial Live tab of the older layout: the race situation header above the tabs of start
 * list, splits and finish times of today's stage.
 */
public class TimeTrialSituationFragment extends BaseSituationFragment {

	private TimeTrialResultsTabView tabView;

	public TimeTrialSituationFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "Times";
		pageViewNameOverride = "Times";
		pageName = Sponsor.Situation;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tabView = new TimeTrialResultsTabView(getContext());
		// The most recent times are listed above the full lists, as in the Times tab.
		tabView.recentCount = 3;
		tabView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		tabView.setFragment(this);
		return tabView;
	}

	@Override
	protected void update() {
		super.update();
		// setStage can run before the tabs exist; onCreateView calls update again afterwards.
		if (tabView != null) {
			tabView.setStage(stage);
		}
	}
}
