package com.welnetra.mobile.annot;

import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

/**
 * A group of riders (break, chase, peloton) at its current position.
 */
public class RiderGroupAnnotation extends BaseAnnotation {

	public RiderGroup riderGroup;

	public RiderGroupAnnotation(RiderGroup riderGroup) {
		this.riderGroup = riderGroup;
	}

	@Override
	public CoursePoint location() {
		return riderGroup.location;
	}

	@Override
	public String title() {
		return riderGroup.getFancyName();
	}

	/**
	 * Rider count, gap or distance to go, speed and grade, as in the groups list.
	 */
	@Override
	public String subtitle() {
		return StringHelper.subtitleForRiderGroup(riderGroup, true, true, true);
	}

	/**
	 * The group name followed by its gap, or by the distance to go for the lead group.
	 */
	@Override
	public String label() {
		return StringUtils.appendWithDot(riderGroup.getFancyName(), StringHelper.shortSubtitleForRiderGroup(riderGroup));
	}

	/**
	 * Only the gap, or the group name when there is no gap to show.
	 */
	@Override
	public String shortLabel() {
		String gap = StringHelper.shortSubtitleForRiderGroup(riderGroup);
		return gap.length() > 0 ? gap : riderGroup.getFancyName();
	}

	@Override
	public int image() {
		return ImageHelper.imageForRiderGroupAnnotation(riderGroup);
	}

	/**
	 * The map icon shows the leader colour, the bearing, the rider count or name, and the gap or
	 * distance to go, so any change to those gives a new hash.
	 */
	@Override
	public long getHash() {
		StringBuilder key = new StringBuilder();
		key.append(riderGroup.getFancyName()).append('|');
		key.append(riderGroup.riders.size()).append('|');
		if (riderGroup.riders.size() == 1) {
			key.append(riderGroup.riders.get(0).lastName);
		}
		key.append('|').append(riderGroup.reportedRiderCount);
		key.append('|').append(riderGroup.timeGap);
		key.append('|').append(riderGroup.isLeadGroup);
		key.append('|').append(StringUtils.formatDistance(riderGroup.distanceToGo, false, false));
		key.append('|').append(riderGroup.includesLeader());
		key.append('|').append(riderGroup.location != null && riderGroup.location.bearing > 180);
		// Kept apart from the small image ids that other hashes use.
		return ((long)key.toString().hashCode() << 16) ^ image();
	}
}
