/*
 * Holds one stage's course: its markers, sorted by distance and also filed into per-type lists,
 * and a route of course points that is loaded on demand. getRoute asks listeners for the route
 * once through a RouteRequested event, and the loader hands it back through setRoute. setRoute
 * rewrites each point's cumulative distance using the distance adjustments, adds default start and
 * finish markers when missing, and dispatches RouteLoaded or RouteUnloaded. The distance queries
 * (index, elevation, grade, interpolated point, time and distance estimates) read that route
 * through indexBeforeDistance and mostly fall back to simple answers when no route is present.
 * Distances are in miles and elevations in feet, as the grade math treats them.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;

public class Course extends EventDispatcher {

	/**
	 * Event types: RouteRequested, RouteLoaded and RouteUnloaded go out wrapped in a StageEvent
	 * for the owning stage, while RouteEmpty is dispatched as a bare string.
	 */
	public static final String RouteRequested = "Course_RouteRequested";
	public static final String RouteLoaded = "Course_RouteLoaded";
	public static final String RouteUnloaded = "Course_RouteUnloaded";
	public static final String RouteEmpty = "Course_RouteEmpty";

	/**
	 * When true, route requests and load/unload transitions are logged with the stage name.
	 */
	public static boolean sDebug = false;

	public CourseMarker start;
	public CourseMarker finish;

	public ArrayList<CourseMarker> markers = new ArrayList<CourseMarker>(); // start, markers, finish (already sorted by distance)

	/**
	 * Per-type lists filled by addMarker in arrival order and not re-sorted; start and finish live
	 * in their own fields instead.
	 */
	public ArrayList<CourseMarker> climbs = new ArrayList<CourseMarker>();
	public ArrayList<CourseMarker> sprints = new ArrayList<CourseMarker>();
	public ArrayList<CourseMarker> points = new ArrayList<CourseMarker>();
	public ArrayList<CourseMarker> bonuses = new ArrayList<CourseMarker>();
	public ArrayList<CourseMarker> segments = new ArrayList<CourseMarker>();
	public ArrayList<CourseMarker> splits = new ArrayList<CourseMarker>();
	
	/**
	 * Incremented alongside the matching list in addMarker; unload clears the lists but leaves
	 * these counts as they are.
	 */
	public long numKoms;
	public long numSprints;
	public long numPoints;
	public long numBonuses;
	public long numSegments;
	public long numSplits;

	/**
	 * When still zero, updateRoute sets this from the last route point's recomputed distance, and
	 * several queries clamp their input to it.
	 */
	public double length;
	public Stage stage;

	public CoursePoint[] neutral; // neutral start zone

	public double maxGrade;
	public double maxElevation;

	public double totalAscent;
	public double totalDescent;

	/**
	 * Reset and refilled with every route point on each run of updateRoute over a non-empty route.
	 */
	public GpsBounds bounds = new GpsBounds();

	/**
	 * Set only by setRouteLoadedButEmpty in this class.
	 */
	public boolean routeLoadedButEmpty;
	
	/**
	 * Parsed (distance, factor) pairs, which updateRoute reads in list order.
	 */
	private ArrayList<DistanceAdjustment> distanceAdjustments = new ArrayList<DistanceAdjustment>();
	/**
	 * Makes getRoute fire RouteRequested once while no route is held; unloadData clears it so the
	 * next getRoute asks again.
	 */
	private boolean routeRequested = false;

	public Course(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Empties the marker lists only; start, finish, the counters and the route are left in place.
	 */
	public void unload() {
		this.markers.clear();
		this.climbs.clear();
		this.sprints.clear();
		this.points.clear();
		this.bonuses.clear();
		this.segments.clear();
		this.splits.clear();
	}
	
	/**
	 * Clearing the flag before setRoute(null) lets the next getRoute request the route again;
	 * setRoute(null) dispatches RouteUnloaded only if a route was held.
	 */
	public void unloadData() {
		this.routeRequested = false;
		this.setRoute(null);
	}

	public void setRouteLoadedButEmpty() {
		this.routeLoadedButEmpty = true;
		dispatchEvent(Course.RouteEmpty);
	}
	
	/**
	 * Scans the sorted marker list for a segment marker whose segmentType matches type, ignoring
	 * case.
	 */
	public boolean hasSegmentsOfType(String type) {
		for (CourseMarker marker : markers) {
			if (marker.isSegment() && marker.segmentType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Files a marker by type, then inserts it into markers. A start or finish with an empty name
	 * gets a localized default name, and a finish takes the stage's bonus seconds. Types outside
	 * these checks, such as neutral start, feed zone or poi, only reach the sorted list.
	 */
	public void addMarker(CourseMarker marker) {
		if (marker.isStart()) {
			if ("".equals(marker.name)) {
				marker.name = ResourceUtils.getResourceString(R.string.intermediate_start);
			}
			this.start = marker;
		} else if (marker.isFinish()) {
			if ("".equals(marker.name)) {
				marker.name = ResourceUtils.getResourceString(R.string.intermediate_finish);
			}
			marker.bonusSeconds = this.stage.bonusSeconds;
			this.finish = marker;
		} else if (marker.isClimb()) {
			this.climbs.add(marker);
			++this.numKoms;
		} else if (marker.isSprint()) {
			this.sprints.add(marker);
			++this.numSprints;
		} else if (marker.isPoints()) {
			this.points.add(marker);
			++this.numPoints;
		} else if (marker.isBonus()) {
			this.bonuses.add(marker);
			++this.numBonuses;
		} else if (marker.isSegment()) {
			this.segments.add(marker);
			++this.numSegments;
		} else if (marker.isSplit()) {
			this.splits.add(marker);
			++this.numSplits;
		}

		// Add marker so that markers remain sorted by distance
		if (!marker.isFinish()) {
			// A non-finish marker goes before the first finish or the first marker strictly
			// farther along, so equal distances keep arrival order: with markers at 0 and 10 plus
			// a finish, a new marker at 10 lands after the existing 10 and before the finish.
			for (int i = 0; i < this.markers.size(); ++i) {
				CourseMarker existingMarker = this.markers.get(i);
				if (existingMarker.isFinish() || existingMarker.location.distance > marker.location.distance) {
					this.markers.add(i, marker);
					return;
				}
			}
		}

		// Reached by a finish marker, which therefore stays last, or when no existing marker is a
		// finish or lies farther along.
		this.markers.add(marker);
	}

	// helpers
	public CourseMarker getClimbByIndex(int index) {
		if (index < this.climbs.size()) {
			return this.climbs.get(index);
		}

		return null;
	}

	public CourseMarker getSprintByIndex(int index) {
		if (index < this.sprints.size()) {
			return this.sprints.get(index);
		}

		return null;
	}

	public CourseMarker getPointByIndex(int index) {
		if (index < this.points.size()) {
			return this.points.get(index);
		}

		return null;
	}

	public CourseMarker getBonusByIndex(int index) {
		if (index < this.bonuses.size()) {
			return this.bonuses.get(index);
		}

		return null;
	}
	
	public CourseMarker getSplitByIndex(int index) {
		if (index < this.splits.size()) {
			return this.splits.get(index);
		}

		return null;
	}

	/**
	 * Replaces the adjustment list; null or empty input just clears it. Each space-separated pair
	 * is split on a comma and skipped unless it has exactly two parts; a non-numeric part makes
	 * Double.parseDouble throw after earlier pairs were already added. New adjustments change
	 * distances only when updateRoute next runs.
	 */
	public void setDistanceAdjustmentsString(String distanceAdjustmentString) {
		if (distanceAdjustmentString != null && distanceAdjustmentString.length() > 0) {
			this.distanceAdjustments.clear();

			// distanceAdjustmentString will be of the form "distance,adjustmentFactor distance,adjustmentFactor" (e.g. "0,1 25.5,1.0019")
			String[] distanceAdjustmentPairs = distanceAdjustmentString.split(" ");
			for (String distanceAdjustmentComponents : distanceAdjustmentPairs) {
				String[] distanceAndAjustmentFactor = distanceAdjustmentComponents.split(",");
				if (distanceAndAjustmentFactor.length == 2) {
					DistanceAdjustment distanceAdjustment = new DistanceAdjustment();
					distanceAdjustment.distance = Double.parseDouble(distanceAndAjustmentFactor[0]);
					distanceAdjustment.factor = Double.parseDouble(distanceAndAjustmentFactor[1]);
					
					this.distanceAdjustments.add(distanceAdjustment);
				}
			}
		} else {
			this.distanceAdjustments.clear();
		}
	}
	
	/**
	 * True once setRoute has stored a non-null route; unlike getRoute it never triggers a request.
	 */
	public boolean routeIsLoaded() {
		return this._route != null;
	}

	/**
	 * Returns the current route, possibly null. The check-and-set runs under the lock so
	 * concurrent callers send a single request, and the event is dispatched after leaving the lock
	 * so listeners run without it held.
	 */
	public CoursePoint[] getRoute() {
		boolean dispatch = false;
		synchronized (this) {
			if (this._route == null && !this.routeRequested) {
				dispatch = true;
				
				this.routeRequested = true;
			}
		}

		if (dispatch) {
			if (Course.sDebug) {
				LogUtils.log(this.stage.name + " Course_RouteRequested");
			}
			dispatchEvent(new StageEvent(this.stage, Course.RouteRequested));
		}

		return this._route;
	}

	/**
	 * A call with the route already held returns at once, so repeating a route, or passing null
	 * when none is loaded, sends no event. Storing the route and recomputing distances share one
	 * synchronized block with the check in getRoute.
	 */
	void setRoute(CoursePoint[] route) {
		if (route == this._route) {
			return;
		}

		String type;
		synchronized (this) {
			this._route = route;
			
			updateRoute();
			
			if (this._route != null) {
				type = Course.RouteLoaded;
			} else {
				type = Course.RouteUnloaded;
			}
		}

		if (Course.sDebug) {
			LogUtils.log(this.stage.name + " " + type);
		}
		dispatchEvent(new StageEvent(this.stage, type));
	}

	/**
	 * Rebuilds derived data from a non-empty route: bounds, each point's cumulative distance
	 * (overwriting the old value), length if unset, default start and finish markers, missing
	 * marker coordinates, and total ascent and descent.
	 */
	private void updateRoute() {
		if (this._route == null || this._route.length == 0) {
			return;
		}

		this.bounds.reset();

		// The first adjustment applies from the first point, whatever distance it names; later
		// entries are taken strictly in list order.
		DistanceAdjustment currentDistanceAdjustment = null;
		int currentDistanceAdjustmentIndex = 0;

		if (this.distanceAdjustments.size() > 0) {
			currentDistanceAdjustment = this.distanceAdjustments.get(currentDistanceAdjustmentIndex);
		}

		CoursePoint lastCoursePoint = null;

		for (int i = 0; i < this._route.length; ++i) {
			CoursePoint currentCoursePoint = this._route[i];
			this.bounds.addGpsPoint(currentCoursePoint);

			// Each segment is scaled by the current factor. Once the running distance passes the
			// next entry's distance, the next entry applies; the last entry stays for the rest
			// of the route. With "0,1 25.5,1.0019", segments use 1 up to 25.5 and 1.0019 after it.
			if (currentDistanceAdjustment != null) {
				// The first point gets distance 0, and each later point adds the scaled
				// straight-line distance from the previous point.
				currentCoursePoint.distance = (lastCoursePoint != null ? (lastCoursePoint.distance + (lastCoursePoint.distanceTo(currentCoursePoint) * currentDistanceAdjustment.factor)) : 0);

				// Advancing at most one entry per point means a single segment that passes several
				// entry distances moves ahead by one entry only.
				if (currentDistanceAdjustmentIndex < (this.distanceAdjustments.size() - 1)) {
					if (currentCoursePoint.distance > this.distanceAdjustments.get(currentDistanceAdjustmentIndex + 1).distance) {
						++currentDistanceAdjustmentIndex;

						currentDistanceAdjustment = this.distanceAdjustments.get(currentDistanceAdjustmentIndex);
					}
				}
			} else {
				currentCoursePoint.distance = (lastCoursePoint != null ? (lastCoursePoint.distance + lastCoursePoint.distanceTo(currentCoursePoint)) : 0);
			}

			lastCoursePoint = currentCoursePoint;
		}

		if (this.length == 0 && lastCoursePoint != null) {
			this.length = lastCoursePoint.distance;
		}

		// A two-point route has only its endpoints, so the end is pinned to the known length
		// rather than the straight-line distance.
		if (this.length > 0 && this._route.length == 2) {
			this._route[1].distance = this.length;
		}

		// Route-derived start and finish markers share the route's first and last point objects as
		// their locations.
		if (this.start == null) {
			CourseMarker start = new CourseMarker();
			start.course = this;
			start.name = "Start";
			start.type = CourseMarker.Start;
			start.location = this._route[0];
			this.addMarker(start);
		}
		if (this.finish == null) {
			CourseMarker finish = new CourseMarker();
			finish.course = this;
			finish.name = "Finish";
			finish.type = CourseMarker.Finish;
			finish.location = this._route[this._route.length - 1];
			this.addMarker(finish);
		}
		
		// A marker whose elevation, latitude or longitude is zero has its location overwritten in
		// place with the route point interpolated at its distance.
		for (CourseMarker marker : this.markers) {
			CoursePoint markerLocation = marker.location;
			if (markerLocation.elevation == 0 || markerLocation.latitude == 0 || markerLocation.longitude == 0) {
				this.coursePointAtDistanceUsingPoint(markerLocation.distance, markerLocation);
			}
		}

		// Run after distances and length are final, since both totals locate their end point by
		// distance.
		this.totalAscent = totalAscentAtDistance(this.length);
		this.totalDescent = totalDescentAtDistance(this.length);
	}

	// returns the point before, or exactly where distance is
	public int indexBeforeDistance(double distance) {
		// Returns 0 for no route or a distance at or before 0, and the last index at or past
		// length. The binary search returns mid on an exact hit and otherwise narrows low..high to
		// at most five apart, then the scan returns the index just before the first point reaching
		// the target: distances 0, 1, 2, 3 with target 1.5 give 1.
		if (this._route == null || this._route.length == 0) {
			return 0;
		}

		if (distance <= 0) {
			return 0;
		}

		if (distance >= this.length) {
			return this._route.length - 1;
		}

		// Use a binary search for large ranges
		int low = 0;
		int high = this._route.length - 1;
		while (high > low + 5) {
			int mid = (low + high) / 2;
			double midDistance = this._route[mid].distance;
			if (distance == midDistance) {
				return mid;
			} else if (distance < midDistance) {
				high = mid;
			} else {
				low = mid;
			}
		}

		// Search remaining elements for insertion point
		for (int i = low; i <= high; ++i) {
			if (this._route[i].distance >= distance) {
				return i - 1;
			}
		}

		return this._route.length - 1;
	}

	/**
	 * Step used as the half-window for grade, the look-ahead for bearing, and the minimum spacing
	 * in the ascent and descent totals.
	 */
	public static final double ClimbingDistanceDelta = 0.1; // miles

	/**
	 * Bearing from the interpolated point at distance to the one ClimbingDistanceDelta farther;
	 * the clamp keeps that second point within the course.
	 */
	public int bearingAtDistance(double distance) {
		if (this._route == null || this._route.length == 0) {
			return 0;
		}

		// ensure that a->b goes forward
		distance = Math.max(0, Math.min(distance, this.length - ClimbingDistanceDelta));

		int firstBearing = coursePointAtDistance(distance).bearingTo(coursePointAtDistance(distance + ClimbingDistanceDelta));

		return firstBearing;
	}

	/**
	 * Uses a window of ClimbingDistanceDelta on each side; near the ends elevationAtDistance
	 * clamps the window edges, but gradeBetween still divides by the full 0.2 span.
	 */
	public double gradeAtDistance(double distance) {
		if (this._route == null || this._route.length == 0) {
			return 0;
		}

		return gradeBetween(distance - ClimbingDistanceDelta, distance + ClimbingDistanceDelta);
	}

	/**
	 * Treats the mile span as the sloped road length and divides the rise by the derived
	 * horizontal run: 0.1 miles (528 feet) with 52.8 feet of gain gives a run of about 525.4 feet
	 * and a grade of about 0.1005. A gain as large as the span leaves no positive run and gives 0.
	 */
	public double gradeBetween(double startMiles, double stopMiles) {
		if (this._route == null || this._route.length == 0) {
			return 0;
		}

		double startElevation = elevationAtDistance(startMiles);
		double stopElevation = elevationAtDistance(stopMiles);

		double distanceMiles = stopMiles - startMiles;
		if (distanceMiles <= 0) {
			return 0;
		}

		double distanceFeet = 5280 * distanceMiles;
		double elevationGainFeet = stopElevation - startElevation;
		double roadDistanceFeet = (distanceFeet * distanceFeet) - (elevationGainFeet * elevationGainFeet);
		double grade = (roadDistanceFeet > 0 ? (elevationGainFeet / Math.sqrt(roadDistanceFeet)) : 0);

		// Exclude grades above 25%, which are likely errors
		if (grade > 0.25 || grade < -0.25) {
			grade = 0;
		}

		return grade;
	}

	// max grade over segment (distance 0..length) divided into 100 feet intervals
	public double maxGradeBetween(double startMiles, double stopMiles) {
		// Starts from the whole span's average, then keeps the highest of successive 100-foot
		// windows; the last window can reach past stopMiles, where elevation lookups clamp to
		// length. Only larger values replace the maximum, so the result tracks the steepest climb,
		// not the steepest descent.
		if (this._route == null || this._route.length == 0) {
			return 0;
		}

		double distanceMiles = stopMiles - startMiles;
		if (distanceMiles <= 0) {
			return 0;
		}

		double maxGrade = gradeBetween(startMiles, stopMiles);

		final double intervalMiles = Conversions.feetToMiles(100); // 100 feet

		double lowMile = startMiles;
		double highMile = startMiles + intervalMiles;

		while (lowMile < stopMiles) {
			double intervalGrade = gradeBetween(lowMile, highMile);
			if (intervalGrade > maxGrade) {
				maxGrade = intervalGrade;
			}

			lowMile = highMile;
			highMile += intervalMiles;
		}

		// Exclude grades above 25%, which are likely errors
		if (maxGrade > 0.25 || maxGrade < -0.25) {
			maxGrade = 0;
		}

		return maxGrade;
	}

	/**
	 * Clamps distance to the course and interpolates linearly between the surrounding route
	 * points: a point at 1.0 with elevation 100 and the next at 1.2 with 140 give 110 at 1.05.
	 */
	public double elevationAtDistance(double distance) {
		if (this._route == null || this._route.length == 0) {
			return 0;
		}

		distance = Math.max(0, Math.min(distance, this.length));

		int indexBefore = indexBeforeDistance(distance);

		CoursePoint before = this._route[indexBefore];
		if (indexBefore == this._route.length - 1) {
			return before.elevation; // at the last point
		}

		CoursePoint after = this._route[indexBefore + 1];

		double deltaIndex = after.distance - before.distance;
		if (deltaIndex == 0) {
			return before.elevation; // the points are at the same distance
		}

		// interpolate between index and indexAfter
		double indexElevation = before.elevation + ((distance - before.distance) / deltaIndex) * (after.elevation - before.elevation);
		return indexElevation;
	}

	/**
	 * Allocates a new point on each call; coursePointAtDistanceUsingPoint lets callers reuse one.
	 */
	public CoursePoint coursePointAtDistance(double distance) {
		return coursePointAtDistanceUsingPoint(distance, new CoursePoint());
	}
	
	/**
	 * Fills and returns the given point instead of a new one. With a known length but no route,
	 * only distance is set after reset; with neither, the point is just reset. Distances outside
	 * the course take the first or last route point, and in between latitude, longitude and
	 * elevation are interpolated by the same fraction.
	 */
	public CoursePoint coursePointAtDistanceUsingPoint(double distance, CoursePoint coursePoint) {
		if (this.length > 0 && (this._route == null || this._route.length == 0)) {
			coursePoint.reset();
			coursePoint.distance = distance;
			return coursePoint;
		}

		if (this.length == 0 || this._route == null || this._route.length == 0) {
			coursePoint.reset();
			return coursePoint;
		}

		if (distance <= 0) {
			coursePoint.copyCoursePoint(this._route[0]);
			return coursePoint;
		}

		if (distance >= this.length) {
			coursePoint.copyCoursePoint(this._route[this._route.length - 1]);
			return coursePoint;
		}

		int indexBefore = indexBeforeDistance(distance);

		CoursePoint before = this._route[indexBefore];
		if (indexBefore == this._route.length - 1) {
			coursePoint.copyCoursePoint(before); // at the last point
			return coursePoint;
		}

		CoursePoint after = this._route[indexBefore + 1];

		double deltaIndex = after.distance - before.distance;
		if (deltaIndex == 0) {
			coursePoint.copyCoursePoint(before); // the points are at the same distance
			return coursePoint;
		}

		double percent = (distance - before.distance) / deltaIndex;

		coursePoint.distance = distance;
		coursePoint.latitude = before.latitude + ((after.latitude - before.latitude) * percent);
		coursePoint.longitude = before.longitude + ((after.longitude - before.longitude) * percent);
		coursePoint.elevation = before.elevation + ((after.elevation - before.elevation) * percent);

		return coursePoint;
	}

	// return values in milliseconds
	public long estimatedTimeGap(double distanceLow, double distanceHigh) {
		// Without a route but with a known length, a flat rate of 20 per hour is used: a 10-mile
		// gap is 0.5 hours before conversion.
		if (this.length > 0 && (this._route == null || this._route.length == 0)) {
			return Conversions.hoursToMilliseconds((distanceHigh - distanceLow) / 20);
		}

		if (this._route == null || this._route.length == 0) {
			return 0;
		}

		// Both ends are clamped to the course, and an empty or reversed range gives 0.
		distanceLow = Math.max(0, Math.min(distanceLow, this.length));
		distanceHigh = Math.max(0, Math.min(distanceHigh, this.length));
		if (distanceLow >= distanceHigh) {
			return 0;
		}

		CoursePoint coursePointLow = coursePointAtDistance(distanceLow);
		CoursePoint coursePointHigh = coursePointAtDistance(distanceHigh);
		if (coursePointLow.distance >= coursePointHigh.distance) {
			return 0;
		}

		// The walk begins at the interpolated low point and sums estimatedTime over each route
		// segment up to the high end, ending with the partial segment from the last point at or
		// before the high end to the interpolated high point.
		int indexLow = indexBeforeDistance(distanceLow) + 1;
		if (indexLow == this._route.length) {
			return 0;
		}

		int indexHigh = this._route.length;

		long result = 0;
		int index = indexLow;
		CoursePoint coursePoint = coursePointLow;
		CoursePoint nextCoursePoint = this._route[indexLow];
		while (true) {
			if (nextCoursePoint.distance <= coursePointHigh.distance) {
				result += estimatedTime(coursePoint.distance, coursePoint.elevation, nextCoursePoint.distance, nextCoursePoint.elevation);
				++index;

				if (index == indexHigh) {
					break;
				}

				coursePoint = nextCoursePoint;
				nextCoursePoint = this._route[index];
			} else {
				result += estimatedTime(coursePoint.distance, coursePoint.elevation, coursePointHigh.distance, coursePointHigh.elevation);
				break;
			}
		}

		return result;
	}

	public double estimatedDistanceGap(double startDistance, long endTimeMillis) {
		// Requests the route as a side effect when it is not loaded, so a later call can use route
		// grades.
		getRoute();

		if (this._route == null || this._route.length == 0) {
			double result = 0;
			// Without a route, a flat rate of 25 per hour is used when a length is known,
			// otherwise the result is 0.
			if (this.length > 0) {
				result = (Conversions.millisecondsToHours(endTimeMillis) * 25); // 25mph
			}
			return result;
		}

		// Each 0.05-mile step costs the travel time at the grade-based speed where it is sampled,
		// until the time is spent; the result is a whole number of steps and can exceed the exact
		// distance by up to one step. Each step moves the sample point back from startDistance.
		final double intervalDistance = 0.05;

		double result = 0;
		long totalMillis = endTimeMillis;
		double currentDistance = startDistance;

		while (totalMillis > 0) {
			double grade = gradeAtDistance(currentDistance);
			double speed = estimatedSpeedForGrade(grade);
			totalMillis -= Conversions.hoursToMilliseconds(intervalDistance / speed);
			result += intervalDistance;
			currentDistance -= intervalDistance;
		}

		return result;
	}

	/**
	 * The grade-based speed is scaled up by 1.2 before the segment's travel time is converted, so
	 * the estimate is shorter than at the table speed.
	 */
	public long estimatedTime(double distanceLow, double elevationLow, double distanceHigh, double elevationHigh) {
		double avgGrade = segmentGrade(distanceLow, elevationLow, distanceHigh, elevationHigh);

		return Conversions.hoursToMilliseconds((distanceHigh - distanceLow) / (estimatedSpeedForGrade(avgGrade) * 1.2));
	}

	/**
	 * Same rise-over-run formula as gradeBetween, but on the elevations passed in and without the
	 * 0.25 cutoff.
	 */
	public double segmentGrade(double distanceLow, double elevationLow, double distanceHigh, double elevationHigh) {
		double distanceFeet = Conversions.milesToFeet(distanceHigh - distanceLow);
		double elevationGainFeet = elevationHigh - elevationLow;
		double roadDistanceFeet = (distanceFeet * distanceFeet) - (elevationGainFeet * elevationGainFeet);
		double avgGrade = (roadDistanceFeet > 0 ? (elevationGainFeet / Math.sqrt(roadDistanceFeet)) : 0);

		return avgGrade;
	}

	// returns the estimated speed based on the grade at distance
	public double estimatedSpeedAtDistance(double distance) {
		double grade = gradeAtDistance(distance);
		double speed = estimatedSpeedForGrade(grade); // mph

		return speed;
	}

	/**
	 * Rounds grade to a whole percent and clamps it to -20..20, so index 0 of speeds is -20% and
	 * index 40 is +20%: grade -0.034 rounds to -3 and reads speeds[17], while 0.3 clamps to
	 * speeds[40]. The table value is then scaled by 1.1.
	 */
	public double estimatedSpeedForGrade(double grade) {
		// grade clamped to -0.2..+0.2
		int index = (int) Math.round(grade * 100);
		index = Math.max(-20, Math.min(index, 20));

		return speeds[index + 20] * 1.1;
	}

	/**
	 * Sums rises between route points up to indexBeforeDistance(distance). A point no farther than
	 * ClimbingDistanceDelta from the last counted point is skipped and does not become the new
	 * reference: from a counted point at 100, a skipped point at 120 and then a farther point at
	 * 130 add 30.
	 */
	public double totalAscentAtDistance(double distance) {
		if (this._route == null) {
			return 0;
		}

		int endIndex = indexBeforeDistance(distance);
		if (endIndex <= 0) {
			return 0;
		}

		double ascent = 0;
		GpsPoint previousPoint = null;

		// Only compare points more than ClimbingDistanceDelta apart, as this results in better matching
		for (int i = 0; i <= endIndex; ++i) {
			GpsPoint point = this._route[i];
			if (previousPoint != null) {
				if (!(previousPoint.distanceTo(point) > Course.ClimbingDistanceDelta)) {
					continue;
				}
				if (point.elevation > previousPoint.elevation) {
					ascent += point.elevation - previousPoint.elevation;
				}
			}
			previousPoint = point;
		}

		return ascent;
	}

	/**
	 * Mirrors totalAscentAtDistance, summing drops under the same spacing rule.
	 */
	public double totalDescentAtDistance(double distance) {
		if (this._route == null) {
			return 0;
		}

		int endIndex = indexBeforeDistance(distance);
		if (endIndex <= 0) {
			return 0;
		}

		double descent = 0;
		GpsPoint previousPoint = null;

		// Only compare points more than ClimbingDistanceDelta apart, as this results in better matching
		for (int i = 0; i <= endIndex; ++i) {
			GpsPoint point = this._route[i];

			if (previousPoint != null) {
				if (!(previousPoint.distanceTo(point) > Course.ClimbingDistanceDelta)) {
					continue;
				}
				if (point.elevation < previousPoint.elevation) {
					descent += previousPoint.elevation - point.elevation;
				}
			}

			previousPoint = point;
		}

		return descent;
	}

	/**
	 * Speed per whole-percent grade, from -20% at index 0 to +20% at index 40, read only through
	 * estimatedSpeedForGrade.
	 */
	static float[] speeds = { 59, 58, 56, 55, 53, 52, 50, 49, 47, 45, 43, 42, 40, 38, 36, 33, 31, 29, 27, 24, 22, 20, 17, 15, 13, 12, 10, 9, 8, 8, 7, 6, 6, 5, 5, 5, 4, 4, 4, 4, 4 };

	/**
	 * One parsed pair: once updateRoute reaches this entry, factor scales the length of each later
	 * route segment.
	 */
	public class DistanceAdjustment {
		public double distance;
		public double factor;
	}

	/**
	 * Assigned inside a synchronized block by setRoute; null until a route is supplied.
	 */
	private CoursePoint[] _route = null;
}
