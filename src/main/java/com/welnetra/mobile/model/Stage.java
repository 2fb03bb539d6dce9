/*
 * Models one stage of a tour: its course, its rider groups and the collections of plays, videos,
 * photos, reports, results, standings, break infos and time trial results it loads only when
 * asked. Each collection follows the same cycle. A getter sets a requested flag under the object
 * lock and dispatches a Requested event. Some listener answers by calling the matching Loaded
 * method, which takes newer versions, filters them to the replay time and dispatches a Loaded
 * event; an unload method clears them. Live groups arrive through riderGroupsLoaded and two timers
 * push them forward between reports. setReplayTime instead loads groups interpolated from a
 * history built from break infos, and chooses which collections may load on that day.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * Extends EventDispatcher, so each state change below reaches listeners as a named event through
 * the inherited dispatchEvent, addEventListener and removeEventListener.
 */
public class Stage extends EventDispatcher
{
	/**
	 * Event names that listeners subscribe to by exact string; most are dispatched wrapped in a
	 * StageEvent carrying this stage, some as the bare string.
	 */
	public static final String Unloading									= "Stage_Unloading";
	static final String UpdateRequested										= "Stage_UpdateRequested ";
	public static final String LiveChanged									= "Stage_LiveChanged";

	public static final String PlaysRequested								= "Stage_PlaysRequested";
	public static final String PlaysLoaded									= "Stage_PlaysLoaded";
	public static final String PlaysUnloaded								= "Stage_PlaysUnloaded";

	public static final String VideosRequested								= "Stage_VideosRequested";
	public static final String VideosLoaded									= "Stage_VideosLoaded";
	public static final String VideosUnloaded								= "Stage_VideosUnloaded";

	public static final String BreakInfosRequested							= "Stage_BreakInfosRequested";

	public static final String PhotosRequested								= "Stage_PhotosRequested";
	public static final String PhotosLoaded									= "Stage_PhotosLoaded";
	public static final String PhotosUnloaded								= "Stage_PhotosUnloaded";

	public static final String ReportsRequested								= "Stage_ReportsRequested";
	public static final String ReportsLoaded								= "Stage_ReportsLoaded";
	public static final String ReportsUnloaded								= "Stage_ReportsUnloaded";

	public static final String ResultsRequested								= "Stage_ResultsRequested";
	public static final String ResultsLoaded								= "Stage_ResultsLoaded";
	public static final String ResultsUnloaded								= "Stage_ResultsUnloaded";

	public static final String StandingsRequested							= "Stage_StandingsRequested";
	public static final String StandingsLoaded								= "Stage_StandingsLoaded";
	public static final String StandingsUnloaded							= "Stage_StandingsUnloaded";

	public static final String TimeTrialResultsRequested					= "Stage_TimeTrialResultsRequested";
	public static final String TimeTrialResultsLoaded						= "Stage_TimeTrialResultsLoaded";
	public static final String TimeTrialResultsUnloaded						= "Stage_TimeTrialResultsUnloaded";

	public static final String GpsLoaded									= "Stage_GpsLoaded";
	public static final String StatsUpdated									= "Stage_StatsUpdated";

	public static final String IsReplayStageChanged							= "Stage_IsReplayStageChanged";
	public static final String ReplayAvailableChanged						= "Stage_ReplayAvailableChanged";
	public static final String ReplayActiveChanged							= "Stage_ReplayActiveChanged";
	public static final String ReplayTimeChanged							= "Stage_ReplayTimeChanged";

	public static final String Cancelled									= "Stage_Cancelled";

	/**
	 * Values of type, compared by isRoadRace, isTimeTrial and isTeamTimeTrial.
	 */
	public static final String Type_Stage									= "stage";
	public static final String Type_TimeTrial								= "time-trial";
	public static final String Type_TeamTimeTrial							= "team-time-trial";

	public static final String Terrain_Flat									= "flat";
	public static final String Terrain_Hills								= "hills";
	public static final String Terrain_Mountains							= "mountains";

	/**
	 * Static switches shared by every stage: animateRiderGroups gates simulateGps,
	 * loadReplayDuringPreload adds the replay video to preloadData, includeVideoReplay keeps the
	 * replay video in videosLoaded, adjustRiderGroupsFromTimestamp moves incoming live groups
	 * forward by their age, and kDebugLog enables request and load logging.
	 */
	public static 		   boolean animateRiderGroups;
	public static 		   boolean loadReplayDuringPreload;
	public static 		   boolean includeVideoReplay						= true;
	public static 		   boolean adjustRiderGroupsFromTimestamp;
	public static 		   boolean kDebugLog;
	
	// For animating 
	private static final double kAnimatedSpeedFactor				= 0.9;
	private static final long   kGpsUpdateInterval					= 15L;		// seconds
	/**
	 * Cap on the age riderGroupsLoaded will make up for; a report 10 minutes old is moved forward
	 * by only 300 s of estimated riding.
	 */
	private static final long   kMaxTimeChangeToAdjust				= 300L;		// seconds
	/**
	 * simulateGps stops stepping once 60 s have passed since its last simulated step.
	 */
	private static final long   kMaxTimeChangeToSimulate			= 60L;		// seconds
	/**
	 * It also stops once the last real report is 300 s old, so groups hold still rather than drift
	 * when real reports stop arriving.
	 */
	private static final long   kMaxTimeAfterRealUpdate				= 300L;		// seconds
	
	// For time replay
	private static final double kReplayMinimumDistanceChange		= 0.03106856;
	private static final double kReplayMinimumTimeChange			= 15.0;

	private static final boolean kUsePlaysForReplay					= false;
	
	public Tour tour;

	/**
	 * When set, updateStats ignores results and derives elapsed time from distance covered at 25
	 * per hour.
	 */
	public boolean isSimulated;
	public boolean isPrologue;
	public long    stage_id;

	public String name;
	public String longDescription;
	public String shortDescription;
	public String number;
	public String type;
	public String terrain;
	public String startCity;
	public String startCityDescription;
	public String finishCity;
	public String finishCityDescription;
	public String bonusSeconds;
	public String scheduleURL;
	public String analysisURL;

	/**
	 * Passed with startTime to DateUtils to decide whether a replay time falls before, on or after
	 * this stage's day.
	 */
	public int   timezone;
	public Date  date;	// Day of the stage

	public double distanceCovered;
	public double distanceToGo;
	public double averageSpeed;

	public long timeEllapsed;	// milliseconds
	/**
	 * Besides the live check in hasStarted, this is the timestamp of the seed report of the GPS
	 * history and the day used for replay day checks.
	 */
	public long startTime;
	public long finishTime;

	public String sponsorName;
	public long    videoStartTime;
	public long    videoStopTime;

	/**
	 * The peloton, break and lead pointers below are kept in step by addRiderGroup and
	 * removeRiderGroup, so the list should change only through those.
	 */
	public ArrayList<RiderGroup> riderGroups = new ArrayList<RiderGroup>();
	public RiderGroup leadRiderGroup, pelotonRiderGroup, breakRiderGroup;

	// Real times to map replay times to
	public Date  zeroStartDate;
	/**
	 * Base for elapsed time in updateStats and for the marker ETAs estimated in courseLoaded.
	 */
	public long  zeroStartTime;

	// Visible Features
	public int index;
	public Result      stageWinner;
	/**
	 * Set by updateStats to the first marker past distanceCovered, with nextMarkerDistance the
	 * distance still to reach it.
	 */
	public CourseMarker nextMarker;
	public double       nextMarkerDistance;

	// Replay
	public boolean replayActive = false;
	/**
	 * True while the replay time falls on this stage's own day; set and announced in
	 * setReplayTime.
	 */
	public boolean isReplayStage = false;
	/**
	 * Fires every kGpsUpdateInterval seconds while live to animate groups between real reports.
	 */
	private Timer gpsTimer				= null;
	
	private boolean isLive;
	private Timer     updateTimer;
	private boolean cancelled;
	/**
	 * When true, time trial start lists drop riders who have already started.
	 */
	private boolean hideTimeTrialStarters = true;
	/**
	 * Each flag is set by its getter and cleared by its unload method, so one Requested event goes
	 * out per load cycle; both sides touch them under synchronized(this).
	 */
	private boolean breakInfosRequested, playsRequested, videosRequested, photosRequested, reportsRequested, resultsRequested, standingsRequested, timeTrialResultsRequested;
	/**
	 * Null until setSortRiderGroupsByTeam is called; passed as is to each group's
	 * sortRidersForDisplay.
	 */
	private Boolean sortRiderGroupsByTeam;
	/**
	 * Last report loaded during replay, used to skip reloading groups when the distance barely
	 * changed.
	 */
	private GpsReport lastGpsReport;
	/**
	 * Copies of the live groups taken in enterReplayMode and fed back through riderGroupsLoaded in
	 * exitReplayMode.
	 */
	private ArrayList<RiderGroup> pendingRiderGroups = new ArrayList<>();
	/**
	 * Every time trial result received; _timeTrialResults holds the view filtered by replay time
	 * or by hidden starters.
	 */
	private TimeTrialResults allTimeTrialResults = new TimeTrialResults(this);
	/**
	 * Together with lastBreakInfoCount, lets updateGpsHistory skip a rebuild when neither the
	 * break info count nor the route's presence has changed.
	 */
	private boolean lastUpdateGpsHistoryHadRoute;

	/**
	 * The pair from the latest real report, the pair from the previous real report, and the pair
	 * of the latest simulated step; simulateGps compares them to tune simulatedGpsFactor.
	 */
	private long realRiderGroupsTimestamp;
	private double realRiderGroupsDistance;
	private long lastRealRiderGroupsTimestamp;
	private double lastRealRiderGroupsDistance;
	private long lastSimulatedRiderGroupsTimestamp;
	private double lastSimulatedRiderGroupsDistance;
	private double simulatedGpsFactor = 1.0;
	/**
	 * Distance at which averageSpeed was last computed live, so the live speed only changes once
	 * the leaders move further.
	 */
	private double lastAverageSpeedDistance;
	/**
	 * Set when a getter was refused during replay, so unloadOrReloadReplayRaceData knows to
	 * request that data again once it may load.
	 */
	private boolean playsUnloadedForReplay, videosUnloadedForReplay, photosUnloadedForReplay, reportsUnloadedForReplay, resultsUnloadedForReplay,
			standingsUnloadedForReplay, timeTrialResultsUnloadedForReplay;

	private ArrayList<Play> replayPlays = null;
	private boolean usingStageSpecificReplay = false;

	// Which data may be loaded at the current replay time
	private boolean shouldLoadMidRaceData = true;
	private boolean shouldLoadPostRaceData = true;
	private boolean shouldLoadPhotos = true;
	private boolean shouldLoadVideos = true;
	private boolean shouldLoadReports = true;
	private boolean shouldLoadPlays = true;
	private boolean shouldLoadTimeTrialResults = true;
	private boolean shouldLoadResults = true;
	public boolean shouldLoadStandings = true;
	/**
	 * When true, the video lists stay empty and only the replay video is picked out; set for the
	 * stage's own day when stage media isn't part of the data replay.
	 */
	private boolean loadingVideosOnlyForReplay = false;

	// Day of the replay time relative to this stage
	private boolean isPastStage = false;
	private boolean isFutureStage = false;
	private boolean isLiveStage = false;

	// Data that automatically adjusts with replay time
	
	Play.Plays _plays = new Play.Plays();
	/**
	 * Matches items by id, so the replay filter keeps the instance already shown instead of the
	 * newly received one.
	 */
	private CompareFunction playCompare = new CompareFunction() { boolean compare(Object one, Object two) {
			return (((Play) one).play_id == ((Play) two).play_id); }};

	public Video _videoReplay = null;
	public Video _videoRecap = null;
	Video.Videos _videos = new Video.Videos();
	private CompareFunction videoCompare = new CompareFunction() { boolean compare(Object one, Object two) {
		return (((Video) one).video_id == ((Video) two).video_id); }};

	BreakInfo.BreakInfos _breakInfos = new BreakInfo.BreakInfos();
	
	Photo.Photos _photos = new Photo.Photos();
	private CompareFunction photoCompare = new CompareFunction() { boolean compare(Object one, Object two) {
		return (((Photo) one).photo_id == ((Photo) two).photo_id); }};

