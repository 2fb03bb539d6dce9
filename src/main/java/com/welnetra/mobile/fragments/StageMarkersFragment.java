/*
 * Lists the course markers of a stage by building one generic adapter item per marker with a
 * title, a subtitle and a marker image, and attaching ClimbDetailsFragment and the marker itself
 * as the detail for each row. update rebuilds the whole list on creation, on a metric change and
 * on every setStage. It does so only once an activity exists, the created flag is set and a stage
 * is present. Each subtitle begins with the marker's distance along the route, and the first
 * matching isX test picks the marker kind, which decides the further parts joined with dots.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StageMarkersFragment extends BaseListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "CourseMarkersTableViewController";
		update();
	}

	/**
	 * Rebuilds rather than refreshes because distances, lengths and elevations are formatted into
	 * the subtitles as text when the items are made.
	 */
	@Override
	protected void metricChanged() {
		update();
	}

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

	@Override
	protected void update() {
		if (getActivity() == null) {
			return;
		}
		if (created && stage != null) {

			List<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

			List<CourseMarker> markers = stage.course.markers;

			for (CourseMarker marker : markers) {

				BaseArrayAdapterItem item = new BaseArrayAdapterItem(
						getTitle(marker), getSubtitle(marker),
						ImageHelper.imageForCourseMarker(marker),
						ClimbDetailsFragment.class, marker);

				items.add(item);
			}

			setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(
					getActivity(), items));
		}
	}

	private String getTitle(CourseMarker marker) {

		return StringHelper.nameForCourseMarker(marker);
	}

	private String getSubtitle(CourseMarker marker) {
		// The ETA text stays empty unless arrivals are switched on in the tracker, the stage is
		// not a time trial, the marker is not the start, and its eta is a positive timestamp.
		String eta = "";

		if (Tracker.getInstance().getShowEstimatedArrivals()) {

			if (!marker.course.stage.isTimeTrial()) {

				if (!marker.isStart()) {
					long date = marker.eta;

					if (date > 0) {
						eta = StringUtils.formatDate(date, R.string.formatter_time);
					}
				}
			}
		}

		String subtitle = "";

		// The tests run in order, so a marker that answers true to several kinds gets the subtitle
		// of the first one. Start and split markers carry no ETA, and any kind not listed falls
		// back to distance alone.
		if (marker.isStart()) {
			subtitle = distance(marker);

		} else if (marker.isClimb()) {

			subtitle = distance(marker);
			subtitle = StringUtils.appendWithDot(subtitle, climbLength(marker));
			subtitle = StringUtils.appendWithDot(subtitle, averageGrade(marker));
			subtitle = StringUtils.appendWithDot(subtitle, maxGrade(marker));
			subtitle = StringUtils.appendWithDot(subtitle, eta);

		} else if (marker.isSprint()) {

			subtitle = distance(marker);
			subtitle = StringUtils.appendWithDot(subtitle, eta);

		} else if (marker.isPoints()) {

			subtitle = distance(marker);
			subtitle = StringUtils.appendWithDot(subtitle, eta);

		} else if (marker.isBonus()) {

			subtitle = distance(marker);
			subtitle = StringUtils.appendWithDot(subtitle, eta);

		} else if (marker.isSplit()) {

			subtitle = distance(marker);

		} else if (marker.isFinish()) {

			subtitle = distance(marker);
			// The finish shows elevation only when it exceeds 1000 in the units of
			// location.elevation; a lower finish passes an empty part.
			subtitle = StringUtils.appendWithDot(subtitle,
					elevation(marker, 1000));
			subtitle = StringUtils.appendWithDot(subtitle, eta);

		} else if (marker.isSegment()) {

			subtitle = distance(marker);
			subtitle = StringUtils.appendWithDot(subtitle, segmentType(marker));
			subtitle = StringUtils.appendWithDot(subtitle, segmentLength(marker));
			subtitle = StringUtils.appendWithDot(subtitle, eta);

		} else {

			subtitle = distance(marker);
		}

		return subtitle;
	}

	private String distance(CourseMarker marker) {
		return StringUtils.formatDistanceOnRoute(marker.location.distance,
				true, false);
	}

	/**
	 * Each helper below returns an empty string rather than a formatted zero when its value is not
	 * above the threshold, so that part reaches appendWithDot as empty.
	 */
	private String elevation(CourseMarker marker, float altitude) {
		double elev = marker.location.elevation;
		if (elev > altitude) {
			return StringUtils.formatElevation(elev, true, false);
		} else {
			return "";
		}
	}

	private String maxGrade(CourseMarker marker) {
		double grade = marker.maxGrade;
		if (grade > 0) {
			return StringUtils.formatGrade(grade);
		} else {
			return "";
		}
	}

	private String averageGrade(CourseMarker marker) {
		double grade = marker.averageGrade;
		if (grade > 0) {
			return StringUtils.formatGrade(grade);
		} else {
			return "";
		}
	}

	private String climbLength(CourseMarker marker) {
		double length = marker.climbLength;
		if (length > 0) {
			return StringUtils.formatLength(length, true, false);
		} else {
			return "";
		}
	}

	private String segmentLength(CourseMarker marker) {

		double length = marker.segmentLength;
		if (length > 0) {
			return StringHelper.formatSegmentLength(length);
		} else {
			return "";
		}
	}

	private String segmentType(CourseMarker marker) {
		// An empty segment type string gives an empty part instead of a looked-up name.
		if (marker.segmentType.length() > 0) {
			return StringHelper.stringForSegmentType(marker.segmentType);
		} else {
			return "";
		}
	}
}
