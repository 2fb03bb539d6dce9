/*
 * A list fragment that shows a race situation header for one stage and, when the stage has a live
 * message, a summary text in place of the list content. updateStats is the single refresh path,
 * driven by onCreate, onResume, metric changes, update, stage replacement, stage/tour/tracker
 * events and an optional repeating timer. setStage moves the shared updateStatsHandler from the
 * old stage to the new one, so events from only the current stage cause refreshes.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.RaceSituationView;

import java.util.Timer;

public class BaseRaceSituationFragment extends BaseListFragment {
	protected boolean ignoreStageMessage = false;
	protected boolean hideHeader = false;
	private UpdateStatsHandler updateStatsHandler = new UpdateStatsHandler();
	private Timer updateTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content frame named here is the same view getContainerView hides when a summary
		// message is shown.
		root_layout = R.layout.base_race_situation_fragment_layout;
		root_layout_content_id = R.id.base_race_situation_fragment_layout_frame;
		if (Tracker.getInstance().getParamBooleanForKey("race_situation_show_welcome_before_stage_start", false)) {
			TaskUtils.ITask updateTask = new TaskUtils.ITask() {
				@Override
				public void run() {
					updateStats();
				}
			};
			// Both timing values are 60 * 1000 = 60000 ms, one minute; the timer is kept so
			// onDestroy can cancel it.
			updateTimer = TaskUtils.runTaskInMainThread(updateTask, 60 * 1000L, 60 * 1000L);
		}
		// Before hostView holds the three views this call has no effect; onResume and setStage
		// repeat it later.
		updateStats();
	}
	
	@Override
	public void onDestroy() {
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void metricChanged() {
		updateStats();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateStats();
	}
		
	@Override
	public void setData(Object obj) {
		super.setData(obj);
		// A non-Stage object makes this cast throw, so setData accepts only a Stage or null.
		setStage((Stage)obj);
	}
		
	@Override
	public void setStage(Stage v) {
		if (stage != null) {
			// The same handler instance was registered, so these removals detach exactly what the
			// previous setStage added.
			Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", updateStatsHandler);
			stage.removeEventListener("Stage_LiveChanged", updateStatsHandler);
			stage.removeEventListener("Stage_ResultsLoaded", updateStatsHandler);
			stage.tour.removeEventListener("Tour_StandingsLoaded", updateStatsHandler);
			Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", updateStatsHandler);
			
			// release the stage held by the race situation view
			if (getRaceSituationView() != null) {
				getRaceSituationView().setStage(null);
			}
		}
		
		super.setStage(v);

		if (stage != null) {
			stage.addEventListener("Stage_LiveChanged", updateStatsHandler);
			stage.addEventListener("Stage_ResultsLoaded", updateStatsHandler);			
			stage.tour.addEventListener("Tour_StandingsLoaded", updateStatsHandler);
			Tracker.getInstance().addEventListener("Tracker_ParamsChanged", updateStatsHandler);
			Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", updateStatsHandler);
		}
		// Runs even when the new stage is null, so the header and summary are cleared.
		updateStats();
	}
	
	private class UpdateStatsHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			// The event's contents are ignored; any subscribed event triggers a full refresh.
			updateStats();
		}
	}
	
	@Override
	protected void update() {
		if (created) {
			updateStats();
		}
	}

	protected void updateStats() {
		// All three views must be found; otherwise nothing is touched.
		if (getRaceSituationView() != null && getSummaryView() != null && getContainerView() != null) {
			updateHeaderAndFiller(this, getRaceSituationView(), getSummaryView(), 
					getContainerView(), stage, ignoreStageMessage);
			// Applied after updateHeaderAndFiller so the header's visibility is set again on every
			// refresh.
			if (hideHeader) {
				getRaceSituationView().setVisibility(View.GONE);
			} else {
				getRaceSituationView().setVisibility(View.VISIBLE);
			}
		}
	}
	
	private RaceSituationView getRaceSituationView() {
		return hostView != null ? (RaceSituationView)hostView.findViewById(R.id.base_race_situation_fragment_race_situation_view) : null;
	}
	
	private TextView getSummaryView() {
		return hostView != null ? (TextView)hostView.findViewById(R.id.base_race_situation_fragment_summary_text) : null;
	}
	
	private View getContainerView() {
		return hostView != null ? hostView.findViewById(R.id.base_race_situation_fragment_layout_frame) : null;
	}
	
	protected static void updateHeaderAndFiller(BaseFragment fragment, RaceSituationView raceSituationView,
			TextView summaryView, View containerView, Stage stage, Boolean ignoreStageMessage) {
		if (raceSituationView != null) {
			// The stage is set only when the reference differs, so repeated refreshes don't reset
			// a view already showing it.
			if (raceSituationView.getStage() != stage) {
				raceSituationView.setStage(stage);
			}
			raceSituationView.fragment = fragment;
		}
		if (summaryView != null && containerView != null) {
			// No message when there is no stage, a replay is active, or the caller asks to ignore
			// it; otherwise liveMessageForStage may still give null.
			String text = (stage == null 
							|| (stage != null && stage.replayActive) 
							|| ignoreStageMessage == true) 
							? null : StringHelper.liveMessageForStage(stage);
			if (text != null) {
				CharSequence cs = BaseFragment.addNextTourLinkToText(text, fragment);
				if (cs != null) {
					// With link spans present, LinkMovementMethod makes them clickable; a null
					// result falls back to plain text.
					summaryView.setMovementMethod(LinkMovementMethod.getInstance());
					summaryView.setText(cs, TextView.BufferType.SPANNABLE);
				} else {
					summaryView.setText(text);
				}
			} else {
				summaryView.setText("");
			}
			summaryView.setAutoLinkMask(Linkify.WEB_URLS);
			// Summary and content frame swap: a non-null message shows the summary and hides the
			// frame, a null one does the reverse.
			summaryView.setVisibility(text != null ? View.VISIBLE : View.GONE);
			containerView.setVisibility(text != null ? View.GONE : View.VISIBLE);
		}
	}
	
	public static boolean hasFillerForStage(Stage stage) {
		// Checks only the stage and its live message; replayActive and ignoreStageMessage play no
		// part here.
		return stage != null && StringHelper.liveMessageForStage(stage) != null;
	}
}