	/**
	 * Text of the summary report, rebuilt with _interviews by updateSummaryAndInterviews.
	 */
	public String _summary = "";
	private ArrayList<Report> _interviews = new ArrayList<Report>();
	
	Report.Reports _reports = new Report.Reports();
	private CompareFunction reportCompare = new CompareFunction() { boolean compare(Object one, Object two) {
		return (((Report) one).report_id == ((Report) two).report_id); }};
	
	/**
	 * Created once and refilled in place, so references returned by the getters stay valid across
	 * loads and unloads.
	 */
	Results _results			= new Results(this);
	Standings _standings		= new Standings(this);
	TimeTrialResults _timeTrialResults		= new TimeTrialResults(this);
	TimeTrialResults lastTimeTrialResults = null;					// last results applied during replay
	private long lastStartListStartedCount = -1;						// used to skip updates while the started count is unchanged

	private long              kReplayInterval = 15 * 1000;
	/**
	 * Break info count used at the last history rebuild; updateGpsHistoryPartOne reads only that
	 * many entries.
	 */
	private int lastBreakInfoCount;

	/**
	 * Runs when the course reports its route, since the history's jump filter and the group
	 * coordinates need it.
	 */
	private IEventListener routeLoadedHandler = new IEventListener()
	{
		public void handleEvent(Event event)
		{
			// The history is rebuilt once the route exists, since the jump filter and group
			// coordinates depend on it. Groups that came without a position before the route are
			// put on it at their distance.
			for (RiderGroup rg : riderGroups)
			{
				if (rg.location.latitude == 0 && rg.location.longitude == 0)
					rg.location.copyCoursePoint(course.coursePointAtDistance(rg.location.distance));
			}
			// The rebuild passes its skip check here because lastUpdateGpsHistoryHadRoute still
			// holds the state from before the route loaded.
			updateGpsHistory(true);
			updateStats();
			// Forced, so the replay groups move onto the route even when the distance hasn't
			// changed.
			if (replayActive && isReplayStage) updateGpsFromReplayTime(true);
		}
	};

	/**
	 * Tour activation and deactivation both land here, starting or stopping the stats timer.
	 */
	private IEventListener updateTimerHandler = new IEventListener()
	{
		public void handleEvent(Event event)
		{
			updateUpdateTimer();
		}
	};


//////////////////////////////////////////////////////////////////
// Public
///////////////////////////////////////////////////////////////////	
	
	public Course course;
	
	/**
	 * Starts with one empty peloton group, so a lead group exists before any GPS arrives.
	 */
	public Stage(Tour _tour)
	{
		tour = _tour;
		
		course = new Course(this);
		course.addEventListener("Course_RouteLoaded", routeLoadedHandler);

		addRiderGroup(new RiderGroup("peloton"));

		// The listeners added here are removed again in unloading.
		tour.addEventListener("Tour_Activated", updateTimerHandler);
		tour.addEventListener("Tour_Deactivated", updateTimerHandler);
	}
	
	public String toString()
	{
		return shortDescription;
	}

	/**
	 * Tears down the stage: Unloading is dispatched first, while groups and data are still
	 * present, then groups, collections, timers and listeners are dropped in turn.
	 */
	void unloading()
	{
		/// Events for clearing and unloading
		dispatchEvent(Unloading);

		// Each group gets its own unloading call before the list is emptied.
		for (int i=0; i<riderGroups.size(); i++) riderGroups.get(i).unloading();
		removeAllRiderGroups();

		if (_results != null) _results.clearData();
		if (_standings != null) _standings.clearData();
		if (stageWinner != null) stageWinner = null;
		if (_plays != null) _plays.clear();
		if (_videos != null) _videos.clear();
		if (_photos != null) _photos.clear();
		if (_reports != null) _reports.clear();
		if (_breakInfos != null) _breakInfos.clear();
		if (_timeTrialResults != null) _timeTrialResults.clearData();

		// Cancelled directly rather than through stopUpdateTimer; either way the field ends null.
		if (updateTimer != null)
		{
			updateTimer.cancel(); 
			updateTimer = null;
		}
		
		stopGpsTimer();

		// Removes the listeners registered in the constructor before the course unloads.
		course.removeEventListener("Course_RouteLoaded", routeLoadedHandler);
		course.unload();
		tour.removeEventListener("Tour_Activated", updateTimerHandler);
		tour.removeEventListener("Tour_Deactivated", updateTimerHandler);
	}

	/**
	 * With a prologue the prologue keeps index 0 and stage n keeps index n; without one, index 0
	 * shows as stage 1.
	 */
	public int getKeyNumber()
	{
		return (tour.hasPrologue() ? index : index + 1);
	}
	
	public boolean getCancelled()
	{
		return cancelled;
	}
	
	/**
	 * Fires Cancelled only on a real change of value.
	 */
	public void setCancelled(boolean value)
	{
		if (value == cancelled) return;
		cancelled = value;
		dispatchEvent(Cancelled);
	}

	public boolean hasStarted()
	{
		// True once the wall clock passes startTime; unaffected by replay time.
		return (System.currentTimeMillis() > startTime);
	}
	
	public boolean getIsLive()
	{
		return isLive;
	}

	/**
	 * On a change only: leaving live stops both timers and resets the simulation state; entering
	 * live restarts them and rebuilds the groups. LiveChanged is dispatched either way.
	 */
	public void setIsLive(boolean value)
	{
		if (isLive == value) return;
		if (isLive)
		{
			stopUpdateTimer();
			stopGpsTimer();
			clearGpsData();

			// Resets to a bare peloton only when no replay time is set, so replay groups survive
			// the switch.
			if (tour.getReplayTime() == 0)
			{
				removeAllRiderGroups();
				addRiderGroup(new RiderGroup("peloton"));
			}
		}

		isLive = value;
		
		if (value)
		{
			// Started whatever tour.active is; the tour event handler stops it later if the tour
			// is inactive.
			startUpdateTimer();

			clearGpsData();
			startGpsTimer();

			updateStats();

			// Outside replay the groups restart as one peloton holding every rider still racing,
			// until the first live report replaces them.
			if (! replayActive)
			{
				removeAllRiderGroups();
				addRiderGroup(new RiderGroup("peloton"));
				for (Rider rider : tour.riders)
				{
					if (rider.isStillRacing()) pelotonRiderGroup.addRider(rider);
				}
			}
        }

        dispatchEvent(new StageEvent(this, LiveChanged));
	}

	/**
	 * type must be set before any of these checks run.
	 */
	public boolean isRoadRace()
	{
		return type.equals(Type_Stage);
	}

	public boolean isTimeTrial()
	{
		return type.equals(Type_TimeTrial) || type.equals(Type_TeamTimeTrial);
	}
	
	public boolean isTeamTimeTrial()
	{
		return type.equals(Type_TeamTimeTrial);
	}

	/**
	 * Requests route, results, plays, time trial results for time trials, the replay video when
	 * loadReplayDuringPreload is set, and reports.
	 */
	public void preloadData()
	{
		course.getRoute();

		getResults();

		getPlays();

		if (isTimeTrial()) getTimeTrialResults();
		if (loadReplayDuringPreload) getVideoReplay();
		getReports();
	}
	
	/**
	 * Does nothing while live, so the data a live stage is showing stays loaded.
	 */
	public void unloadData()
	{
		if (! isLive)
		{
			unloadPlays();
			unloadResults();
			unloadTimeTrialResults();
			unloadPhotos();
			unloadReports();
			unloadVideos();
			unloadStandings();

			course.unloadData();
		}
	}
	
	/**
	 * Results and standings survive when tour.userCanSeeResults is true; everything else loaded
	 * for the stage is dropped.
	 */
	public void unloadSubscriptionData()
	{
		unloadPlays();
		if (! tour.userCanSeeResults)
		{
			unloadResults();
			unloadStandings();
		}
		unloadTimeTrialResults();
		unloadPhotos();
		unloadReports();
		unloadVideos();
	}
	
	public boolean getHideTimeTrialStarters()
	{
		return hideTimeTrialStarters;
	}
	
	/**
	 * Re-runs the stored results through timeTrialResultsLoaded, so starters are hidden or shown
	 * again at once.
	 */
	public void setHideTimeTrialStarters(boolean value)
	{
		hideTimeTrialStarters = value;

		// Remove not yet started riders from startlist if necessary
		
		if (isTimeTrial())
		{
			TimeTrialResults trr = new TimeTrialResults(this);
			trr.useDataFrom(allTimeTrialResults);
			trr.version = 0;	// the same version would be dropped as already loaded
			timeTrialResultsLoaded(trr);
		}
	}

	/**
	 * Linear search by exact name; returns the first match or null. name must not be null.
	 */
	public RiderGroup getRiderGroup(String name)
	{
		for (int i=0; i<riderGroups.size(); i++)
		{
			if (name.equals(riderGroups.get(i).name)) return riderGroups.get(i);
		}
		return null;
	}

//////////////////////////////////////////////////////////////////
// Riders Groups
///////////////////////////////////////////////////////////////////

	public RiderGroup addRiderGroup(RiderGroup rg)
	{
		// A group already in the list is returned unchanged, so adding twice leaves one entry.
		if (riderGroups.indexOf(rg) >= 0) return rg;
	
		riderGroups.add(rg);

		// A group that is neither peloton nor break leaves both pointers as they were.
		if (rg.isPeloton()) pelotonRiderGroup = rg;
		else if (rg.isBreak()) breakRiderGroup = rg;

		// Recomputed after every add so the isLeadGroup flag moves along with the list.
		setLeadRiderGroup(calculateLeadRiderGroup());

		return rg;
	}
	
	public void removeRiderGroup(RiderGroup rg)
	{
		riderGroups.remove(rg);

		if (rg.isPeloton()) pelotonRiderGroup = null;
		else if (rg.isBreak()) breakRiderGroup = null;

		setLeadRiderGroup(calculateLeadRiderGroup());
	}
	
	/**
	 * Removes from the front one at a time through removeRiderGroup, so the peloton, break and
	 * lead pointers are cleared too.
	 */
	public void removeAllRiderGroups()
	{
		while (riderGroups.size() > 0) removeRiderGroup(riderGroups.get(0));
	}
	
	/**
	 * Clears the flag on the old lead before setting it on the new one, so at most one group is
	 * flagged through this method.
	 */
	private void setLeadRiderGroup(RiderGroup rg)
	{
		if (leadRiderGroup != null) leadRiderGroup.isLeadGroup = false;
		leadRiderGroup = rg;
		if (leadRiderGroup != null) leadRiderGroup.isLeadGroup = true;
	}
	
	private RiderGroup calculateLeadRiderGroup()
	{
		// Prefers the break, then the peloton, then the first group; with no groups at all it
		// returns a fresh peloton group that is not added to the list.
		RiderGroup rg = (breakRiderGroup == null ? (pelotonRiderGroup == null ? (riderGroups.size() > 0 ? riderGroups.get(0) : new RiderGroup("peloton")) : pelotonRiderGroup) :  breakRiderGroup);
		return rg;
	}
	
	/**
	 * Places unpositioned groups at the start and, for road stages, fills missing marker ETAs.
	 */
	public void courseLoaded()
	{
		positionRiderGroupsAtStart();

		// Estimate kom and finish etas
		if (! isTimeTrial())
		{
			for (CourseMarker cm : course.markers)
			{
				if (cm.eta == 0) 
				{
					// Estimated at 40 per hour: if the converted distance is 50, the ETA is 1.25
					// h, or 4 500 000 ms after zeroStartTime.
					double hours = Conversions.milesToKilometers(cm.location.distance) / 40.0;	// Estimate 40 km/hour
					long millis = (long) Math.floor(zeroStartTime + hours * 60.0 * 60.0 * 1000.0);
					cm.eta = millis;
				}
			}
		}
	}

	/**
	 * Groups still at latitude and longitude 0 go to the start marker with the whole course length
	 * to go; groups with a position keep it.
	 */
	private void positionRiderGroupsAtStart()
	{
		// Position riderGroups at start
        
        CourseMarker start = course.start;
        if (start != null)
        {
            for (RiderGroup rg : riderGroups)
            {
                GpsState loc = rg.location;
                if ((loc.latitude == 0.0) && (loc.longitude == 0.0))
                {
                    loc.copyCoursePoint(start.location);
                    rg.distanceToGo = course.length;
                }
            }
        }
    }

