package com.welnetra.mobile.model;

/**
 * A point of a route, with its distance in miles from the start along the route.
 */
public class CoursePoint extends GpsPoint
{
	public double distance;

	public void reset()
	{
		latitude = 0;
		longitude = 0;
		elevation = 0;
		distance = 0;
	}

	public void copyCoursePoint(CoursePoint point)
	{
		latitude = point.latitude;
		longitude = point.longitude;
		elevation = point.elevation;
		distance = point.distance;
	}

	/**
	 * Initial compass bearing towards the point, in whole degrees from 0 (north) to 359.
	 */
	public int bearingTo(CoursePoint point)
	{
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(point.latitude);
		double dLon = Math.toRadians(point.longitude - longitude);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		int bearing = (int) Math.round(Math.toDegrees(Math.atan2(y, x)));
		return ((bearing % 360) + 360) % 360;
	}
}
