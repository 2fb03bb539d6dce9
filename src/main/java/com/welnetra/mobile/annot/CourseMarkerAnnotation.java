package com.welnetra.mobile.annot;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

/**
 * A course marker (start, climb, sprint, finish …) on a map or a profile.
 */
public class CourseMarkerAnnotation extends BaseAnnotation {

	public CourseMarker courseMarker;

	/**
	 * Profile labels add the distance of the marker along the route.
	 */
	public boolean includeDistanceOnProfileLabels = false;

	/**
	 * Profile labels add the estimated arrival time, when the marker has one.
	 */
	public boolean showEtaOnProfileLabels = false;

	public CourseMarkerAnnotation(CourseMarker courseMarker) {
		this.courseMarker = courseMarker;
	}

	@Override
	public CoursePoint location() {
		return courseMarker.location;
	}

	@Override
	public String title() {
		String name = StringHelper.nameForCourseMarker(courseMarker);
		return (name != null) ? name : "";
	}

	/**
	 * Distance along the route and, when arrivals are shown, the estimated arrival. Helper markers
	 * with supressDetails have no subtitle.
	 */
	@Override
	public String subtitle() {
		if (supressDetails) {
			return "";
		}

		String subtitle = "";
		if (courseMarker.location != null && courseMarker.location.distance > 0) {
			subtitle = StringUtils.formatDistanceOnRoute(courseMarker.location.distance, true, false);
		}
		if (Tracker.getInstance().getShowEstimatedArrivals() && !courseMarker.isStart()) {
			subtitle = StringUtils.appendWithDot(subtitle, getEtaString());
		}
		return (subtitle != null) ? subtitle : "";
	}

	/**
	 * The name, then the distance and the arrival time when asked for. The parts are joined with
	 * the dot separator, so the profile can drop the last part when the label does not fit.
	 */
	@Override
	public String label() {
		String label = title();
		if (includeDistanceOnProfileLabels && courseMarker.location != null && courseMarker.location.distance > 0) {
			label = StringUtils.appendWithDot(label, StringUtils.formatDistanceOnRoute(courseMarker.location.distance, true, false));
		}
		if (showEtaOnProfileLabels && !courseMarker.isStart()) {
			label = StringUtils.appendWithDot(label, getEtaString());
		}
		return (label != null) ? label : "";
	}

	@Override
	public String shortLabel() {
		return title();
	}

	@Override
	public int image() {
		return ImageHelper.imageForCourseMarkerAnnotation(courseMarker);
	}

	/**
	 * Empty when the marker has no estimated arrival.
	 */
	private String getEtaString() {
		return (courseMarker.eta > 0) ? StringUtils.formatDate(courseMarker.eta, R.string.formatter_time) : "";
	}
}