    public Boolean getSortRiderGroupsByTeam()
    {
        return sortRiderGroupsByTeam;
    }

    public void setSortRiderGroupsByTeam(Boolean byTeam)
    {
        // Compares Boolean references, so null and the two boxed values each count as one setting.
        if (byTeam == sortRiderGroupsByTeam) return;

        sortRiderGroupsByTeam = byTeam;

        for (RiderGroup rg : riderGroups)
        {
        	rg.sortRidersForDisplay(sortRiderGroupsByTeam);
		}

		// GpsLoaded doubles as the signal that group order changed.
		dispatchEvent(GpsLoaded);
    }

//////////////////////////////////////////////////////////////////
// Timer stuff
///////////////////////////////////////////////////////////////////
	
	private void updateUpdateTimer()
	{
		// Runs the stats timer only while the stage is live and the tour active.
		if (getIsLive() && tour.active)
		{
			startUpdateTimer();
		}
		else
		{
			stopUpdateTimer();
		}
	}

	private void startUpdateTimer()
	{
		// Only one timer exists at a time; it runs updateStats on the main thread with 60 000 ms
		// as both timing arguments.
		if (updateTimer == null) updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
		{
			public void run() { updateStats(); }},
		60 * 1000, 60 * 1000);
	}
	
	private void stopUpdateTimer()
	{
		if (updateTimer != null)
		{
			updateTimer.cancel(); 
			updateTimer = null;
		}
	}
	
	/**
	 * A second call while running is ignored; the timer calls gpsTimerFired with
	 * kGpsUpdateInterval converted to milliseconds.
	 */
	private void startGpsTimer()
	{
		if (gpsTimer != null) return;
			
		gpsTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			public void run()
		    {
		        gpsTimerFired();
		    }},
			kGpsUpdateInterval * 1000, kGpsUpdateInterval * 1000);
	}
	
	private void stopGpsTimer()
	{
		if (gpsTimer != null)
		{
			gpsTimer.cancel(); 
			gpsTimer = null;
		}
	}
	
	/**
	 * Resets the real and simulated snapshots and the factor, so the next real report starts a
	 * fresh simulation.
	 */
	private void clearGpsData()
	{
		realRiderGroupsTimestamp        = 0;
		realRiderGroupsDistance         = 0.0;
		lastRealRiderGroupsTimestamp    = 0;
		lastRealRiderGroupsDistance     = 0.0;
		lastSimulatedRiderGroupsTimestamp = 0;
		lastSimulatedRiderGroupsDistance  = 0.0;
		simulatedGpsFactor             = 1.0;
	}
    
    private void gpsTimerFired()
    {
		simulateGps();
    }
   
    /**
     * Moves the groups forward between real reports by the course's estimated speed. Each real
     * report first tunes simulatedGpsFactor against how far the simulation had gone, then becomes
     * the new base. Steps stop once the base is too old.
     */
    private void simulateGps()
    {
		// Only animate todays stage
		
		  if (! animateRiderGroups ||
		      (this != tour.todaysStage) ||
		      (replayActive) ||
		      (! course.routeIsLoaded()) ||
		      (leadRiderGroup == null))
		  {
			  clearGpsData();
			  return;
		  }

		  double distance = leadRiderGroup.getDistance();
		  // Nothing is simulated before the leaders have a distance or once they reach the finish.
		  if (! ((distance > 0.0) && (distance < course.length))) return;

		long now = System.currentTimeMillis();
        
        // Runs once per new real report, when a previous real report and a simulated step exist to
        // compare.
        if ((realRiderGroupsTimestamp != lastRealRiderGroupsTimestamp) && (realRiderGroupsDistance > 0.0) && (lastRealRiderGroupsDistance > 0.0) &&
            (lastSimulatedRiderGroupsDistance > 0.0))
        {
        	double simulatedDistance = lastSimulatedRiderGroupsDistance - lastRealRiderGroupsDistance;
        	double realDistance = realRiderGroupsDistance - lastRealRiderGroupsDistance;

            simulatedDistance /= simulatedGpsFactor;
            
            // Example: last real at 10.0, simulated at 10.5, new real at 10.6 with factor 0.9.
            // Simulated becomes 0.5 / 0.9 = 0.556 and real is 0.6, so the factor becomes 0.9 ×
            // 1.08 = 0.972. Ratios are clamped to 1.5.
            if ((simulatedDistance > 0.25) && (realDistance > 0.25) && (Math.abs(simulatedDistance - realDistance) < 2.0))
                simulatedGpsFactor = kAnimatedSpeedFactor * Math.max(-1.5, Math.min(realDistance / simulatedDistance, 1.5));
            else
                simulatedGpsFactor = kAnimatedSpeedFactor;
        }

        // A new real report only resets the base; no simulated step is taken on that tick.
        if (realRiderGroupsTimestamp != lastRealRiderGroupsTimestamp)
        {
            lastRealRiderGroupsTimestamp = realRiderGroupsTimestamp;
            lastRealRiderGroupsDistance = realRiderGroupsDistance;

            lastSimulatedRiderGroupsTimestamp = realRiderGroupsTimestamp;
            lastSimulatedRiderGroupsDistance = realRiderGroupsDistance;
            return;
        }
            
        // No base yet, since no real report has arrived or clearGpsData has just run.
        if (lastRealRiderGroupsTimestamp <= 0) return;

        if (lastSimulatedRiderGroupsTimestamp <= 0) return;

        long realMillisSinceLast = now - lastRealRiderGroupsTimestamp;
        if (realMillisSinceLast >= kMaxTimeAfterRealUpdate * 1000) return;

        long millisSinceLast = (now - lastSimulatedRiderGroupsTimestamp);

        if (millisSinceLast >= kMaxTimeChangeToSimulate * 1000) return;

        // TODO: Should there be a max distance jump too?

        double estimatedSpeed = course.estimatedSpeedAtDistance(distance) * simulatedGpsFactor;

        // Speed per hour over 3600 times the elapsed time truncated to whole seconds: with an
        // estimate of 30, factor 0.9 and 15 000 ms elapsed, 27 / 3600 × 15 = 0.1125.
        double gpsDistance =  estimatedSpeed / 3600.0 * (millisSinceLast / 1000);
             
        // A new list holding the same group objects, so the adjustment moves the live groups in
        // place and riderGroupsLoadedInternal finds each one as itself.
        ArrayList<RiderGroup> simulatedRiderGroups = new ArrayList<>(riderGroups);
        adjustRiderGroupsDistances(simulatedRiderGroups, gpsDistance);

        riderGroupsLoadedInternal(simulatedRiderGroups);

        lastSimulatedRiderGroupsTimestamp = now;
        // Records the first group's distance as the simulated position compared at the next real
        // report.
        lastSimulatedRiderGroupsDistance = simulatedRiderGroups.get(0).getDistance();
        
	}

	/**
	 * Moves each positioned group along the route by distanceMiles and recomputes its distance to
	 * go; a missing route leaves the groups untouched.
	 */
	private void adjustRiderGroupsDistances(ArrayList<RiderGroup> riderGroups, double distanceMiles)
	{
		if (! course.routeIsLoaded()) return;

		for (int i=0; i<riderGroups.size(); i++)
		{
			RiderGroup rg = riderGroups.get(i);
			if (rg.location.distance == 0.0) continue;	// Skip groups without a position

			// The point at the new distance replaces the location, so coordinates follow the road
			// rather than a straight line.
			CoursePoint cp = course.coursePointAtDistance(rg.getDistance() + distanceMiles);

			rg.location.copyCoursePoint(cp);

			// TODO: Estimate distanceToGo when no course

			rg.distanceToGo = course.length - rg.getDistance();
		}
	}
	
	/**
	 * Refreshes distance covered, distance to go, elapsed time, average speed and the next marker,
	 * then dispatches StatsUpdated. Replay takes the distance from the replay position; live use
	 * takes it from the lead group, or the whole course once a winner exists.
	 */
	public void updateStats()
	{
		if (isTimeTrial())
		{
			// Time trial stats are not calculated here
			return;
		}
		
		setLeadRiderGroup(calculateLeadRiderGroup());

		double dc;
		if (replayActive)
		{
		  Result result;
		  if ((_results != null) && (_results.stageWinners.size() > 0))
		    result = _results.stageWinners.get(0);
		  else
		    result = null;
		      
		  // An unknown replay distance of -1 clamps to 0.
		  dc = Math.max(0, Math.min(course.length, _replayDistance));
		  distanceCovered = dc;
		  distanceToGo = Math.max(0, Math.min(course.length, course.length - dc));

		  long tt;
		  // Elapsed time comes from the winner's time, else finish minus start, else 0.
		  if (result != null) tt = result.value;
		  else tt = (finishTime > zeroStartTime ? finishTime - zeroStartTime : 0);

		  tt = Math.max(0, tt);
		  timeEllapsed = tt;

		  // Capped by the time since zeroStartTime: a 4 h winning time with the replay 1.5 h in
		  // gives 5 400 000 ms. With no winner or finish time, the replay offset alone is used.
		  tt = Math.max(0, (timeEllapsed > 0) ? Math.min(_replayTime - zeroStartTime, timeEllapsed) : (_replayTime - zeroStartTime));

		  timeEllapsed = tt;

		  // Only after 10 minutes: 45 covered in 1.5 h gives 30 per hour; earlier it is 0.
		  averageSpeed = (tt > (10 * 60 * 1000)) ? dc / (tt / 3600000.0) : 0;
		}
		else
		{
		  Result result;
		  if ((! isSimulated) && (_results != null) && (_results.stageWinners.size() > 0))
		    result = _results.stageWinners.get(0);
		  else
		    result = null;

		  // TODO: Estimate distance to go when no route

		  double courseLen = course.length;
		  // A known winner means the whole course is covered, whatever the lead group's position.
		  dc = Math.max(0.0, Math.min(courseLen, (result != null ? courseLen : leadRiderGroup.location.distance)));

		  // TODO: Probably calculate distance covered and then average speed and time ellapsed from there
		  distanceCovered = dc;
		  distanceToGo = Math.max(0.0, Math.min(courseLen, courseLen - dc));

		  long tt;
		  // Simulated stages take 25 per hour, so 50 covered means 7 200 000 ms.
		  if (isSimulated)
		    tt = (long) (dc / 25.0 * 60.0 * 60.0 * 1000.0);
		  else if (result != null)
		    tt = result.value;
		  else
		    tt = (finishTime > zeroStartTime ? finishTime - zeroStartTime : Math.max(0, System.currentTimeMillis() - zeroStartTime));

		  tt = Math.max(0, tt);
		  timeEllapsed = tt;

		  // Live speed without a result only updates when the leaders have moved beyond the
		  // distance of the last computation and 10 minutes have passed.
		  if (result != null)
		    averageSpeed = dc / (tt / 3600000.0);
		  else if ((dc > lastAverageSpeedDistance) && (tt > (10 * 60 * 1000)))
		  {
		    averageSpeed = dc / (tt / 3600000.0);
		    lastAverageSpeedDistance = dc;
		  }
		}

		// Takes the first marker in list order lying beyond distanceCovered; none beyond it leaves
		// nextMarker null.
		nextMarker = null;
		nextMarkerDistance = 0;
		
		for (CourseMarker cm : course.markers)
		{
			double location = cm.location.distance;
			if (location > distanceCovered)
			{
				nextMarker = cm;
				nextMarkerDistance = location - distanceCovered;
				break;
			}
		}

		dispatchEvent(new StageEvent(this, StatsUpdated));
	}

