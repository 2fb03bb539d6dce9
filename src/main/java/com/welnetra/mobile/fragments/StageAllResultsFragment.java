/*
 * Builds the results menu for one stage. The menu holds stage winners (time-trial finish times,
 * provisional winners or final winners), one row per time-trial split, a row per climb, sprint or
 * points marker, the intermediate finish, abandons and standings. setStage moves the shared
 * listener from the old stage and tour to the new one and asks the stage for results, standings
 * and time-trial results. Each registered loaded event reruns update, which rebuilds the whole
 * list from scratch. update returns early until the activity is attached, the fragment is created
 * and a stage is set, so it is called from both onCreate and setStage to cover either order.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.ProvisionalResults;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.TimeTrialSplit;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class StageAllResultsFragment extends BaseListFragment {

	/**
	 * One handler instance is passed to every add and remove call, so the same object registered
	 * on a stage is the one later removed from it.
	 */
	private SomethingLoadedHandler somethingLoadedHandler = new SomethingLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.baseName = "StageAllResultsFragment";
		this.pageName = Sponsor.Results;

		// If setStage ran before creation, its update returned early, so the list is first built
		// here.
		update();
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		
		// The data must be a Stage; any other type makes this cast throw ClassCastException.
		setStage((Stage)data);
	}
	
	@Override
	public void setStage(Stage stage) {
		
		// Listeners must come off the old stage and its tour before super.setStage replaces
		// this.stage; otherwise the old stage's events would keep rebuilding this list.
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_ResultsLoaded", this.somethingLoadedHandler);
			this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", this.somethingLoadedHandler);
			this.stage.tour.removeEventListener("Tour_ProvisionalResultsLoaded", this.somethingLoadedHandler);
		}
		
		super.setStage(stage);
		
		if (this.stage != null) {
			this.stage.addEventListener("Stage_TimeTrialResultsLoaded", this.somethingLoadedHandler);
			this.stage.addEventListener("Stage_ResultsLoaded", this.somethingLoadedHandler);

			this.stage.tour.addEventListener("Tour_ProvisionalResultsLoaded", this.somethingLoadedHandler);
			
			// Return values are ignored here; update calls the same getters itself when it builds
			// the rows.
			this.stage.getResults();
			this.stage.getStandings();
			this.stage.getTimeTrialResults();
		}
		
		update();
	}
	
	@Override
	protected void update() {

		if (getActivity() == null)
			return;
		
		if (this.created == false)
			return;

		if (this.stage == null)
			return;
		
		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

		// stage winners		
		String title = getResourceString(R.string.title_stage_stage_winners);
		
		// Finish times are shown only when their count matches the stage winners. For example, 150
		// winners and 150 finish times gives the finish-time row, while 150 winners and 40 finish
		// times falls through to the branch below.
		if (this.stage.isTimeTrial() && this.stage.hasResults() && this.stage.getResults().stageWinners.size() == this.stage.getTimeTrialResults().finishTimes.size()) {
			// if we have full time trial results, show the finish times
			String subtitle = getSubtitleForTimeTrialResults(this.stage.getTimeTrialResults().finishTimes);
			
			items.add(new BaseArrayAdapterItem(title, subtitle, null, ImageHelper.imageForCourseMarkerType("finish"), TimeTrialResultsFragment.class, new TimeTrialResultsFragment.Data(this.stage, TimeTrialResults.FINISH_TIMES, 0), title));
			
		} else {		
			
			// Provisional winners are used only when the stage has no final results, the
			// provisional set is for this very stage (reference comparison) and it is not empty.
			ProvisionalResults results = this.stage.tour.getProvisionalResultsToUse();
			
			// if we don't have results yet but we do have provisional results, use them
			if (this.stage.hasResults() == false && results != null && results.stage == this.stage && results.stageWinners.size() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.provisional), getSubtitleForResults(results.stageWinners), null, ImageHelper.imageForCourseMarkerType("finish"), ResultsFragment.class, results.stageWinners, title, this.stage.tour, "Tour_ProvisionalResultsLoaded"));
				
			} else {
				// With no winners yet, getSubtitleForResults returns null and the row has no
				// subtitle.
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_stage_winners), getSubtitleForResults(this.stage.getResults().stageWinners), null, ImageHelper.imageForCourseMarkerType("finish"), StageResultsFragment.class, this.stage, title));
			}
		}

		// splits
		if (this.stage.isTimeTrial()) {
			
			TimeTrialResults results = this.stage.getTimeTrialResults();
			
			for (int i = 0; i < results.splits.size(); i++) {
				
				TimeTrialSplit split = results.splits.get(i);
				// This reuses title, so the stage-winner title is overwritten from here on.
				title = StringUtils.formatDistance(split.distance, true, false);
				
				// before the stage has results, use an empty list
				ArrayList<TimeTrialResult> splitResults = this.stage.hasResults() ? split.results : new ArrayList<TimeTrialResult>();

				// Before results exist, the split rows get index -1 and an empty list, so each row
				// shows no subtitle.
				int index = this.stage.hasResults() ? i : -1;
				TimeTrialResultsFragment.Data data = new TimeTrialResultsFragment.Data(this.stage, TimeTrialResults.SPLIT_TIMES, index);
								
				items
				.add(new BaseArrayAdapterItem(title,
						getSubtitleForTimeTrialResults(splitResults),
						null,
						ImageHelper.imageForCourseMarkerType("split"),
						TimeTrialResultsFragment.class,
						data, title));					
			}
		}

		// show the list of intermediates for climbs, sprints, and points
		boolean hasIntermediateResults = this.stage.tour.getPropertyBoolean("hasIntermediateResults");
				
		for (CourseMarker marker : this.stage.course.markers) {
			
			// Markers without results are skipped unless the tour sets hasIntermediateResults.
			// Markers that are not climbs, sprints or points never get a row.
			if (hasIntermediateResults == false && marker.results.size() <= 0)
				continue;
			
			title = StringHelper.nameForCourseMarker(marker);
			
			if (marker.isClimb()) {
				
				items.add(new BaseArrayAdapterItem(title,
						getSubtitleForResults(marker.results),
						ImageHelper.imageForCourseMarkerType("climb"),
						CourseMarkerResultsFragment.class, marker));
							
			} else if (marker.isSprint()) {

				items.add(new BaseArrayAdapterItem(title,
						getSubtitleForResults(marker.results),
						ImageHelper.imageForCourseMarkerType("sprint"),
						CourseMarkerResultsFragment.class, marker));

			} else if (marker.isPoints()) {

				items.add(new BaseArrayAdapterItem(title,
						getSubtitleForResults(marker.results),
						ImageHelper.imageForCourseMarkerType("points"),
						CourseMarkerResultsFragment.class, marker));
				
			}			
		}
		
		// intermediate finish results
		CourseMarker finish = this.stage.course.finish;
		
		// The finish row is left out for team time trials, when there is no finish marker, or when
		// it has no results.
		if (this.stage.isTeamTimeTrial() == false && finish != null && finish.results.size() > 0) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.intermediate_finish_line),
					getSubtitleForResults(finish.results),
					ImageHelper.imageForCourseMarkerType("sprint"),
					CourseMarkerResultsFragment.class, finish));
		}
		
		// abandons
		long dnf = this.stage.getResults().dnf.size();
		// For example, a count of 1 uses the singular string, while 3 replaces "$COUNT$" in the
		// plural string with "3".
		if (dnf > 0) {
			String subtitle = null;
			
			if (dnf == 1)
				subtitle = StringUtils.getResourceString(R.string.subtitle_1_rider);
			else
				subtitle = StringUtils.getResourceString(R.string.subtitle_n_riders).replace("$COUNT$", Long.toString(dnf));
			
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_abandons), subtitle, null, R.drawable.riders_by_dnf, ResultsFragment.class, this.stage.getResults().dnf, getResourceString(R.string.title_riders_abandons)));
		}
		
		// stage standings
		String subtitle = this.stage.hasResults() ? getResourceString(R.string.subtitle_at_end_of_stage) : null;
		// The "end of stage" subtitle appears only once the stage has results.
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_standings), subtitle, R.drawable.stage_standings, StageStandingsFragment.class, this.stage));

		// we've got everything, now set the list adapter
		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), items));		
	}
	
	/**
	 * The subtitle is the first entry's rider full name, or its team name if there is no rider. A
	 * null or empty list, or an entry with neither, gives null.
	 */
	private String getSubtitleForResults(ArrayList<Result> results) {
		if (results == null)
			return null;
		if (results.size() == 0)
			return null;
		
		String subtitle = null;
		Result result = results.get(0);
		
		if (result.rider != null)
			subtitle = result.rider.fullName;
		else if (result.team != null)
			subtitle = result.team.name;
		
		return subtitle;
	}

	/**
	 * Same rule as getSubtitleForResults, applied to time-trial entries.
	 */
	private String getSubtitleForTimeTrialResults(ArrayList<TimeTrialResult> results) {
		if (results == null)
			return null;
		if (results.size() == 0)
			return null;
		
		String subtitle = null;
		TimeTrialResult result = results.get(0);
		
		if (result.rider != null)
			subtitle = result.rider.fullName;
		else if (result.team != null)
			subtitle = result.team.name;
		
		return subtitle;
	}
	
	/**
	 * The event type is not checked; any registered event rebuilds the entire list.
	 */
	class SomethingLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			update();
		}
	}
}
