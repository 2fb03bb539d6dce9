package com.welnetra.mobile.model;

/**
 * One group in a GPS report: distance from the start in miles, gap to the lead group in seconds
 * (0 when not given), its riders' bibs (null when not known), rider count as reported (0 when not
 * given), position (0,0 when not given; elevation in feet) and speed in mph.
 */
public class GpsReportGroup
{
	public String name;
	public double distance;
	public long gap;
	public String[] bibs;
	public long riderCount;
	public double latitude;
	public double longitude;
	public double elevation;
	public double speed;
}
