package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * The race situation of a stage at one time (ms): its groups, the lead group first.
 */
public class GpsReport
{
	public long timestamp;
	public long stage_id;
	public ArrayList<GpsReportGroup> groups = new ArrayList<GpsReportGroup>();

	/**
	 * The lead group's distance in miles (0 without groups).
	 */
	public double distance()
	{
		return (groups.size() > 0) ? groups.get(0).distance : 0;
	}
}
