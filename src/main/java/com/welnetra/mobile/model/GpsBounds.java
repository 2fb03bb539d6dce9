/*
 * Tracks the smallest and largest latitude, longitude and elevation over every point and every
 * non-empty bounds added. The centre is kept as the midpoint of the latitude and longitude ranges.
 * reset starts each range inverted, so the first point added sets both its minimum and its
 * maximum.
 */
package com.welnetra.mobile.model;

/**
 * The box around a set of points. Empty until a point or non-empty bounds is added.
 */
public class GpsBounds
{
	public double minLatitude;
	public double maxLatitude;
	public double minLongitude;
	public double maxLongitude;
	public double minElevation;
	public double maxElevation;
	public double centerLatitude;
	public double centerLongitude;

	public GpsBounds()
	{
		reset();
	}

	public void reset()
	{
		// Each min starts above each max, which isEmpty reads as empty; a first point at latitude
		// 45 then sets both minLatitude and maxLatitude to 45.
		minLatitude = minLongitude = minElevation = Double.MAX_VALUE;
		maxLatitude = maxLongitude = maxElevation = -Double.MAX_VALUE;
		centerLatitude = centerLongitude = 0;
	}

	public boolean isEmpty()
	{
		// Elevation is not checked, so only latitude and longitude decide emptiness.
		return minLatitude > maxLatitude || minLongitude > maxLongitude;
	}

	public void addGpsPoint(GpsPoint point)
	{
		minLatitude = Math.min(minLatitude, point.latitude);
		maxLatitude = Math.max(maxLatitude, point.latitude);
		minLongitude = Math.min(minLongitude, point.longitude);
		maxLongitude = Math.max(maxLongitude, point.longitude);
		minElevation = Math.min(minElevation, point.elevation);
		maxElevation = Math.max(maxElevation, point.elevation);
		updateCenter();
	}

	public void addBounds(GpsBounds bounds)
	{
		if (bounds.isEmpty()) return;
		minLatitude = Math.min(minLatitude, bounds.minLatitude);
		maxLatitude = Math.max(maxLatitude, bounds.maxLatitude);
		minLongitude = Math.min(minLongitude, bounds.minLongitude);
		maxLongitude = Math.max(maxLongitude, bounds.maxLongitude);
		minElevation = Math.min(minElevation, bounds.minElevation);
		maxElevation = Math.max(maxElevation, bounds.maxElevation);
		updateCenter();
	}

	private void updateCenter()
	{
		// A plain midpoint of the ranges: latitudes 10 and 20 give a centre of 15.
		centerLatitude = (minLatitude + maxLatitude) / 2;
		centerLongitude = (minLongitude + maxLongitude) / 2;
	}
}
