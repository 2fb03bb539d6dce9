package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads the live race situation (live/gps.xml) and hands today's stage its rider groups:
 *
 *   <gps stage="5012" time="1719999000000">       stage id and time of the fix (ms)
 *     <group name="break" distance="45.2" speed="26.1" bibs="12,43,52"/>
 *     <group name="peloton" distance="44.1" gap="165" latitude="45.67" longitude="5.93" elevation="612"/>
 *   </gps>
 *
 * Per group: name (unique; "peloton" and "break" are special), distance from the start in miles,
 * gap behind the lead group in seconds, speed in mph, bibs of its riders, count of riders as
 * reported, and its position (degrees, elevation in metres). Only name and distance are required.
 * A fix for another stage than today's is ignored.
 */
public class GpsLoader extends BaseLoader
{
	public static final String GpsLoaded = "GpsLoader_Gpsloaded";

	public String getGpsURL()
	{
		return (template != null && template.length() > 0) ? stringFromTemplate(template) : "";
	}

	public void start()
	{
		String url = getGpsURL();
		if (url.length() > 0) loadString(url, null, XMLLoader.RetryForever, delay);
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML gpsXML = xml.getChild("gps");
		if (gpsXML == null || tour == null) return;
		Stage stage = tour.todaysStage;
		if (stage == null) return;
		long stageID = gpsXML.getAttributeLong("stage", 0);
		if (stageID != 0 && stageID != stage.stage_id) return;

		GpsReport report = new GpsReport();
		report.stage_id = stage.stage_id;
		report.timestamp = gpsXML.getAttributeLong("time", 0);
		for (XML groupXML : gpsXML.getChildren("group"))
		{
			GpsReportGroup group = new GpsReportGroup();
			group.name = groupXML.getAttributeString("name", "");
			if (group.name.length() == 0) continue;
			group.distance = groupXML.getAttributeDouble("distance", 0);
			group.gap = groupXML.getAttributeLong("gap", 0);
			group.speed = groupXML.getAttributeDouble("speed", 0);
			group.riderCount = groupXML.getAttributeLong("count", 0);
			String bibs = groupXML.getAttributeString("bibs", "");
			group.bibs = (bibs.length() > 0) ? bibs.split(",") : null;
			group.latitude = groupXML.getAttributeDouble("latitude", 0);
			group.longitude = groupXML.getAttributeDouble("longitude", 0);
			// metres to feet
			group.elevation = groupXML.getAttributeDouble("elevation", 0) * 3.2808399;
			report.groups.add(group);
		}
		// The lead group first.
		Collections.sort(report.groups, new Comparator<GpsReportGroup>()
		{
			public int compare(GpsReportGroup lhs, GpsReportGroup rhs)
			{
				return Double.compare(rhs.distance, lhs.distance);
			}
		});

		dispatchEventOnMainThread(new StageEvent(stage, GpsLoaded, riderGroupsFromGpsReport(stage, report)));
	}

	/**
	 * Turns a report (lead group first) into rider groups for the stage.
	 *
	 * Each group gets its riders by bib; the peloton also gets every rider still racing who is in
	 * no other group. Distances: to go = course length − distance, gap = lead distance − distance.
	 * The time gap is the reported one or, when none is reported, the time the course model needs
	 * from the group's distance to the lead group's. Without a reported position the group is put
	 * on the route at its distance (by Stage once the route loads, if it comes after the fix);
	 * heading and grade come from the route.
	 */
	public static ArrayList<RiderGroup> riderGroupsFromGpsReport(Stage stage, GpsReport report)
	{
		ArrayList<RiderGroup> riderGroups = new ArrayList<RiderGroup>();
		Course course = stage.course;
		boolean haveRoute = course.routeIsLoaded();
		double leadDistance = report.distance();
		ArrayList<Rider> placed = new ArrayList<Rider>();
		RiderGroup peloton = null;

		for (GpsReportGroup group : report.groups)
		{
			if (group.name == null || group.name.length() == 0) continue;
			RiderGroup rg = new RiderGroup(group.name);
			rg.setTimestamp(report.timestamp);

			GpsState location = rg.location;
			if (group.latitude != 0 || group.longitude != 0)
			{
				location.latitude = group.latitude;
				location.longitude = group.longitude;
				location.elevation = group.elevation;
			}
			else if (haveRoute)
			{
				location.copyCoursePoint(course.coursePointAtDistance(group.distance));
			}
			location.distance = group.distance;
			location.speed = group.speed;
			if (haveRoute)
			{
				location.bearing = course.bearingAtDistance(group.distance);
				rg.grade = course.gradeAtDistance(group.distance);
			}

			rg.distanceToGo = (course.length > 0) ? Math.max(0, course.length - group.distance) : 0;
			rg.distanceGap = Math.max(0, leadDistance - group.distance);
			long timeGap = group.gap * 1000;
			if (timeGap <= 0 && rg.distanceGap > 0) timeGap = course.estimatedTimeGap(group.distance, leadDistance);
			rg.timeGap = Math.max(0, timeGap);

			if (group.bibs != null && stage.tour != null)
			{
				for (String bib : group.bibs)
				{
					Rider rider = stage.tour.getRiderByBib(bib.trim());
					if (rider == null || placed.contains(rider)) continue;
					rg.addRider(rider);
					placed.add(rider);
				}
			}

			if (rg.isPeloton())
			{
				peloton = rg;
				rg.reportedRiderCount = group.riderCount;
			}
			else
			{
				rg.reportedRiderCount = (group.riderCount > 0) ? group.riderCount : ((group.bibs != null) ? group.bibs.length : 0);
				rg.numRidersUnknown = (group.bibs == null && group.riderCount <= 0);
			}
			riderGroups.add(rg);
		}

		if (peloton != null && stage.tour != null)
		{
			for (Rider rider : stage.tour.riders)
			{
				if (rider.isStillRacing() && !placed.contains(rider)) peloton.addRider(rider);
			}
		}

		return riderGroups;
	}
}