//////////////////////////////////////////////////////////////////
// Plays
///////////////////////////////////////////////////////////////////	

	public ArrayList<Play> getPlays()
	{
		boolean request = false;
		
		// While replay forbids plays, the call records that plays were refused and returns the
		// current list without requesting, so unloadOrReloadReplayRaceData re-requests later.
		if (! Stage.this.shouldLoadPlays)	// Or return empty Plays?
		{
			//Dont' clear whole object, just data
			playsUnloadedForReplay = true;
			return _plays.plays;
		}

		// The flag is tested and set under the lock so two callers can't both send a request; the
		// event itself is dispatched outside the lock.
		synchronized(this)
		{		
			if (! playsRequested)
			{
				playsRequested = true;
				request = true;
			}
		}

		if (request)
		{
			if (kDebugLog) LogUtils.log(name + " " + PlaysRequested);
        	dispatchEvent(new StageEvent(this, PlaysRequested));
		}
		// Returns the same list object that updatePlaysBasedOnReplayTime later refills, so callers
		// see later loads through it.
		return _plays.plays;

	}
	
	public void unloadPlays()
	{
		// Unloading an unrequested collection does nothing and dispatches nothing.
		synchronized(this)
		{		
			if (! playsRequested) return;

			playsRequested = false;
			_plays.clear();
		}

		if (kDebugLog) LogUtils.log(name + " " + PlaysUnloaded);
		dispatchEvent(new StageEvent(this, PlaysUnloaded));
	}

	public void playsLoaded(Play.Plays value)
	{
		long version = value.version;

		// && binds tighter than ||, so version 0 is always accepted, even when plays may not load,
		// while other versions must be newer and allowed.
		if ((version == 0) || (version > _plays.version) && (Stage.this.shouldLoadPlays))
		{
			if (kDebugLog) LogUtils.log(name + " " + PlaysLoaded);
				
			_plays.useDataFrom(value);
			// Filtered without its own event, since PlaysLoaded follows right after.
			updatePlaysBasedOnReplayTime(false);
    		dispatchEvent(new StageEvent(this, PlaysLoaded));
		}
    }

	private boolean updatePlaysBasedOnReplayTime(boolean dispatchEvent)
	{
		// Works on clones so the filter never touches the live lists until the result is copied
		// back.
		ArrayList<Timestamped> filtered = (ArrayList<Timestamped>) _plays.plays.clone();

		boolean changed = Stage.updateObjectsBasedOnReplayTime((ArrayList<Timestamped>) _plays.allPlays.clone(), filtered, _replayTime, playCompare);

		if (changed)
		{
			// Cleared and refilled rather than replaced, so holders of the list see the change.
			_plays.plays.clear();
			for (Timestamped item : filtered) _plays.plays.add((Play) item);
			if (dispatchEvent) dispatchEvent(new StageEvent(this, PlaysLoaded));	// Bit weird but will do

			return true;
		}

		return false;
	}

	/**
	 * Linear search returning the first item with exactly that timestamp, or null.
	 */
	private Timestamped findTimestamped(ArrayList<? extends Timestamped> list, long timestamp)
	{
		for (int i=0; i<list.size(); i++)
		{
			Timestamped item = list.get(i);
			if (item.getTimestamp() == timestamp) return item;
		}
		return null;
	}

//////////////////////////////////////////////////////////////////
// Videos
///////////////////////////////////////////////////////////////////	

	public Video getVideoReplay()
	{
		// Calls getVideos only for its request side effect; both branches return the same field.
		if (getVideos() != null) return _videoReplay;

		return _videoReplay;
	}

	public Video getVideoRecap()
	{
		if (getVideos() != null) return _videoRecap;

		return _videoRecap;
	}

	public ArrayList<Video> getVideosWithReplay()
	{
		if (getVideos() != null) return _videos.videosWithReplay;

		return _videos.videosWithReplay;
	}
	
	/**
	 * Same request cycle as getPlays.
	 */
	public ArrayList<Video> getVideos()
	{
		boolean request = false;

		if (! Stage.this.shouldLoadVideos)	// Or return empty Videos?
		{
			//Don' clear whole object, just data
			videosUnloadedForReplay = true;
			return _videos.videos;
		}

		synchronized(this)
		{
			if (! videosRequested)
			{
				videosRequested = true;
				request = true;
			}
		}
		
		if (request)
		{
			dispatchEvent(new StageEvent(this, VideosRequested));
			if (kDebugLog) LogUtils.log(name + " " + VideosRequested);
		}
		return _videos.videos;
	}

	public void unloadVideos()
	{
		synchronized(this)
		{
			if (! videosRequested) return;

			videosRequested = false;		
			_videos.clear();
			_videoReplay = null;
			_videoRecap = null;
		}

		if (kDebugLog) LogUtils.log(name + " " + VideosUnloaded);
		dispatchEvent(new StageEvent(this, VideosUnloaded));
	}

	public void videosLoaded(Video.Videos value)
	{
		long version = value.version;

		// Version 0 is always accepted, as in playsLoaded.
		if ((version == 0) || (version > _videos.version) && (Stage.this.shouldLoadVideos))
		{
			if (kDebugLog) LogUtils.log(name + " " + VideosLoaded);
				
			////If not specifically requested, remove replay
			if (! includeVideoReplay)
			{
				// Removes only the first replay video; the break right after the removal keeps the
				// loop from going on over the changed list.
				for (Video video : value.allVideos)
				{
					if (video.isReplay())
					{
						value.allVideos.remove(video);
						break;
					}
				}
			}
			
			// The replay filter decides whether VideosLoaded is dispatched.
			_videos.useData(value);
			if (updateVideosBasedOnReplayTime(false)) dispatchEvent(new StageEvent(this, VideosLoaded));	// Bit weird but will do
		}
	}

	private boolean updateVideosBasedOnReplayTime(boolean dispatchEvent)
	{
		// Replay-only mode empties both video lists and keeps just the first replay video from all
		// videos, dispatching VideosLoaded whatever dispatchEvent says.
		if (loadingVideosOnlyForReplay)
		{
			_videos.videos.clear();
			_videos.videosWithReplay.clear();
			_videoReplay = null;
			_videoRecap = null;
			for (int i=0; i<_videos.allVideos.size(); i++)
			{
				Video video = _videos.allVideos.get(i);
				if (video.isReplay())
				{
					_videoReplay = video;
					break;
				}
			}
			dispatchEvent(new StageEvent(this, VideosLoaded));
			return true;
		}
		
		// Both lists are filtered from all videos against the same replay time.
		ArrayList<Timestamped> filteredVideos = (ArrayList<Timestamped>) _videos.videos.clone();

		boolean changed1 = Stage.updateObjectsBasedOnReplayTime((ArrayList<Timestamped>) _videos.allVideos.clone(), filteredVideos, _replayTime, videoCompare);

		ArrayList<Timestamped> filteredVideosWithReplay = (ArrayList<Timestamped>) _videos.videosWithReplay.clone();

		boolean changed2 = Stage.updateObjectsBasedOnReplayTime((ArrayList<Timestamped>) _videos.allVideos.clone(), filteredVideosWithReplay, _replayTime, videoCompare);

		if (changed1 || changed2)
		{
			_videos.videos.clear();
			for (Timestamped item : filteredVideos) _videos.videos.add((Video) item);
			_videos.videosWithReplay.clear();
			for (Timestamped item : filteredVideosWithReplay) _videos.videosWithReplay.add((Video) item);

			updateVideoReplayAndRecap();

			if (dispatchEvent) dispatchEvent(new StageEvent(this, VideosLoaded));

			return true;
		}

		return false;
	}

	/**
	 * Resets then picks the replay and recap videos: the recap moves to the front of videos, the
	 * replay leaves videos, and in videosWithReplay the replay ends up first with the recap
	 * second.
	 */
	void updateVideoReplayAndRecap()
	{
		_videoReplay = null;
		_videoRecap = null;

		// Each loop breaks right after changing the list it iterates, so only the first match is
		// moved.
		for (Video video : _videos.videos)
		{
			if (video.isRecap())
			{
				_videoRecap = video;
				_videos.videos.remove(video);
				_videos.videos.add(0, video);
				break;
			}
		}

		for (Video video : _videos.videos)
		{
			if (video.isReplay())
			{
				_videoReplay = video;
				_videos.videos.remove(video);
				break;
			}
		}

		for (Video video : _videos.videosWithReplay)
		{
			if (video.isRecap())
			{
				_videos.videosWithReplay.remove(video);
				_videos.videosWithReplay.add(0, video);
				break;
			}
		}

		// Runs after the recap move, so the replay ends up in front of the recap.
		for (Video video : _videos.videosWithReplay)
		{
			if (video.isReplay())
			{
				_videos.videosWithReplay.remove(video);
				_videos.videosWithReplay.add(0, video);
				break;
			}
		}
	}

//////////////////////////////////////////////////////////////////
// Break Infos
///////////////////////////////////////////////////////////////////	

	public ArrayList<BreakInfo> getBreakInfos()
	{
		// Same request cycle as the other getters, except no replay flag can block it.
		boolean request = false;
		
		synchronized(this)
		{
			if (! breakInfosRequested)
			{
				breakInfosRequested = true;
				request = true;
			}
		}

		if (request)
		{
			if (kDebugLog) LogUtils.log(name + " " + BreakInfosRequested);
        	dispatchEvent(new StageEvent(this, BreakInfosRequested));
		}
		return _breakInfos.breakInfos;
	}

	public void breakInfosLoaded(BreakInfo.BreakInfos value)
	{
		long version = value.version;

		// A newer or version 0 set replaces the break infos and triggers a history rebuild in the
		// background.
		if ((version == 0) || (version > _breakInfos.version))
		{
			_breakInfos.useDataFrom(value);
            updateGpsHistory(true);
		}
    }

//////////////////////////////////////////////////////////////////
// Photos
///////////////////////////////////////////////////////////////////	

	public ArrayList<Photo> getPhotos()
	{
		boolean request = false;
		
		// Same request and replay gating as getPlays.
		if (! Stage.this.shouldLoadPhotos)	// Or return empty Photos?
		{
			//Dont' clear whole object, just data
			photosUnloadedForReplay = true;
			return _photos.photos;
		}

		synchronized(this)
		{
			if (! photosRequested)
			{
				photosRequested = true;
				request = true;
			}
		}
		
		if (request)
		{
			if (kDebugLog) LogUtils.log(name + " " + PhotosRequested);
        	dispatchEvent(new StageEvent(this, PhotosRequested));
		}
		return _photos.photos;
	}

	public void unloadPhotos()
	{
		synchronized(this)
		{
			if (! photosRequested) return;

			photosRequested = false;		
			_photos.clear();
		}

		if (kDebugLog) LogUtils.log(name + " " + PhotosUnloaded);
		dispatchEvent(new StageEvent(this, PhotosUnloaded));
	}

	public void photosLoaded(Photo.Photos value)
	{
		long version = value.version;

		// Version 0 is always accepted, as in playsLoaded.
		if ((version == 0) || (version > _photos.version) && (Stage.this.shouldLoadPhotos))
		{
			if (kDebugLog) LogUtils.log(name + " " + PhotosLoaded);
				
			_photos.useData(value);
			updatePhotosBasedOnReplayTime(false);
    		dispatchEvent(new StageEvent(this, PhotosLoaded));
		}
    }

	/**
	 * Same replay filter as for plays, keyed by photo id.
	 */
	private boolean updatePhotosBasedOnReplayTime(boolean dispatchEvent)
	{
		ArrayList<Timestamped> filtered = (ArrayList<Timestamped>) _photos.photos.clone();

		boolean changed = Stage.updateObjectsBasedOnReplayTime((ArrayList<Timestamped>) _photos.allPhotos.clone(), filtered, _replayTime, photoCompare);

		if (changed)
		{
			_photos.photos.clear();
			for (Timestamped item : filtered) _photos.photos.add((Photo) item);
			if (dispatchEvent) dispatchEvent(new StageEvent(this, PhotosLoaded));	// Bit weird but will do

			return true;
		}

		return false;
	}

