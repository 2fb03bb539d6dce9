/*
 * Shows the details of one course marker as a list of label and value rows, some of which lead on
 * to replay, results and gradient screens. setData and setMarker store the marker and call update,
 * which rebuilds the whole list from the marker's current fields each time. While the held marker
 * has a course and a stage, one listener stays registered on that stage for replay availability
 * changes and rebuilds the list when they fire, so the replay row follows the stage's state.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class ClimbDetailsFragment extends BaseListFragment {
	private CourseMarker marker;
	/**
	 * A single instance for the fragment's lifetime, so the reference removed from an old stage is
	 * the same one that was added to it.
	 */
	private ReplayAvailableListener replayAvailableListener;
	
	public ClimbDetailsFragment() {
		replayAvailableListener = new ReplayAvailableListener();
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.baseName = "ClimbDetailsTableViewController";
		// Rebuilds the list in case setMarker ran before creation, when update would have returned
		// early.
		update();
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		// The data object must be a CourseMarker; any other type fails the cast with a
		// ClassCastException.
		setMarker((CourseMarker)data);
	}
	
	public void setMarker(CourseMarker marker) {
		// Detach from the previous marker's stage before replacing the field; otherwise that stage
		// would keep calling update for a marker no longer shown.
		if(this.marker != null && this.marker.course != null && this.marker.course.stage != null) {
			this.marker.course.stage.removeEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
		}
		this.marker = marker;
		if(this.marker != null && this.marker.course != null && this.marker.course.stage != null) {
			this.marker.course.stage.addEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
		}
		update();
	}
	
	@Override
	protected void update() {
		if(getActivity() == null) { return; }
		if(!created) { return; }
		if(marker != null) {
			Tour tour = marker.course.stage.tour;
			setTitle(StringHelper.nameForCourseMarker(marker));
			// Rows are appended in display order, and each is skipped when its value is empty or
			// zero, so a sparse marker yields a short list.
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
			if(StringHelper.nameForCourseMarker(marker).length() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_name), null, StringHelper.nameForCourseMarker(marker)));
			}
			// The arrival time row needs the tracker setting on, a stage that is not a time trial,
			// a marker other than the start, and a positive eta.
			if(Tracker.getInstance().getShowEstimatedArrivals() && !marker.course.stage.isTimeTrial() && !marker.isStart()) {
				if(marker.eta > 0) {
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_eta), null, StringUtils.formatDate(marker.eta, R.string.formatter_time)));
				}
			}
			
			if(marker.canStartReply() && Tracker.getInstance().replayEnabled) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_data_replay), null, "❯", null, ReplayStartFragment.class, marker));
			}

			if(marker.showResults) {
				// Only one results row is added, because split is tested first, then intermediate,
				// then finish. Split and intermediate rows also appear with no results yet when
				// the tour property is set. A finish row needs at least one result.
				if(marker.isSplit() && (marker.splitResults.size() > 0 || tour.getPropertyBoolean("hasTimeTrialSplits"))) {
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_timetrial_splits), null, "❯", null, TimeTrialSplitResultsFragment.class, marker.splitResults));
				} else if(marker.isIntermediate() && (marker.results.size() > 0 || tour.getPropertyBoolean("hasIntermediateResults"))) {
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_results), null, "❯", null, ResultsFragment.class, marker.results));
				} else if(marker.isFinish() && (marker.results.size() > 0)) {
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_results), null, "❯", null, ResultsFragment.class, marker.results));
				}
			}
			if(marker.isFinish() && marker.climbLength == 0){
				// default to a 2 km climb ending at the finish
				marker.climbLength = Conversions.kilometersToMiles(2);
				// The default is written back to the marker, so later updates find a nonzero
				// climbLength and skip this step. For example, a finish at distance 50 gets a
				// start distance of 50 minus the converted 2 km.
				marker.climbStartDistance = marker.location.distance - marker.climbLength;
			}
			// The gradients row needs a start distance above zero, so a finish climb whose default
			// start falls at or before the route start shows none. The route must also have more
			// than two entries.
			if(marker.climbStartDistance > 0 && marker.climbLength > 0 && marker.course.getRoute() != null && marker.course.getRoute().length > 2) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_gradients), null, "❯", null, ProfileFragment.class, marker));
			}
			if(marker.category.length() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_category), null, marker.category));
			}
			if(marker.isClimb() && marker.climbLength > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_length), null, StringUtils.formatLength(marker.climbLength, true, false)));
			}
			if(marker.segmentType.length() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_segment_type), null, StringHelper.stringForSegmentType(marker.segmentType)));
			}
			if(marker.segmentRating.length() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_segment_rating), null, marker.segmentRating));
			}
			if(marker.segmentLength > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_length), null, StringHelper.formatSegmentLength(marker.segmentLength)));
			}

			// With the 0.03 threshold, a marker whose averageGrade is 0.02 gets none of the
			// elevation gain, average grade or maximum grade rows, whatever its maxGrade.
			boolean steep = marker.averageGrade >= 0.03; 
			if(steep && marker.elevationGain > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_elevation_gain), null, StringUtils.formatElevation(marker.elevationGain, true, false)));
			}
			if(steep && marker.averageGrade > 0) { 
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_average_grade), null, StringUtils.formatGradeWithSpace(marker.averageGrade)));
			}
			if(steep && marker.maxGrade > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_maximum_grade), null, StringUtils.formatGradeWithSpace(marker.maxGrade)));
			}
			if(marker.pointsAvailable.length() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_points), null, marker.pointsAvailable));
			}
			if(marker.bonusSeconds != null && marker.bonusSeconds.length() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_bonus_seconds), null, marker.bonusSeconds));
			}
			if(marker.location.distance > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_distance), null, StringUtils.formatDistanceOnRoute(marker.location.distance, true, false)));
			}
			// Shown only while the course is longer than the marker's distance, so the remaining
			// distance is always positive.
			if(marker.location.distance > 0 && marker.course != null && marker.course.length > marker.location.distance) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_distance_to_go), null, StringUtils.formatDistance(marker.course.length - marker.location.distance, true, false)));
			}
			if(marker.location.elevation > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_elevation), null, StringUtils.formatElevation(marker.location.elevation, true, false)));
			}
			
			this.setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), R.layout.climb_item_layout, true, items));
		}
	}
	
	/**
	 * Rebuilds the list when the stage reports a change in replay availability, which can add or
	 * remove the replay row.
	 */
	private class ReplayAvailableListener implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			update();
		}
	}
}
