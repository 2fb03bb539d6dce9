/*
 * Loads a tour description from XML fetched through URL templates and fills a new Tour with its
 * languages, metadata, stages with course markers, and teams with riders. loadWithTourID starts
 * the request, and loadFromXMLWithData parses the reply. When that reply carries no teams, a
 * second request goes out through TeamsHandler, and its callback parses the teams. checkLoaded
 * raises Loaded only once both tourLoaded and teamsLoaded are set, and only once until reset.
 * Stage routes are fetched on demand by routeRequested and reported as RouteLoaded or RouteEmpty
 * StageEvents.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Date;
import java.util.Iterator;

public class TourLoader extends BaseLoader
{
	/**
	 * Event names dispatched on the main thread: Loaded once tour and teams are parsed, Error on a
	 * failed tour or teams request, and RouteLoaded or RouteEmpty per stage route.
	 */
	public static final String Loaded = "TourLoader_Loaded";
	public static final String Error = "TourLoader_Error";
	public static final String RouteLoaded = "TourLoader_RouteLoaded";
	public static final String RouteEmpty = "TourLoader_RouteEmpty";
		
	/**
	 * The $TOUR_ID$ and $STAGE_NUMBER$ placeholders are filled in by the base loader's template
	 * helpers, and an empty or null template suppresses that request.
	 */
	public String tourTemplate = "http://data.example/tours/$TOUR_ID$/xml/tour_noteams_noroutes.xml";
	public String stageTemplate = "http://data.example/tours/$TOUR_ID$/xml/stages/stage$STAGE_NUMBER$.xml";
	public String teamsTemplate = "http://data.example/tours/$TOUR_ID$/xml/teams.xml";

	/**
	 * Each of these values is passed as the last loadString argument of the tour, teams and stage
	 * requests respectively.
	 */
	private static final long TOUR_TIMEOUT_HAVE_LOCAL = 60;
	private static final long TEAMS_TIMEOUT_HAVE_LOCAL = 60;
	private static final long STAGE_TIMEOUT_HAVE_LOCAL = 60;
		
	/**
	 * These completion flags are combined in checkLoaded; loadedAnnounced stops a second Loaded
	 * event for the same load.
	 */
	private boolean teamsLoaded;
	private boolean tourLoaded;
	private boolean loadedAnnounced;

	public boolean useTranslatedLanguages = false;
		
	public TourLoader()
	{
		super();						
		removeRequestsFromQueue = false;
		reloadOnVersionManagerUpdate = false;
	}
	
	@Override
	public void reset()
	{
		// Clearing all three flags lets the next load announce Loaded again.
		tourLoaded = false;
		teamsLoaded = false;
		loadedAnnounced = false;
		super.reset();
	}
	
	
	//***********************************************************************************
	// tourTemplate
	//***********************************************************************************	
	
	public String getTourURL()
	{
		return stringFromTemplate(tourTemplate);
	}

	public String getTeamsURL()
	{
		return stringFromTemplate(teamsTemplate);
	}

	public String getStageURL(Stage stage)
	{
		return stringFromTemplateAndStage(stageTemplate, stage);
	}

	public void loadWithTourID(long tour_id)
	{
		if (tourTemplate != null && tourTemplate.length() > 0)
		{
			// A fresh Tour is created before the request, so the parse fills a new object rather
			// than adding stages and teams to the previous one.
			tour = new Tour();
			String tourUrl = stringFromTemplateAndTourID(tourTemplate, tour_id);
			loadString(tourUrl, null, XMLLoader.RetryNever, 0, 0, null, 0, 0, 0, TOUR_TIMEOUT_HAVE_LOCAL);
		}
	}
	
	@Override
	protected void loadErrorXMLWithData(XML errorXML, Object data) throws Exception
	{
		dispatchEventOnMainThread(Error);
	}
	
	@Override protected void loadFromXMLWithData(XML doc, Object data) throws Exception
	{
		loadTourFromXML(doc);
		// Teams parsed from the tour XML itself make the separate teams request unnecessary.
		// Otherwise teamsLoaded stays false, which holds back Loaded until the TeamsHandler
		// callback parses teams.json-free teams XML and sets it.
		if (tour.teams.size() == 0 && teamsTemplate != null && teamsTemplate.length() > 0)
		{
			teamsLoaded = false;
			loadString(getTeamsURL(), null, XMLLoader.RetryNever, 0, 0, new TeamsHandler(this), 0, 0, 0, TEAMS_TIMEOUT_HAVE_LOCAL);
		}
		else
			teamsLoaded = true;
		// If the reply had no tour element, tourLoaded stays false and no Loaded event is raised.
		checkLoaded();
	}

	private void checkLoaded()
	{
		boolean announce = false;
		// The test-and-set of loadedAnnounced happens under the lock, so that when checkLoaded is
		// reached from both the tour parse and the teams callback, only one caller wins. The
		// notification itself runs outside the lock.
		synchronized (this)
		{
			if (tourLoaded && teamsLoaded)
			{
				if (!loadedAnnounced)
				{
					announce = true;
					loadedAnnounced = true;
				}
			}
		}
		
		if (announce)
		{
			tour.tourLoaded();
			dispatchEventOnMainThread(Loaded);
		}
	}
	
	private void loadTourFromXML(XML doc)
	{
		XML tourXML = doc.getChild("tour");
		if (tourXML != null)
		{
			// The value is a comma list, e.g. "fr,de" becomes ["fr","de"]; when it is absent,
			// translatedLanguages is left as it was.
			String s = tourXML.getChildString("alternateLanguages", "");
			if (s.length() > 0)
				tour.translatedLanguages = s.split(",");
			
			s = tourXML.getChildString("reporterLanguages", "");
			if (s.length() == 0)
				s = "en";
			tour.reporterLanguages = s.split(",");

			useLanguage = false;
			// useLanguage becomes true only for a non-English language found in reporterLanguages
			// (case-insensitive) or, when enabled, in translatedLanguages (case-sensitive). For
			// example, language "FR" with reporterLanguages "en,fr" gives true.
			if (language != null && !language.equalsIgnoreCase("en"))
			{
				for (String language: tour.reporterLanguages)
				{
					if (language.equalsIgnoreCase(this.language))
						useLanguage = true;
				}
				if (useTranslatedLanguages)
				{
					for (String language : tour.translatedLanguages)
					{
						if (language.equals(this.language))
							useLanguage = true;
					}
				}
			}

			tour.tour_id = tourXML.getChildLong("id", 0);
			tour.name = localizedStringFromXMLKeyDefault(tourXML, "name", "");
			// adminName falls back to the name already parsed on the line before.
			tour.adminName = localizedStringFromXMLKeyDefault(tourXML, "adminName", tour.name);
			tour.gender = tourXML.getChildString("gender", "men");
			tour.startTime = tourXML.getChildLong("startTime", 0);
			tour.finishTime = tourXML.getChildLong("finishTime", 0);
			tour.date = new Date(tour.startTime);
			tour.timezone = tourXML.getChildInt("timezone", 0);
			tour.nationalityCode = tourXML.getChildString("nationality", "");
			tour.startCity = localizedStringFromXMLKeyDefault(tourXML, "startCity", "");
			tour.finishCity = localizedStringFromXMLKeyDefault(tourXML, "finishCity", "");
			tour.type = tourXML.getChildString("type", "");
			tour.status = tourXML.getChildString("status", "public");
			tour.hasLiveCoverage = tourXML.getChildBoolean("hasLiveCoverage", true);
			XML stagesXML = tourXML.getChild("stages");
			if (stagesXML != null)
			{
				Iterator<XML> stages = stagesXML.getChildrenIterator("stage");
				// stage.index is the 0-based position of the stage element in document order.
				int stageIndex = 0;
				while (stages.hasNext())
				{
					XML stageXML = stages.next();
					Stage stage = new Stage(tour);
					stage.index = stageIndex;
					loadStageFromXML(stage, stageXML);
					tour.stages.add(stage);
					stageIndex++;
				}
			}
			// numStages defaults to the number of stage elements actually parsed.
			tour.numStages = tourXML.getChildInt("numStages", tour.stages.size());

			XML propertiesXML = tourXML.getChild("properties");
			if (propertiesXML != null)
			{
				// Each child element of properties becomes a property keyed by its element name,
				// with its text as the value.
				for (XML prop : propertiesXML.getChildren())
				{
					String key = prop.getName();
					String value = prop.getText();
					tour.setProperty(key, value);
				}
				tour.firstStageDoesNotCount = tour.getPropertyBoolean("firstStageDoesNotCount");
			}
			
			// Teams embedded in the tour element are parsed here. The checkLoaded call inside
			// cannot announce yet, because tourLoaded is set only on the next line.
			teamsSuccessCallback(tourXML, null);
			
			tourLoaded = true;
		}
	}

	void teamsSuccessCallback(XML doc, Object data)
	{
		loadTeamsFromXML(doc, data);
		checkLoaded();
	}

	void teamsErrorCallback(XML doc, Object data)
	{
		dispatchEventOnMainThread(Error);
	}

	private void loadTeamsFromXML(XML doc, Object data)
	{
		// Without a teams element, teamsLoaded is left unchanged.
		XML teamsXML = doc.getChild("teams");
		if (teamsXML != null)
		{
			Iterator<XML> teams = teamsXML.getChildrenIterator("team");
			while (teams.hasNext())
			{
				XML teamXML = teams.next();
				// A team whose parsing throws is left out, and the remaining teams are still read.
				try
				{
					Team team = new Team();
					loadTeamFromXML(team, teamXML);
					tour.teams.add(team);
				}
				catch (Exception e)
				{
				}
			}

			// also populate rider list
			Iterator<Team> teamIterator = tour.teams.iterator();
			// tour.riders receives the riders of every team in tour.teams, in team order.
			while (teamIterator.hasNext())
			{
				Team team = teamIterator.next();
				Iterator<Rider> riderIterator = team.riders.iterator();
				while (riderIterator.hasNext())
				{
					tour.riders.add(riderIterator.next());
				}
			}
			teamsLoaded = true;
		}
	}
	
	private void loadStageFromXML(Stage stage, XML stageXML)
	{
		stage.stage_id = stageXML.getChildLong("id", 0);
		stage.name = localizedStringFromXMLKeyDefault(stageXML, "name", "");
		stage.shortDescription = localizedStringFromXMLKeyDefault(stageXML, "description", "");
		stage.startCity = localizedStringFromXMLKeyDefault(stageXML, "startCity", "");
		stage.startCityDescription = localizedStringFromXMLKeyDefault(stageXML, "startCityDescription", "");
		stage.finishCity = localizedStringFromXMLKeyDefault(stageXML, "finishCity", "");
		stage.finishCityDescription = localizedStringFromXMLKeyDefault(stageXML, "finishCityDescription", "");
		stage.longDescription = localizedStringFromXMLKeyDefault(stageXML, "longDescription", "");
		stage.startTime = stageXML.getChildLong("startTime", 0);
		stage.date = new Date(stage.startTime);
		stage.timezone = stageXML.getChildInt("timezone", 0);
		// zeroStartTime defaults to the stage start time when the element is missing.
		stage.zeroStartTime = stageXML.getChildLong("zeroStartTime", stage.startTime);
		stage.zeroStartDate = new Date(stage.zeroStartTime);
		stage.number = stageXML.getChildString("number", "");
		stage.type = stageXML.getChildString("type", "stage");
		stage.terrain = stageXML.getChildString("terrain", "");
		stage.isPrologue = stageXML.getChildBoolean("isPrologue", false);
		stage.videoStartTime = stageXML.getChildLong("videoStartTime", 0);
		stage.videoStopTime = stageXML.getChildLong("videoStopTime", 0);
		stage.sponsorName = stageXML.getChildString("sponsorName", "");
		stage.analysisURL = stageXML.getChildString("analysisURL", "");
		stage.scheduleURL = stageXML.getChildString("scheduleURL", "");
		stage.bonusSeconds = stageXML.getChildString("bonusSeconds", "");

		XML courseXML = stageXML.getChild("course");
		if (courseXML != null)
		{
			// The course is parsed only when a course element is present, and courseLoaded runs
			// only after that parse.
			loadCourseFromXML(stage, courseXML);
			stage.courseLoaded();
		}
	}

	private void loadCourseFromXML(Stage stage, XML courseXML)
	{
		Course course = stage.course;

		// A positive "length" wins. Otherwise the course keeps any length it already has, and only
		// a zero length falls back to "officialLength".
		double length = courseXML.getChildDouble("length", 0);
		if (length > 0)
			course.length = length;
		if (course.length == 0)
			course.length = courseXML.getChildDouble("officialLength", 0);
		course.maxElevation = courseXML.getChildDouble("maxElevation", 0);
		course.maxGrade = courseXML.getChildDouble("maxGrade", 0);
		course.totalAscent = courseXML.getChildDouble("totalClimbing", 0);
		
		// bounds
		String boundsString = courseXML.getChildString("bounds", "");
		course.bounds = loadBounds(boundsString);
		
		// start point
		XML startXML = courseXML.getChild("start");
		if (startXML != null)
		{
			// The start marker takes the stage's start city as its name; "Start" is used only when
			// that city is null, so an empty city gives an empty name.
			String startName = course.stage.startCity;
			if (startName == null)
				startName = "Start";
			
			addMarkerToCourseOfTypeWithNameFromXML(course, "start", startName, startXML);
		}
		
		// finish point
		XML finishXML = courseXML.getChild("finish");
		if (finishXML != null)
		{
			String finishName = course.stage.finishCity;
			if (finishName == null)
				finishName = "Finish";
			addMarkerToCourseOfTypeWithNameFromXML(course, "finish", finishName, finishXML);
		}

		// sprints
		XML sprintsXML = courseXML.getChild("sprints");
		if (sprintsXML != null)
			addMarkersToCourseOfTypeFromXML(course, "sprint", sprintsXML);

		// points
		XML pointsXML = courseXML.getChild("points");
		// Point markers are read from "point" elements inside "points" but stored with marker type
		// "points".
		if (pointsXML != null)
			addMarkersToCourseOfTypeFromXML(course, "points", pointsXML, "point");

		// bonuses
		XML bonusesXML = courseXML.getChild("bonuses");
		if (bonusesXML != null)
			addMarkersToCourseOfTypeFromXML(course, "bonus", bonusesXML);

		// climbs
		XML climbsXML = courseXML.getChild("climbs");
		if (climbsXML != null)
			addMarkersToCourseOfTypeFromXML(course, "climb", climbsXML);

		// splits
		XML splitsXML = courseXML.getChild("splits");
		if (splitsXML != null)
			addMarkersToCourseOfTypeFromXML(course, "split", splitsXML);

		// feedzones
		XML feedzonesXML = courseXML.getChild("feedzones");
		if (feedzonesXML != null)
			addMarkersToCourseOfTypeFromXML(course, "feedzone", feedzonesXML);

		// segments
		XML segmentsXML = courseXML.getChild("segments");
		if (segmentsXML != null)
			addMarkersToCourseOfTypeFromXML(course, "segment", segmentsXML);
	}

	/**
	 * The bounds string is two space-separated "lon,lat,elev" triples, giving the minimum corner
	 * then the maximum corner. For example, "1,2,0 3,4,10" gives minLat 2, minLon 1, maxLat 4,
	 * maxLon 3 and elevations 0 to 32.808399. Any other shape returns an empty GpsBounds.
	 */
	private GpsBounds loadBounds(String boundsString)
	{
		GpsBounds gpsBounds = new GpsBounds();
		String components[] = boundsString.split(" ");
		if (components.length != 2)
			return gpsBounds;
		GpsPoint p1 = allocCoursePoint(components[0]);
		GpsPoint p2 = allocCoursePoint(components[1]);
		if (p1 == null || p2 == null)
			return gpsBounds;
		gpsBounds.minLatitude = p1.latitude;
		gpsBounds.minLongitude = p1.longitude;
		gpsBounds.maxLatitude = p2.latitude;
		gpsBounds.maxLongitude = p2.longitude;
		gpsBounds.minElevation = Math.min(p1.elevation, p2.elevation);
		gpsBounds.maxElevation = Math.max(p1.elevation, p2.elevation);
		return gpsBounds;
	}
	
	private void addMarkersToCourseOfTypeFromXML(Course course, String type, XML markersXML)
	{
		// The XML element name for these markers is the same as the marker type, e.g. "climb"
		// elements for climb markers.
		addMarkersToCourseOfTypeFromXML(course, type, markersXML, type);
	}

	private void addMarkersToCourseOfTypeFromXML(Course course, String type, XML markersXML, String xmlType)
	{
		Iterator<XML> markers = markersXML.getChildrenIterator(xmlType);
		while (markers.hasNext())
		{
			XML markerXML = markers.next();
			addMarkerToCourseOfTypeWithNameFromXML(course, type, null, markerXML);
		}
	}

	private void addMarkerToCourseOfTypeWithNameFromXML(Course course, String type, String defaultName, XML markerXML)
	{
		CourseMarker marker = new CourseMarker();
		marker.course = course;
		marker.type = type;
		// An explicit default name wins. Otherwise the marker's localized "name" is used, falling
		// back to the type string, e.g. "sprint".
		String name = defaultName != null ? defaultName : localizedStringFromXMLKeyDefault(markerXML, "name", type);
		marker.name = name;
		// Missing coordinates default to "0,0,0", and a malformed string gives a fresh
		// CoursePoint, so every marker has a location.
		String coords = markerXML.getChildString("coordinates", "0,0,0");
		marker.location = allocCoursePoint(coords);
		if (marker.location == null)
			marker.location = new CoursePoint();
		// The distance is set after the point is allocated, because allocCoursePoint does not read
		// it.
		marker.location.distance = markerXML.getChildDouble("distance", 0);
		marker.eta = markerXML.getChildLong("eta", 0);
		marker.pointsAvailable = markerXML.getChildString("pointsAvailable", "");
		marker.bonusSeconds = markerXML.getChildString("bonusSeconds", "");
		marker.category = markerXML.getChildString("category", "");
		marker.climbStartDistance = markerXML.getChildDouble("climbStartDistance", 0);
		marker.climbLength = markerXML.getChildDouble("climbLength", 0);
		marker.elevationGain = markerXML.getChildDouble("elevationGain", 0);
		marker.averageGrade = markerXML.getChildDouble("averageGrade", 0);
		marker.maxGrade = markerXML.getChildDouble("maxGrade", 0);
		marker.segmentType = markerXML.getChildString("segmentType", "");
		marker.segmentRating = markerXML.getChildString("segmentRating", "");
		marker.segmentLength = markerXML.getChildDouble("segmentLength", 0);
		course.addMarker(marker);
	}

	public void routeRequested(Stage stage)
	{
		// The stage is passed as request data, so stageSuccessCallback knows which stage the reply
		// belongs to.
		if (stageTemplate != null && stageTemplate.length() > 0)
			loadString(getStageURL(stage), stage, XMLLoader.RetryNever, 0, 0, new StageHandler(this), 0, 0, 0, STAGE_TIMEOUT_HAVE_LOCAL);
	}

	public void routeUnloaded(Stage stage)
	{
		// This uses the same URL as routeRequested, so the cached copies of that stage's reply are
		// the ones dropped.
		if (stageTemplate != null && stageTemplate.length() > 0)
			flushMemoryVersionsForURL(getStageURL(stage));
	}

	private void loadRouteFromXML(Stage stage, XML doc)
	{
		XML stageXML = doc.getChild("stage");
		if (stageXML != null)
		{
			XML neutralXML = null;
			XML routeXML = null;
			XML courseXML = stageXML.getChild("course");
			if (courseXML != null)
			{
				neutralXML = courseXML.getChild("neutral");
				if (neutralXML != null)
				{
					String coords = neutralXML.getChildString("coordinates", null);
					if (coords != null)
					{
						CoursePoint[] neutralRoute = loadPointsFromCoords(coords);
						// The neutral section is kept only with more than two points, while a
						// route needs only two.
						if (neutralRoute.length > 2)
							stage.course.neutral = neutralRoute;
					}
				}
				routeXML = courseXML.getChild("route");
				if (routeXML != null)
				{
					// Distance adjustments are stored before the coordinates are parsed, even when
					// the route turns out to be empty.
					stage.course.setDistanceAdjustmentsString(routeXML.getChildString("distanceAdjustments", ""));
					String coords = routeXML.getChildString("coordinates", null);
					if (coords != null)
						loadRouteFromCoords(stage, stage.course, coords);
					else
						dispatchEventOnMainThread(new StageEvent(stage, RouteEmpty, null));
				}
			}
		}
	}

	void stageSuccessCallback(XML xml, Object data)
	{
		Stage stage = (Stage)data;
		loadRouteFromXML(stage, xml);		
	}

	void stageErrorCallback(XML xml, Object data)
	{
	}

	private void loadRouteFromCoords(Stage stage, Course course, String coords)
	{
		CoursePoint[] points = loadPointsFromCoords(coords);
		// Fewer than two valid points cannot form a line, so that case is reported as RouteEmpty.
		if (points.length >= 2)
			dispatchEventOnMainThread(new StageEvent(stage, RouteLoaded, points));
		else
			dispatchEventOnMainThread(new StageEvent(stage, RouteEmpty, null));
	}


	private CoursePoint[] loadPointsFromCoords(String coords)
	{
		// Tokens that are not three-part triples are dropped and the array is trimmed. For
		// example, "1,2,3 x 4,5,6" yields three tokens but two points. A three-part token with
		// non-numeric text throws NumberFormatException out of this method.
		String parts[] = coords.split(" ");
		CoursePoint[] wayPoints = new CoursePoint[parts.length];
		int numPoints = 0;
		for (int i = 0; i < parts.length; ++i)
		{
			CoursePoint wp = allocCoursePoint(parts[i]);
			if (wp != null)
			{
				wayPoints[numPoints] = wp;
				++numPoints;
			}
		}
		if (numPoints < wayPoints.length)
		{
			CoursePoint[] p = new CoursePoint[numPoints];
			for (int i = 0; i < numPoints; ++i)
				p[i] = wayPoints[i];
			wayPoints = p;
		}
		return wayPoints;
	}

	private CoursePoint allocCoursePoint(String s)
	{
		String parts[] = s.split(",");

		// The expected token format is "longitude,latitude,elevation"; anything else yields null,
		// which callers treat as no point.
		if (parts.length != 3)
			return null;

		CoursePoint point = new CoursePoint();
		point.longitude = Double.parseDouble(parts[0]);
		point.latitude = Double.parseDouble(parts[1]);
		// The elevation is scaled by 3.2808399, the number of feet in a metre.
		point.elevation = Double.parseDouble(parts[2]) * 3.2808399;

		// Out-of-range latitudes and longitudes are replaced by 0 rather than rejected.
		if (point.latitude < -90 || point.latitude > 90)
			point.latitude = 0;

		if (point.longitude < -180 || point.longitude > 180)
			point.longitude = 0;

		return point;
	}
	
	private void loadTeamFromXML(Team team, XML teamXML)
	{
		team.code = teamXML.getAttributeString("code", "");
		team.name = teamXML.getAttributeString("name", "");
		team.nationalityCode = teamXML.getAttributeString("nationality", "");
		team.nationality = Nationalities.nationalityForCode(team.nationalityCode);
		team.category = teamXML.getAttributeString("category", "");
		team.bike = teamXML.getAttributeString("bike", "");
		team.components = teamXML.getAttributeString("components", "");
		team.wheels = teamXML.getAttributeString("wheels", "");
		XML ridersXML = teamXML.getChild("riders");
		if (ridersXML != null)
		{
			Iterator<XML> riders = ridersXML.getChildrenIterator("rider");
			while (riders.hasNext())
			{
				XML riderXML = riders.next();
				try
				{
					Rider rider = new Rider();
					loadRiderFromXML(rider, riderXML);
					rider.team = team;
					team.riders.add(rider);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private void loadRiderFromXML(Rider rider, XML riderXML)
	{
		rider.name = riderXML.getAttributeString("name", "");
		// Explicit firstName and lastName attributes win; otherwise both are derived from the
		// combined name by StringUtils.
		rider.firstName = riderXML.getAttributeString("firstName", StringUtils.formatFirstName(rider.name));
		rider.lastName = riderXML.getAttributeString("lastName", StringUtils.formatLastName(rider.name));
		rider.fullName = rider.firstName + " " + rider.lastName;
		rider.bib = riderXML.getAttributeString("bib", "");
		if (rider.bib.length() > 0)
		{
			// A non-numeric bib makes parseInt throw, which makes loadTeamFromXML skip this rider.
			// bibWithoutZeros drops leading zeros, e.g. "007" becomes 7 and then "7".
			rider.bibInt = Integer.parseInt(rider.bib); 
			rider.bibWithoutZeros = "" + rider.bibInt;
		}
		rider.setUci(riderXML.getAttributeString("uci", ""));
		// Birthday and nationality are filled from XML only when the rider has none yet.
		if (rider.birthday == null)
			rider.setBirthdayString(riderXML.getAttributeString("birthday", ""));
		if (rider.nationalityCode == null || rider.nationalityCode.length() == 0)
			rider.setNationalityCode(riderXML.getAttributeString("nationality", ""));
		rider.biography = riderXML.getChildString("biography", "");
		rider.weightG = riderXML.getAttributeInt("weight", 0);
		// Integer division by ten truncates, e.g. 1855 gives 185.
		rider.heightCM = riderXML.getAttributeInt("height", 0) / 10;
		rider.type = riderXML.getAttributeString("type", "");
		rider.uciDataRide = riderXML.getAttributeString("uciDataRide", "");
	}
}