//////////////////////////////////////////////////////////////////
// Summary and Interviews
///////////////////////////////////////////////////////////////////	

	///////// Accessors that call getReports() so it will force request if necessary
	
	public String getSummary()
	{
		// getReports is called only to request reports when needed; both branches return _summary.
		if (getReports() != null) return _summary;
		return _summary;
	}

	public ArrayList<Report> getInterviews()
	{
		if (getReports() != null) return _interviews;
		return _interviews;
	}
	
	public ArrayList<Report> getReports()
	{
		boolean request = false;
		
		// Same request and replay gating as getPlays.
		if (! Stage.this.shouldLoadReports)	// Or return empty Reports?
		{
			//Don' clear whole object, just data
			reportsUnloadedForReplay = true;
			return _reports.reports;
		}

		synchronized(this)
		{
			if (! reportsRequested)
			{
				reportsRequested = true;
				request = true;
			}
		}
		
		if (request)
		{
			if (kDebugLog) LogUtils.log(name + " " + ReportsRequested);
        	dispatchEvent(new StageEvent(this, ReportsRequested));
		}

		return _reports.reports;
	}

	public void unloadReports()
	{
		synchronized(this)
		{
			// Also clears the summary and interviews derived from the reports.
			if (! reportsRequested) return;

			reportsRequested = false;		
			_reports.clear();
			_interviews.clear();
			_summary = "";
		}

		if (kDebugLog) LogUtils.log(name + " " + ReportsUnloaded);
		dispatchEvent(new StageEvent(this, ReportsUnloaded));
	}

	public void reportsLoaded(Report.Reports value)
	{
		long version = value.version;

		// Version 0 is always accepted, as in playsLoaded.
		if ((version == 0) || (version > _reports.version) && (Stage.this.shouldLoadReports))
		{
			if (kDebugLog) LogUtils.log(name + " " + ReportsLoaded);
				
			_reports.useData(value);
			updateReportsBasedOnReplayTime(false);
    		dispatchEvent(new StageEvent(this, ReportsLoaded));
		}
    }

	/**
	 * Same replay filter keyed by report id; on a change the summary and interviews are rebuilt
	 * from what is visible.
	 */
	private boolean updateReportsBasedOnReplayTime(boolean dispatchEvent)
	{
		ArrayList<Timestamped> filtered = (ArrayList<Timestamped>) _reports.reports.clone();

		boolean changed = Stage.updateObjectsBasedOnReplayTime((ArrayList<Timestamped>) _reports.allReports.clone(), filtered, _replayTime, reportCompare);

		if (changed)
		{
			_reports.reports.clear();
			for (Timestamped item : filtered) _reports.reports.add((Report) item);
			updateSummaryAndInterviews();
			if (dispatchEvent) dispatchEvent(new StageEvent(this, ReportsLoaded));

			return true;
		}

		return false;
	}

	private void updateSummaryAndInterviews()
	{
		_summary = "";
		_interviews.clear();
		for (Report report : _reports.reports)
		{
			// With several summary reports the last one in list order wins; every other report
			// counts as an interview. report.type must not be null.
			if (report.type.equals(Report.Summary)) _summary = report.text;
			else _interviews.add(report);
		}
	}

//////////////////////////////////////////////////////////////////
// Results
///////////////////////////////////////////////////////////////////	

	public Results getResults()
	{
		boolean request = false;

		// Same gating as getPlays, but returns the shared Results object.
		if (! Stage.this.shouldLoadResults) // Or return null?
		{
			//Dont' clear whole object, just data
			resultsUnloadedForReplay = true;
			return _results;
		}

		synchronized(this)
		{
			if (! resultsRequested)
			{
				resultsRequested = true;
				request = true;
			}
		}
		
		if (request)
		{
			if (kDebugLog) LogUtils.log(name + " " + ResultsRequested);
        	dispatchEvent(new StageEvent(this, ResultsRequested));
		}
		return _results;
	}

	public void unloadResults()
	{
		synchronized(this)
		{
			if (! resultsRequested) return;

			resultsRequested = false;
			_results.clearData();
		}

		if (kDebugLog) LogUtils.log(name + " " + ResultsUnloaded);
		dispatchEvent(new StageEvent(this, ResultsUnloaded));
	}

    /**
     * Accepts a newer or version 0 set, refreshes the stats, then copies the per-marker winners
     * onto the course markers.
     */
    public void resultsLoaded(Results value)
    {
		long version = value.version;

		if ((version == 0) || (version > _results.version) && (Stage.this.shouldLoadResults))
		{
			if (kDebugLog) LogUtils.log(name + " " + ResultsLoaded);

			_results.useDataFrom(value);
            
            // Runs before the markers are filled, since a stage winner changes distance covered to
            // the whole course.
            updateStats();

	        // Marker winners are only applied once there is a stage winner; otherwise every
	        // marker's results are cleared.
	        if (_results.stageWinners.size() > 0)
			{
	                  // The i-th list goes to the i-th climb; an index with no climb that equals
	                  // numKoms goes to the finish. With numKoms 2 and three lists, the third
	                  // fills the finish.
	                  for (int i=0; i<_results.komWinners.size(); i++)
	                  {
	                      CourseMarker cm = course.getClimbByIndex(i);
	                      if (cm != null)
	                      {
	                          cm.results.clear();
	                          cm.results.addAll(_results.komWinners.get(i));
	                      }
	                      else if (i == course.numKoms)
	                      {
	                    	  if (course.finish != null)
	                      	  {
	                              course.finish.results.clear();
	                              course.finish.results.addAll(_results.komWinners.get(i));
	                          }
	                      }
	                  }

	                  // Same mapping for sprints, with numSprints selecting the finish.
	                  for (int i=0; i<_results.sprintWinners.size(); i++)
	                  {
	                      CourseMarker cm = course.getSprintByIndex(i);
	                      if (cm != null)
	                      {
	                         cm.results.clear();
	                         cm.results.addAll(_results.sprintWinners.get(i));
	                      }
	                      else if (i == course.numSprints)
	                      {
	                    	  if (course.finish != null)
	                          {
								  course.finish.results.clear();
								  course.finish.results.addAll(_results.sprintWinners.get(i));
	                          }                                
	                      }
	                  }

	                  // Same mapping for points, with numPoints selecting the finish.
	                  for (int i=0; i<_results.pointsWinners.size(); i++)
	                  {
	                      CourseMarker cm = course.getPointByIndex(i);
	                      if (cm != null)
	                      {
	                          cm.results.clear();
	                          cm.results.addAll(_results.pointsWinners.get(i));
	                       }
	                       else if (i == course.numPoints)
	                       {
	                    	   if (course.finish != null)
	                           {
	                                course.finish.results.clear();
	                                course.finish.results.addAll(_results.pointsWinners.get(i));
	                           }
	                       }
	                  }
			}
            else	// Going from results back to no results on replay?
            {
	            for (CourseMarker cm : course.climbs) cm.results.clear();
	            for (CourseMarker cm : course.sprints) cm.results.clear();
	            for (CourseMarker cm : course.points) cm.results.clear();
	            if (course.finish != null) course.finish.results.clear();
            }

    		dispatchEvent(new StageEvent(this, ResultsLoaded));
        }
    }

	/**
	 * Requests results when needed and reports whether a stage winner is already known.
	 */
	public boolean hasResults()
	{
		Results results = getResults();
		return (results.stageWinners.size() > 0);
	}

//////////////////////////////////////////////////////////////////
// Standings
///////////////////////////////////////////////////////////////////	

	public Standings getStandings()
	{
		boolean request = false;

		// Same gating as getResults.
		if (! Stage.this.shouldLoadStandings) // Or return null?
		{
			//Dont' clear whole object, just data
			standingsUnloadedForReplay = true;
			return _standings;
		}

		synchronized(this)
		{
			if (! standingsRequested)
			{
				standingsRequested = true;
				request = true;
			}
		}
		
		if (request)
		{
			if (kDebugLog) LogUtils.log(name + " " + StandingsRequested);
        	dispatchEvent(new StageEvent(this, StandingsRequested));
		}
		return _standings;
	}

	public void unloadStandings()
	{
		synchronized(this)
		{
			if (! standingsRequested) return;

			standingsRequested = false;	
			_standings.clearData();
		}

		if (kDebugLog) LogUtils.log(name + " " + StandingsUnloaded);
		dispatchEvent(new StageEvent(this, StandingsUnloaded));
	}

	public void standingsLoaded(Standings value)
    {
		long version = value.version;

		// Version 0 is always accepted, as in playsLoaded.
		if ((version == 0) || (version > _standings.version) && (Stage.this.shouldLoadStandings))
		{
			if (kDebugLog) LogUtils.log(name + " " + StandingsLoaded);
			_standings.useDataFrom(value);
    		dispatchEvent(new StageEvent(this, StandingsLoaded));
		}
    }

