package com.welnetra.mobile.model;

/**
 * A position: latitude and longitude in degrees, elevation in feet.
 */
public class GpsPoint
{
	private static final double kEarthRadiusMiles = 3958.8;

	public double latitude;
	public double longitude;
	public double elevation;

	/**
	 * Great-circle distance in miles, ignoring elevation.
	 */
	public double distanceTo(GpsPoint point)
	{
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(point.latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(point.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * kEarthRadiusMiles * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