//////////////////////////////////////////////////////////////////
// TimeTrialResults
///////////////////////////////////////////////////////////////////	

	public TimeTrialResults getTimeTrialResults()
	{
		// Road stages get the empty object back without a request.
		if (! isTimeTrial()) return _timeTrialResults;
		
		boolean request = false;

		if (! Stage.this.shouldLoadTimeTrialResults) // Or return empty TimeTrialResults?
		{
			//Dont' clear whole object, just data
			timeTrialResultsUnloadedForReplay = true;
			return _timeTrialResults;
		}

		synchronized(this)
		{
			if (! timeTrialResultsRequested)
			{
				timeTrialResultsRequested = true;
				request = true;
			}
		}
		
		if (request)
		{
			if (kDebugLog) LogUtils.log(name + " " + TimeTrialResultsRequested);
        	dispatchEvent(new StageEvent(this, TimeTrialResultsRequested));
		}
		return _timeTrialResults;
	}

	public void unloadTimeTrialResults()
	{
		synchronized(this)
		{
			if (! timeTrialResultsRequested) return;

			timeTrialResultsRequested = false;
			_timeTrialResults.clearData();
			// Clears the full set as well as the filtered view.
			allTimeTrialResults.clearData();
		}

		if (kDebugLog) LogUtils.log(name + " " + TimeTrialResultsUnloaded);
		dispatchEvent(new StageEvent(this, TimeTrialResultsUnloaded));
	}

	/// Time trial results

	public void timeTrialResultsLoaded(TimeTrialResults value)
    {
		long version = value.version;

		// Compared against the full set's version, since that is what the filtered view is rebuilt
		// from.
		if ((version == 0) || (version > allTimeTrialResults.version) && (Stage.this.shouldLoadTimeTrialResults))
		{
			if (kDebugLog) LogUtils.log(name + " " + TimeTrialResultsLoaded);

			allTimeTrialResults.useDataFrom(value);

			// In replay the view is rebuilt from the replay time; otherwise it copies everything
			// and drops riders who have started.
			if (replayActive)
			{
				updateTimeTrialResultsBasedOnReplayTime(false);
			}
			else
			{
				_timeTrialResults.useDataFrom(allTimeTrialResults);
				// The cutoff is now minus the fudge seconds, so riders who started within that
				// window stay listed.
				if (hideTimeTrialStarters) updateStartListBasedOnTime(_timeTrialResults.startList, System.currentTimeMillis() - Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS));
			}

			// Split results go onto the matching split markers unfiltered; splits without a marker
			// are skipped.
			for (int i=0; i<allTimeTrialResults.splits.size(); i++)
			{
				CourseMarker split = course.getSplitByIndex(i);
				if (split != null)
				{
					split.splitResults.clear();
					split.splitResults.addAll(allTimeTrialResults.splits.get(i).results);
				}                                
			}
    		
			dispatchEvent(new StageEvent(this, TimeTrialResultsLoaded));
												
			// Replay becomes available once any finish time exists.
			setReplayAvailable(allTimeTrialResults.finishTimes.size() > 0);
		}
    }

	// Only applies to time trials.
	
	private void updateTimeTrialResultsBasedOnReplayTime(boolean dispatchEvent)
	{
		// Builds the replay view: finishers and split times whose start plus total time is before
		// the replay time, renumbered with gaps to the first included rider, plus the start list
		// on the stage's own day.
		if (! isTimeTrial()) return;

		if (replayActive)
		{
			// With no riders at all, a non-empty view is emptied once and an empty one is left
			// alone.
			if (! allTimeTrialResults.hasRiders())
			{
				if (_timeTrialResults.hasRiders())
				{
					_timeTrialResults.useDataFrom(allTimeTrialResults);
					if (dispatchEvent) dispatchEvent(TimeTrialResultsLoaded);	// Bit weird but will do
				}
				return;
			}

			// Filtering by time needs start times; without them the full set is shown unchanged.
			boolean hasStartList = ((allTimeTrialResults.startList.size() > 0) && (allTimeTrialResults.startList.get(0).startTime > 0));

			if (hasStartList)
			{
				TimeTrialResults trr = new TimeTrialResults(this);
				addTimeTrialResultsBasedOnReplayTime(allTimeTrialResults.finishTimes, trr.finishTimes);

				// The recent list is sorted by time of day only when its first entry has a start
				// time.
				if (trr.finishTimes.size() > 0 && trr.finishTimes.get(0).startTime > 0)
				{
					trr.recentFinishTimes.addAll(trr.finishTimes);
					TimeTrialResult.sortByTimeOfDay(trr.recentFinishTimes);
				}

				for (int i=0; i<allTimeTrialResults.splits.size(); i++)
				{
					TimeTrialSplit split = allTimeTrialResults.splits.get(i);
			        TimeTrialSplit nsplit = new TimeTrialSplit();
			        nsplit.distance = split.distance;
			       	trr.splits.add(nsplit);

					addTimeTrialResultsBasedOnReplayTime(split.results, nsplit.results);

					if (nsplit.results.size() > 0 && nsplit.results.get(0).startTime > 0)
					{
						nsplit.recentResults.addAll(nsplit.results);
						TimeTrialResult.sortByTimeOfDay(nsplit.recentResults);
					}
                }
                
                // The start list appears only on the stage's own day, so past and future days show
                // results alone.
                if (DateUtils.isDaySameAs(_replayTime, startTime, timezone))
                {
                    trr.startList.addAll(allTimeTrialResults.startList);

                    if (hideTimeTrialStarters) updateStartListBasedOnTime(trr.startList, _replayTime - Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS));
                }

                // When every count matches the last applied view nothing is applied or dispatched;
                // with starters shown the view is applied only when the started count has changed.
                if ((lastTimeTrialResults != null) && (timeTrialResultCountsSame(lastTimeTrialResults, trr)))
    	        {
                    if (hideTimeTrialStarters) return;

                    long startedCount = trr.startedCount(_replayTime - Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS));
                
                    boolean sameCount = (lastStartListStartedCount == startedCount);

                    lastStartListStartedCount = startedCount;

                    if (sameCount) return;
                }

                // Applied with useDataFrom and remembered for the next count comparison.
                _timeTrialResults.useDataFrom(trr);

                lastTimeTrialResults = trr;
			}
			else
			{
				_timeTrialResults.useDataFrom(allTimeTrialResults);
			}

			if (dispatchEvent) dispatchEvent(TimeTrialResultsLoaded);
		}
		else
		{
			_timeTrialResults.useDataFrom(allTimeTrialResults);
			if (dispatchEvent) dispatchEvent(new StageEvent(this, TimeTrialResultsLoaded));
		}
	}
	
	/**
	 * Compares only the sizes of the start list, finish times, splits and each split's results,
	 * not the entries themselves.
	 */
	private boolean timeTrialResultCountsSame(TimeTrialResults trra, TimeTrialResults trrb)
	{
		if (trra.startList.size() != trrb.startList.size() ) return false;
		if (trra.finishTimes.size() != trrb.finishTimes.size()) return false;
		if (trra.splits.size() != trrb.splits.size()) return false;
		
		for (int i=0; i<trra.splits.size(); i++)
		{
			TimeTrialSplit splita = trra.splits.get(i);
			TimeTrialSplit splitb = trrb.splits.get(i);
			if (splita.results.size() != splitb.results.size()) return false;
		}

        return true;
    }
    	
	/**
	 * Removes entries whose known start time is before the cutoff; entries with start time 0 stay.
	 * With a cutoff of 10:00, a start at 09:58 goes and one at 10:05 stays.
	 */
	private void updateStartListBasedOnTime(ArrayList<TimeTrialResult> startList, long time)
	{
        ArrayList<TimeTrialResult> removeList = new ArrayList<>();
        
        for (int i=0; i<startList.size(); i++)
        {
        	TimeTrialResult result = startList.get(i);
            if ((result.startTime == 0) || (result.startTime >= time)) continue;
            removeList.add(result);
            
        }

        startList.removeAll(removeList);
    }
    
	/**
	 * Copies finished results into toList in fromList order, numbering positions and computing
	 * gaps against the first copied rider. Returns whether any result had a start time, even if
	 * none had finished.
	 */
	private boolean addTimeTrialResultsBasedOnReplayTime(ArrayList<TimeTrialResult> fromList, ArrayList<TimeTrialResult> toList)
	{
        long startTime;
        boolean found = false;
	    TimeTrialResult leader = null;
		int position = 1;

        for (int i=0; i<fromList.size(); i++)
        {
        	TimeTrialResult riderResult = fromList.get(i);
            
            // Results without their own start time borrow it from the start list, matched by rider
            // or team.
            if ((startTime = riderResult.startTime) == 0)
            {
            	TimeTrialResult startListResult = findTimeTrialResult(riderResult, allTimeTrialResults.startList);
				startTime = startListResult != null ?  startListResult.startTime : 0;
			}
            if (startTime == 0) continue;
            
            found = true;
            
            // A 10:00 start with a total time of 20 minutes is included once the replay time
            // passes 10:20.
            if (startTime + riderResult.totalTime < _replayTime)
            {
				riderResult = (TimeTrialResult) riderResult.clone();
                if (leader == null) leader = riderResult;
                riderResult.position = position++;
                // Clones are changed so the full set keeps its own positions and gaps: leader 1
                // 200 000 ms, next rider 1 230 000 ms gives a gap of 30 000.
                riderResult.timeGap = riderResult.totalTime - leader.totalTime;
                toList.add(riderResult);
			}
        }

        return found;
    }
    
	/**
	 * Matches by object identity on rider, else on team; returns the first match or null.
	 */
	private TimeTrialResult findTimeTrialResult(TimeTrialResult result, ArrayList<TimeTrialResult> list)
	{
	    for (int i=0; i<list.size(); i++)
	    {
	    	TimeTrialResult foundResult = list.get(i);
	    	if ((result.rider != null) && (foundResult.rider == result.rider)) return foundResult;
	    	if ((result.team != null) && (foundResult.team == result.team)) return foundResult;
	    }
	    return null;
	}
    
	//////////////////////////////////////////////////////////////////
// GPS
///////////////////////////////////////////////////////////////////	
	
	public void riderGroupsLoaded(ArrayList<RiderGroup> rgs)
	{		
		// Live reports are ignored during replay; exitReplayMode clears replayActive before
		// restoring its groups through here.
		if (replayActive) return;

		if (rgs.size() > 0)
		{
			RiderGroup rg = rgs.get(0);

			// Moves the groups forward by the report's age: a report 120 s old moves by the
			// estimated distance for 120 000 ms, and its timestamp advances by as much.
			if (adjustRiderGroupsFromTimestamp && course.routeIsLoaded())
			{
				long now = System.currentTimeMillis();
				if ((rg.getTimestamp() > 0) && (now > rg.getTimestamp()))
				{
					long timePassed = Math.min(now - rg.getTimestamp(), kMaxTimeChangeToAdjust * 1000);
					double distanceGap = course.estimatedDistanceGap(rg.getDistance(), timePassed);
					adjustRiderGroupsDistances(rgs, distanceGap);
					rg.setTimestamp(rg.getTimestamp() + timePassed);
				}
			}

			// The first group's timestamp and distance become the real snapshot simulateGps
			// compares against.
			realRiderGroupsTimestamp = rg.getTimestamp();
			realRiderGroupsDistance = rg.getDistance();
		}
        
        riderGroupsLoadedInternal(rgs);
	}

    /**
     * Replaces the group list with the incoming groups in their order, reusing existing groups of
     * the same name so their identity survives; groups not in the input are dropped.
     */
    private void riderGroupsLoadedInternal(ArrayList<RiderGroup> rgs)
    {
		// Reuse existing groups with the same name

		ArrayList<RiderGroup> newRiderGroups = new ArrayList<>();
		
		for (RiderGroup rg : rgs)
		{
			RiderGroup originalRG = getRiderGroup(rg.name);

			if (originalRG != null)
			{
				// The same object arrives here when simulateGps passes the live groups back, so it
				// isn't copied onto itself.
				if (originalRG != rg) originalRG.takeDataFrom(rg);
			}
			else
			{
				originalRG = new RiderGroup(rg.name);
				originalRG.takeDataFrom(rg);
			}
			
			newRiderGroups.add(originalRG);
		}

        // Rebuilt through removeAllRiderGroups and addRiderGroup so the peloton, break and lead
        // pointers are reset for the new set.
        removeAllRiderGroups();
		for (RiderGroup rg : newRiderGroups)
		{
			rg.sortRidersForDisplay(sortRiderGroupsByTeam);
			addRiderGroup(rg);
		}

        updateStats();

		dispatchEvent(new StageEvent(this, GpsLoaded));
	}

	///////////////////////////////////////////////////////////////////
	// Replay
	///////////////////////////////////////////////////////////////////	

	private boolean _replayAvailable = false;
	
	/**
	 * Time trials recompute the flag from finish times; road stages request break infos and start
	 * a rebuild that sets the flag later, so the first call may still return false.
	 */
	public boolean getReplayAvailable()
	{
		if (isTimeTrial())
		{
			_replayAvailable = getTimeTrialResults().finishTimes.size() > 0;
		}
		else
		{
			ArrayList<BreakInfo> breakIfs = getBreakInfos();
			if ((breakIfs != null) && (breakIfs.size() > 0)) updateGpsHistory(true);
		}
		return _replayAvailable;
	}

	/**
	 * Dispatches ReplayAvailableChanged only on a real change.
	 */
	public void setReplayAvailable(boolean value)
	{
		if (value == _replayAvailable) return;
		_replayAvailable = value;
	
		dispatchEvent(new StageEvent(this, ReplayAvailableChanged));
	}

	/**
	 * History of reports ordered by rising distance and time, read by the interpolation lookups;
	 * null after exitReplayMode.
	 */
	private ArrayList<GpsReport> gpsReports = new ArrayList<GpsReport>();
	/**
	 * updatingGpsHistory marks a rebuild in flight, gpsReportsUpdated carries part one's result to
	 * part two, and pendingUpdateGpsHistory asks for one more rebuild after the current one.
	 */
	private boolean updatingGpsHistory, gpsReportsUpdated, pendingUpdateGpsHistory;
	
	private void updateGpsHistory(boolean inBackground)
	{
		
		// Build up array by parsing breakinfos by increasing distance and drop
		// any that go back
		
		final ArrayList<GpsReport> newGpsReports = new ArrayList<>();
		// The background path skips when there are no break infos or nothing relevant changed
		// since the last rebuild.
		if (inBackground)
		{
			course.getRoute();
			int infoCount = _breakInfos.breakInfos.size();
			if (infoCount == 0) return;
			if ((infoCount == lastBreakInfoCount) && (lastUpdateGpsHistoryHadRoute == course.routeIsLoaded())) return;

	        lastBreakInfoCount = infoCount;
			lastUpdateGpsHistoryHadRoute = course.routeIsLoaded();

	        // A rebuild requested while one runs is collapsed into a single follow-up.
	        if (updatingGpsHistory)
			{
				pendingUpdateGpsHistory = true;
				return;
			}
						
			updatingGpsHistory = true;
			
			// Part one fills a list nothing else holds yet; the second task swaps it in only when
			// part one produced a usable history.
			TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
				public void run()
			    {
					gpsReportsUpdated = updateGpsHistoryPartOne(newGpsReports);
			    }},
			new TaskUtils.ITask() {
				public void run()
			    {
					if (gpsReportsUpdated) updateGpsHistoryPartTwo(newGpsReports);

					updatingGpsHistory = false;
	        		
					// The follow-up is queued rather than run directly, and it passes the count
					// check again.
					if (pendingUpdateGpsHistory)
					{
						pendingUpdateGpsHistory = false;
						TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
							public void run()
						    {
								updateGpsHistory(true);
						    }},
    					1);
					}
			    }});
	    }
	    else
	    {
			// Runs both parts directly, reusing the break info count recorded by the last
			// background rebuild.
			gpsReportsUpdated = updateGpsHistoryPartOne(newGpsReports);
			if (gpsReportsUpdated) updateGpsHistoryPartTwo(newGpsReports);
			updatingGpsHistory = false;
	    }
    }

	/**
	 * Builds the history from break infos, starting from a seed report at startTime. Reports that
	 * don't move forward in both distance and time, or that jump too far, are dropped; returns
	 * false when only the seed remains.
	 */
	private boolean updateGpsHistoryPartOne(ArrayList<GpsReport> newGpsReports)
	{			
		newGpsReports.clear();
		
		// The seed has one peloton group with no distance, so the first real report must be past
		// it.
		GpsReport tmpGpsReport = new GpsReport();
		tmpGpsReport.timestamp = startTime;
		GpsReportGroup rg = new GpsReportGroup();
		rg.name = "peloton";
		tmpGpsReport.groups.add(rg);
		newGpsReports.add(tmpGpsReport);
		GpsReport lastGpsReport = tmpGpsReport;
				
		// Reads only the first lastBreakInfoCount entries, the count recorded when the rebuild was
		// requested.
		for (int i=0; i<lastBreakInfoCount; i++)
		{
			long timestamp = _breakInfos.breakInfos.get(i).timestamp;
		  
			String info = _breakInfos.breakInfos.get(i).breakInfo;
			if (info.length() <= 0) continue;

			ArrayList<KeyValueDictionary> groups = StringUtils.arrayOfDictionariesFromInfoString(info);
			if (groups.size() <= 0) continue;
				
			GpsReport thisGpsReport = reportFromGroupsArray(groups);
			thisGpsReport.stage_id = stage_id;
			if (thisGpsReport.timestamp == 0) thisGpsReport.timestamp = timestamp;

			// Declared locally, hiding the lastGpsReport field, so the rebuild leaves the replay
			// state alone.
			if (thisGpsReport.distance() <= lastGpsReport.distance()) continue;	// Ignore reports that go back
				
			if (thisGpsReport.timestamp <= lastGpsReport.timestamp) continue;
				
			if (course.routeIsLoaded())
			{
				// Skip reports that jump much further than the estimated speed allows
				double apparentDistanceGap = course.estimatedDistanceGap(lastGpsReport.distance(), thisGpsReport.timestamp - lastGpsReport.timestamp);
				double realDistanceGap = thisGpsReport.distance() - lastGpsReport.distance();

				// Example: last report at 20, estimated gap 5 and real gap 16 gives 3.2, so the
				// report is skipped as a jump.
				if ((realDistanceGap / apparentDistanceGap) > 3.0) continue;
			}

			newGpsReports.add(thisGpsReport);
			lastGpsReport = thisGpsReport;
			// Nothing past the finish is read once a report reaches the course length.
			if (thisGpsReport.distance() >= course.length) break;
		}
		
		if (newGpsReports.size() == 1)
		{
			newGpsReports.clear();
			return false;
		}

	   // Stages other than today's finish on the last gps report
	   if (this != tour.todaysStage)
	      lastGpsReport.groups.get(0).distance = course.length;
	
		return true;
	}

	/**
	 * Swaps in the new history, reloads the groups for a set replay time, and marks replay
	 * available.
	 */
	private void updateGpsHistoryPartTwo(ArrayList<GpsReport> newGpsReports)
	{
		gpsReports = newGpsReports;

		if (_replayTime > 0) updateGpsFromReplayTime();

		setReplayAvailable(true);
	}

    /**
     * Turns parsed group dictionaries into a report: key n gives the name, d the distance, g the
     * gap and b the comma-separated bibs; entries without a name are skipped, and unparsable
     * numbers become 0.
     */
    private GpsReport reportFromGroupsArray(ArrayList<KeyValueDictionary> groups)
    {
        GpsReport gr = new GpsReport();
        
        for (KeyValueDictionary group : groups)
        {
            String name = group.valueForKey("n");
            if ((name == null) || (name.length() <= 0)) continue;
            
        	GpsReportGroup rg = new GpsReportGroup();
        	rg.name = name;
        	rg.distance = StringUtils.parseDouble(group.valueForKey("d"), 0);
        	rg.gap = StringUtils.parseLong(group.valueForKey("g"), 0);
        	
        	name = group.valueForKey("b");
            rg.bibs = (name != null ? name.split(",") : null);
            gr.groups.add(rg);
        }
        
        return gr;
    }

    private long	_replayTime = 0;
    private double	_replayDistance = -1;	// Distance for the replay time or -1 if unknown

    private void updateGpsFromReplayTime()
    {
        updateGpsFromReplayTime(false);
    }

    /**
     * Loads the interpolated report for the replay time into the groups; nothing happens without a
     * history.
     */
    private void updateGpsFromReplayTime(boolean force)
    {
        GpsReport report = reportFromTimestamp(_replayTime);
        if (report == null) return;
        
        // Unless forced, moves smaller than kReplayMinimumDistanceChange since the last loaded
        // report are skipped.
        if (! force)
        {
            // TODO: Should have lastDistance for more fine grained control

            if ((lastGpsReport != null) && (Math.abs(lastGpsReport.distance() - report.distance()) < kReplayMinimumDistanceChange)) return;
        }
     
        _replayDistance = report.distance();
     
        loadGpsReport(report);
     
        lastGpsReport = report;
    }

    /**
     * Converts the report through GpsLoader and applies it as if it were a live report.
     */
    private void loadGpsReport(GpsReport report)
    {
        ArrayList<RiderGroup> rgs = GpsLoader.riderGroupsFromGpsReport(this, report);
        riderGroupsLoadedInternal(rgs);
    }

    /**
     * Clamps to the first or last report outside the history; otherwise interpolates between the
     * two reports around the distance.
     */
    private GpsReport reportFromDistance(double distance)
    {
    	if ((gpsReports == null) || (gpsReports.size() == 0)) return null;
        
    	GpsReport r1, r2;

        if (distance <= gpsReports.get(0).distance()) return gpsReports.get(0);
        if (distance >= gpsReports.get(gpsReports.size() - 1).distance()) return gpsReports.get(gpsReports.size() - 1);

        for (int j=0; j<gpsReports.size() - 1; j++)
        {
        	r1 = gpsReports.get(j);
        	r2 = gpsReports.get(j + 1);
         
            if ((distance >= r1.distance()) && (distance <= r2.distance()))
                return reportFromBefore(r1, r2, distance, 0);
        }
        return null;
    }
    
    /**
     * Same lookup by time; before the first report or after the last, that report itself is
     * returned rather than a copy.
     */
    private GpsReport reportFromTimestamp(long timestamp)
    {
    	if ((gpsReports == null) || (gpsReports.size() == 0)) return null;
 
    	GpsReport r1, r2;

        if (timestamp <= gpsReports.get(0).timestamp) return gpsReports.get(0);
        if (timestamp >= gpsReports.get(gpsReports.size() - 1).timestamp) return gpsReports.get(gpsReports.size() - 1);
        
        for (int j=0; j<gpsReports.size() - 1; j++)
        {
        	r1 = gpsReports.get(j);
        	r2 = gpsReports.get(j + 1);
         
            if ((timestamp >= r1.timestamp) && (timestamp <= r2.timestamp))
                return reportFromBefore(r1, r2, 0, timestamp);
        }
    
        return null;
    }
    
    /// Can give either a forward timestamp or a distance

	private GpsReport reportFromBefore(GpsReport report1, GpsReport report2, double distance, long timestamp)
	{
		// Interpolates between two reports, by time when timestamp is positive and otherwise by
		// distance. Example: reports at 1000 ms and 10 and at 2000 ms and 20, asked for 1500 ms,
		// give factor 0.5 and a lead distance of 15.
		if ((report1 == null) || (report2 == null) || (report1.groups.size() <= 0) || (report2.groups.size() <= 0)) return report1;
        
		double factor1;
 
        double timeDifference = (double) report2.timestamp - (double) report1.timestamp;
        double distDifference = (double) report2.distance() - (double) report1.distance();
 
		if (timestamp > 0)
		{
			factor1 = 0.0;
 
			if (timeDifference > 0) factor1 = ((double) timestamp - (double) report1.timestamp) / timeDifference;
		}
		else
		{
			factor1 = 0.0;
 
			if (distDifference > 0) factor1 = ((double) distance - (double) report1.distance()) / distDifference;
		}
        
		double factor2 = 1.0 - factor1;
        
		GpsReport newReport = new GpsReport();
		newReport.stage_id = stage_id;
		// In the distance case the timestamp is mixed by the same factor: distance 15 in that
		// example gives 1500.
		newReport.timestamp = (timestamp > 0 ? timestamp : Math.round((double) report1.timestamp * factor2) + Math.round((double) report2.timestamp * factor1));

		GpsReportGroup firstGroup = null;
		for (GpsReportGroup rg : report1.groups)
		{
			GpsReportGroup nrg = new GpsReportGroup();

			nrg.name = rg.name;
            nrg.bibs = rg.bibs;
            
            // The first group takes the interpolated distance; later groups keep their offset from
            // report1's distance and their gap.
            if (firstGroup == null)
            {
                nrg.distance = (timestamp > 0 ? report1.distance() * factor2 + report2.distance() * factor1 : distance);
                firstGroup = nrg;
			}
            else
            {
                double distFromLeader = rg.distance - report1.distance();
                nrg.distance = firstGroup.distance + distFromLeader;
                nrg.gap = rg.gap;
	       }

    		// Coordinates come from the course at the new distance, so the route must exist for
    		// sensible positions.
    		GpsPoint gp = course.coursePointAtDistance(nrg.distance);
    		
			nrg.latitude = gp.latitude;
			nrg.longitude = gp.longitude;
			nrg.elevation = gp.elevation;
                
            newReport.groups.add(nrg);
		}
    
		return newReport;
	}

	public boolean getReplayActive()
	{
		return replayActive;
	}

	public double getReplayDistance()
	{
		return _replayDistance;
	}

	/**
	 * Returns the interpolated time at that distance, or 0 when replay isn't available yet.
	 */
	public long getReplayTimeForDistance(double distance)
	{
		if (getReplayAvailable())
		{
			GpsReport report = reportFromDistance(distance);
			if (report != null) return report.timestamp;
		}
		return 0;
	}

	long getReplayTime()
	{
		return _replayTime;
	}

	void setReplayTime(long value)
	{
		setReplayTime(value, false);
	}

	/**
	 * One-shot listener: removes itself, then forces the groups and stats onto the replay time
	 * once the history exists.
	 */
	IEventListener setReplayTimeReplayAvailableListener = new IEventListener()
	{
		public void handleEvent(Event event)
		{
			removeEventListener(ReplayAvailableChanged, setReplayTimeReplayAvailableListener);
			updateGpsFromReplayTime(true);
			updateStats();
		}
	};

	/**
	 * Sets the replay time; 0 ends replay and lets every collection load again. A non-zero time
	 * classifies the stage day as past, own or future, sets which data may load, reloads or
	 * empties collections, enters replay and refilters everything. Unless force is set, the same
	 * value returns early.
	 */
	void setReplayTime(long value, boolean force)
	{
		if ((_replayTime == value) && (! force)) return;

		// Day classification before the change, used to detect when the stage day category moves.
		boolean hadReplayTime = (_replayTime > 0);
		boolean wasPastStage = hadReplayTime ? DateUtils.isDayAfter(_replayTime, startTime, timezone) : false;
		boolean wasLiveStage = hadReplayTime ? DateUtils.isDaySameAs(_replayTime, startTime, timezone) : false;
		boolean wasFutureStage = hadReplayTime ? DateUtils.isDayBefore(_replayTime, startTime, timezone) : false;

		_replayTime = value;

		// Zero means no replay: replay mode ends, every load flag is set again and refused data is
		// requested anew.
		if (value == 0)
		{
			boolean wasLoadingVideosOnlyForReplay = loadingVideosOnlyForReplay;

			if (replayActive) exitReplayMode();

			shouldLoadMidRaceData = true;
			shouldLoadPostRaceData = true;
			shouldLoadPhotos = true;
			shouldLoadVideos = true;
			loadingVideosOnlyForReplay = false;
			shouldLoadReports = true;
			shouldLoadPlays = true;
			shouldLoadTimeTrialResults = true;
			shouldLoadResults = true;
			shouldLoadStandings = true;

			if (isReplayStage)
			{
				isReplayStage = false;
				dispatchEvent(IsReplayStageChanged);
			}

			unloadOrReloadReplayRaceData();

			// Replay-only video mode left the lists empty, so they are refiltered from all videos.
			if (wasLoadingVideosOnlyForReplay) updateVideosBasedOnReplayTime(true);
		}
		else
		{
			isPastStage = DateUtils.isDayAfter(value, startTime, timezone);
			isLiveStage = DateUtils.isDaySameAs(_replayTime, startTime, timezone);
			isFutureStage = DateUtils.isDayBefore(_replayTime, startTime, timezone);

			// becameReplayStage is true only when the time moves onto the stage's own day.
			boolean replayStageChanged = (isLiveStage != isReplayStage);
			boolean becameReplayStage = replayStageChanged && isLiveStage;
			isReplayStage = isLiveStage;
			shouldLoadMidRaceData = isPastStage || isReplayStage;

			// On entering the stage's day, the race counts as not finished, whatever distanceToGo
			// still holds from earlier.
			boolean raceFinished = false;
			if (! becameReplayStage)
			{
				// Without a finish time, a time trial counts as finished once finish times reach
				// 75 % of the tour's riders: 160 riders need 120.
				if (isTimeTrial())
					raceFinished = (finishTime > 0) ? (_replayTime > finishTime) : (getTimeTrialResults().finishTimes.size() >= tour.riders.size() * 0.75);
				else
					raceFinished = (finishTime > 0) ? (_replayTime > finishTime) : (distanceToGo == 0.0);
			}

			// Post race data loads on later days, and on the stage's own day once the race is
			// finished.
			shouldLoadPostRaceData = isPastStage || (isLiveStage && raceFinished);

			shouldLoadPlays = shouldLoadMidRaceData;
			shouldLoadTimeTrialResults = shouldLoadMidRaceData;
			shouldLoadResults = shouldLoadPostRaceData;
			shouldLoadStandings = shouldLoadPostRaceData;

			// The config decides whether photos and reports follow the mid race rule or the post
			// race rule.
			boolean includesStageMedia = Config.getInstance().dataReplayIncludesStageMedia;
			shouldLoadPhotos = includesStageMedia ? shouldLoadMidRaceData : shouldLoadPostRaceData;
			shouldLoadReports = includesStageMedia ? shouldLoadMidRaceData : shouldLoadPostRaceData;
			shouldLoadVideos = shouldLoadMidRaceData;
			loadingVideosOnlyForReplay = isLiveStage && ! includesStageMedia;

			boolean stageDayChanged = (wasPastStage != isPastStage) || (wasLiveStage != isLiveStage) || (wasFutureStage != isFutureStage);
			// Moves within a past or future day only announce the new time; nothing is refiltered.
			if (hadReplayTime && ! isLiveStage && ! stageDayChanged)
			{
				dispatchEvent(ReplayTimeChanged);
				return;
			}

			// On the stage's day with no history yet, the one-shot listener is registered; it is
			// removed first so it is never registered twice.
			if (isLiveStage && ! getReplayAvailable())
			{
				removeEventListener(ReplayAvailableChanged, setReplayTimeReplayAvailableListener);
				addEventListener(ReplayAvailableChanged, setReplayTimeReplayAvailableListener);
			}

			// Refused data is requested or emptied before the filters below run.
			unloadOrReloadReplayRaceData();

			// Entered after the load flags are set, so the live groups are copied before replay
			// groups replace them.
			if (! replayActive) enterReplayMode();

			updateGpsFromReplayTime();
			updatePlaysBasedOnReplayTime(true);
			if (shouldLoadPhotos) updatePhotosBasedOnReplayTime(true);
			if (shouldLoadReports) updateReportsBasedOnReplayTime(true);
			if (shouldLoadVideos) updateVideosBasedOnReplayTime(true);
			updateTimeTrialResultsBasedOnReplayTime(true);
			updateCourseMarkersBasedOnReplayTime();
			updateStats();

			// IsReplayStageChanged goes out after the refiltering, so listeners see the updated
			// data.
			if (replayStageChanged) dispatchEvent(IsReplayStageChanged);
		}

		dispatchEvent(ReplayTimeChanged);
	}

	/**
	 * Outside replay and on past days every marker shows results, on future days none; on the
	 * stage's day only markers already passed do.
	 */
	void updateCourseMarkersBasedOnReplayTime()
	{
		for (CourseMarker cm : course.markers)
		{
			if (! replayActive) cm.showResults = true;
			else if (isPastStage) cm.showResults = true;
			else if (isFutureStage) cm.showResults = false;
			else cm.showResults = (distanceCovered > cm.location.distance);
		}
	}

	/**
	 * For each collection: if it may load and was refused, the flags are reset and it is requested
	 * again; if it may not load but was requested, an empty set is pushed through its Loaded
	 * method, which takes it at version 0, and the request flag is cleared.
	 */
	void unloadOrReloadReplayRaceData()
	{
		if (shouldLoadResults)
		{
			if (resultsUnloadedForReplay)
			{
				resultsUnloadedForReplay = false;
				resultsRequested = false;
				getResults();
			}
		}
		else if (resultsRequested)
		{
			// Marks the data as refused so it is requested again when results may load.
			resultsUnloadedForReplay = true;
			resultsLoaded(new Results(this));
			resultsRequested = false;
		}

		if (shouldLoadStandings)
		{
			if (standingsUnloadedForReplay)
			{
				standingsUnloadedForReplay = false;
				standingsRequested = false;
				getStandings();
			}
		}
		else if (standingsRequested)
		{
			standingsUnloadedForReplay = true;
			standingsLoaded(new Standings(this));
			standingsRequested = false;
		}

		if (shouldLoadPlays)
		{
			if (playsUnloadedForReplay)
			{
				playsUnloadedForReplay = false;
				playsRequested = false;
				getPlays();
			}
		}
		else if (playsRequested)
		{
			playsUnloadedForReplay = true;
			playsLoaded(new Play.Plays());
			playsRequested = false;
		}

		if (shouldLoadTimeTrialResults)
		{
			if (timeTrialResultsUnloadedForReplay)
			{
				timeTrialResultsUnloadedForReplay = false;
				timeTrialResultsRequested = false;
				getTimeTrialResults();
			}
		}
		else if (timeTrialResultsRequested)
		{
			timeTrialResultsUnloadedForReplay = true;
			timeTrialResultsLoaded(new TimeTrialResults(this));
			timeTrialResultsRequested = false;
		}

		if (shouldLoadPhotos)
		{
			if (photosUnloadedForReplay)
			{
				photosUnloadedForReplay = false;
				photosRequested = false;
				getPhotos();
			}
		}
		else if (photosRequested)
		{
			photosUnloadedForReplay = true;
			photosLoaded(new Photo.Photos());
			photosRequested = false;
		}

		if (shouldLoadVideos)
		{
			if (videosUnloadedForReplay)
			{
				videosUnloadedForReplay = false;
				videosRequested = false;
				getVideos();
			}
		}
		else if (videosRequested)
		{
			videosUnloadedForReplay = true;
			videosLoaded(new Video.Videos());
			videosRequested = false;
		}

		if (shouldLoadReports)
		{
			if (reportsUnloadedForReplay)
			{
				reportsUnloadedForReplay = false;
				reportsRequested = false;
				getReports();
			}
		}
		else if (reportsRequested)
		{
			reportsUnloadedForReplay = true;
			reportsLoaded(new Report.Reports());
			reportsRequested = false;
		}
	}

	/**
	 * Turns replay on and keeps copies of the live groups for exitReplayMode.
	 */
	void enterReplayMode()
	{
		replayActive = true;
		usingStageSpecificReplay = false;

		// Keep the live groups to restore when leaving replay
		pendingRiderGroups = new ArrayList<>();
		// Clones, so the replay groups loaded later by name don't overwrite what will be restored.
		for (RiderGroup rg : riderGroups) pendingRiderGroups.add(rg.clone());

		dispatchEvent(ReplayActiveChanged);
	}

	void exitReplayMode()
	{
		// replayActive is cleared first because riderGroupsLoaded ignores groups during replay.
		replayActive = false;
		_replayTime = 0;
		_replayDistance = -1;

		riderGroupsLoaded(pendingRiderGroups);
		pendingRiderGroups = null;

		replayPlays = null;
		lastTimeTrialResults = null;
		gpsReports = null;
		lastGpsReport = null;
		// Resetting the count and route flag makes the next updateGpsHistory rebuild instead of
		// skipping.
		lastBreakInfoCount = 0;
		lastUpdateGpsHistoryHadRoute = false;

		// With the replay time now 0, these calls restore the full plays and time trial results
		// and show results on every marker.
		updatePlaysBasedOnReplayTime(true);
		updateTimeTrialResultsBasedOnReplayTime(true);
		updateCourseMarkersBasedOnReplayTime();

		dispatchEvent(ReplayActiveChanged);
	}

//////////////////////////////////////////////////////////////////
// Standard update helpers
///////////////////////////////////////////////////////////////////	

	private abstract static class CompareFunction
	{
		/**
		 * Returns true when the two items are the same entity.
		 */
		abstract boolean compare(Object one, Object two);
	}
	
	/**
	 * Returns the first item that compare matches with findObject, or null.
	 */
	private static Timestamped findObjectUsingCompareFunction(Object findObject, ArrayList<Timestamped> objects, CompareFunction compare)
	{
	    for (Timestamped object : objects) if (compare.compare(findObject, object)) return object;
	    return null;
	}

	/**
	 * Rebuilds filteredList as the items of allList timestamped at or before replayTime, with 0
	 * meaning all. Items already shown keep their instance, and the new list follows allList
	 * order. Returns whether anything changed.
	 */
	private static boolean updateObjectsBasedOnReplayTime(ArrayList<Timestamped> allList, ArrayList<Timestamped> filteredList,
			long replayTime, CompareFunction compare)
	{
		boolean changed = false;
		
		// An empty source empties the view.
		if (allList.size() == 0)
		{
			if (filteredList.size() > 0 )
			{
				filteredList.clear();
				changed = true;
			}
		}
		else if ((filteredList.size() == 0) && (replayTime == 0))
		{
			// No replay time and an empty view: everything is copied in.
			if (allList.size() > 0)
			{
				filteredList.addAll(allList);
				changed = true;
			}
		}
		else
		{
			// Example: all items at 10, 20 and 30 with the view holding 10 and a replay time of 25
			// gives 10 and 20, and reports a change.
			ArrayList<Timestamped> newObjects = new ArrayList<>();
			ArrayList<Timestamped> prevObjects = new ArrayList<>(filteredList);

			for (Timestamped object : allList)
			{
				// A replay time of 0 makes every item count as in time.
				boolean inTime = (replayTime == 0) || (object.getTimestamp() <= replayTime);
				
				Timestamped existingObject;
				// Without a compare function items are matched by equal timestamps.
				if (compare != null) existingObject = findObjectUsingCompareFunction(object, filteredList, compare);
				else existingObject = findObjectWithTimestamp(filteredList, object.getTimestamp());

				if (existingObject != null)
				{
					if (inTime) newObjects.add(existingObject);
					else changed = true;
					// What remains in prevObjects afterwards are shown items no longer present in
					// allList.
					prevObjects.remove(existingObject);
				}
				else if (inTime)
				{
					newObjects.add(object);
					changed = true;
				}
			}

			// Dropping such items also counts as a change.
			if (prevObjects.size() > 0) changed = true;

			filteredList.clear();
			filteredList.addAll(newObjects);
		}
		
		return changed;
	}
	
	/**
	 * Returns the first item whose timestamp equals timestamp, or null.
	 */
	private static Timestamped findObjectWithTimestamp(ArrayList<Timestamped> list, long timestamp)
	{
	    for (Timestamped object : list) if (object.getTimestamp() == timestamp) return object;
	    return null;
	}
	
	/**
	 * Looks the bib up in the full start list by rider identity; returns 0 for an unknown bib or a
	 * rider not in the list.
	 */
	public long timeTrialStartTimeForBib(String bib)
    {
     	Rider rider = tour.getRiderByBib(bib);
     	if (rider == null) return 0;
     	
        for (int i=0; i<allTimeTrialResults.startList.size(); i++)
        {
        	TimeTrialResult result = allTimeTrialResults.startList.get(i);
            if (result.rider == rider) return result.startTime;
        }

        return 0;
    }
}
