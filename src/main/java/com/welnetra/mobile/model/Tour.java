/*
 * Models one race for the app: its stages, teams and riders, feature flags kept as string
 * properties, viewing-rights flags, and the current standings, fantasy standings, provisional
 * results and videos. Each of those data sets is requested lazily: the getter dispatches a request
 * event once, and a matching ...Loaded method later copies the data in and dispatches a loaded
 * event. tourLoaded works on the filled stage, team and rider lists to sort them, wire favorite
 * listeners and set hasStarted, isOver and isLive from the stage dates. updateTodaysStage and
 * setReplayTime choose the current stage from the clock or a replay time. standingsLoaded spreads
 * GC, jersey and stage-winner data onto riders, teams and stages and rebuilds the virtual
 * standings, and unloading detaches listeners and empties the lists.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Tour extends EventDispatcher {
	
	/**
	 * When true, the standings, fantasy standings and provisional results paths log their event
	 * name through LogUtils before dispatching it.
	 */
	public static boolean sDebug = false;
	
	public long tour_id;			
	public String name;				
	public String adminName;
	
	public long startTime;			
	public long finishTime;			
		
	public Date date;
	
	/**
	 * Code here assumes a stage's index field equals its position in this list: preloadData and
	 * updateNextStage pass index plus or minus one to getStageByIndex, and standingsLoaded pairs
	 * position i with the i-th entry of the standings' stageWinners.
	 */
	public ArrayList<Stage> stages = new ArrayList<Stage>();
	/**
	 * Changed only through setTodaysStage, which also moves the live flag and the GPS and
	 * time-trial listeners from the old stage to the new one.
	 */
	public Stage todaysStage;
	/**
	 * nextStage and previousStage are recomputed by updateNextStage on every setTodaysStage call,
	 * even when today's stage itself does not change.
	 */
	public Stage nextStage;
	public Stage previousStage;
	
	public ArrayList<Team> teams = new ArrayList<Team>();

	/**
	 * sortRiders reorders this list in place: by GC position once standings have GC leaders,
	 * otherwise by name.
	 */
	public ArrayList<Rider> riders = new ArrayList<Rider>();
	/**
	 * ridersByName and ridersByBib are filled on the first sortRiders call and are rebuilt only
	 * while they are empty, so riders added later do not appear in them.
	 */
	public ArrayList<Rider> ridersByName = new ArrayList<Rider>();
	public ArrayList<Rider> ridersByBib = new ArrayList<Rider>();
	/**
	 * Rebuilt by standingsLoaded from riders left with position 666, the value updateRiderResults
	 * gives riders absent from a non-empty GC list.
	 */
	public ArrayList<Rider> dnf = new ArrayList<Rider>();
	/**
	 * ridersByStageWins and teamsByStageWins are rebuilt by updateStageWins from each stage's
	 * stageWinner.
	 */
	public ArrayList<Rider> ridersByStageWins = new ArrayList<Rider>();
	public ArrayList<Team> teamsByStageWins = new ArrayList<Team>();
	/**
	 * The three favorite lists are filled in tourLoaded and fantasyStandingsLoaded, then kept
	 * current by RiderFavoriteHandler and TeamFavoriteHandler.
	 */
	public ArrayList<Rider> favoriteRiders = new ArrayList<Rider>();
	public ArrayList<Team> favoriteTeams = new ArrayList<Team>();
	public ArrayList<Team> favoriteFantasyTeams = new ArrayList<Team>();
	
	public String status;			// e.g. mega, free
	public String type;
	public String gender;
		
	public int timezone;
	public String nationalityCode;
		
	/**
	 * hasStarted, isOver and isLive are set by updateIsOver and updateIsOverAfterTourLoaded;
	 * isRestDay is set only by updateIsOver.
	 */
	public boolean isOver;
	public boolean isLive;
	public boolean isRestDay;
	public boolean hasStarted;
	/**
	 * Read and written through getCancelled and setCancelled, so a change always dispatches the
	 * Cancelled event.
	 */
	private boolean cancelled;
		
	public String startCity;
	public String finishCity;
	
	/**
	 * tourLoaded widens this by each stage course's non-empty bounds, so it covers the whole race.
	 */
	public GpsBounds bounds = new GpsBounds();

	public boolean hasLiveCoverage = true;
	
	/**
	 * Both constructors set this to true; it gates preloadData and the preload that setTodaysStage
	 * runs on a newly chosen stage.
	 */
	public boolean shouldPreloadData;
	
	public boolean firstStageDoesNotCount;
	
	/**
	 * Projected GC, KOM and sprint standings for a stage in progress; only updateVirtualStandings
	 * replaces their contents.
	 */
	public Standings virtualStandings = new Standings(null);
	
	public String[] translatedLanguages = new String[] {};
	public String[] reporterLanguages = new String[] {};
	
	public long numStages;

	/**
	 * Recounted by updateRidersStillRacing from Rider.isStillRacing after tourLoaded and after
	 * each standingsLoaded.
	 */
	public int ridersStillRacing;
	
	/**
	 * Each leader is the rider or team of the first entry in the matching standings list, set in
	 * standingsLoaded and null when that list is empty.
	 */
	public Rider gcLeader;
	public Rider komLeader;
	public Rider youngLeader;
	public Rider sprintLeader;
	public Rider combinationLeader;
	public Rider pointsLeader;
	public Team teamLeader;
	
	public FantasyInfo fantasyInfo = new FantasyInfo();
	/**
	 * The user's own fantasy team; both constructors mark it isFantasyTeam and isMyFantasyTeam,
	 * and lookForMyFantasyTeamInStandings copies its position, points and nationality in from the
	 * fantasy standings.
	 */
	public Team fantasyTeam = new Team();
	public Team bestFantasyTeam = null;
	public boolean fantasyCyclingEnabled = true;
	
	public boolean megaSubscriptionEnabled;
	
	/**
	 * Viewing-rights flags written from outside this class; within it, userCanSeeResults decides
	 * whether unloadSubscriptionData drops the standings, and userCanSeeProvisionalResults gates
	 * getProvisionalResultsToUse.
	 */
	public boolean userCanSeeSummary;
	public boolean userCanSeeCommentary;
	public boolean userCanSeeInterviews;
	public boolean userCanSeePhotos;
	public boolean userCanSeeResults;
	public boolean userCanSeeTimeTrialResults;
	public boolean userCanSeeStandings;
	public boolean userCanSeeVirtualStandings;
	public boolean userCanSeeTourVideos;
	public boolean userCanSeeVideos;
	public boolean userCanSeeDataReplay;
	public boolean userCanSeeVideoReplay;
	public boolean userCanSeeGps;
	public boolean userCanSeeLiveVideo;
	public boolean userCanSeeRiderData;
	public boolean userCanSeeSpecialties;
	public boolean userCanSeeStageWins;
	public boolean userCanSeeTimeInBreaks;
	public boolean userCanSeeAnalysis;
	public boolean userCanSeeFantasy;
	public boolean userCanSeeMegaFeature;
	public boolean userCanSeeProvisionalResults;
	public boolean analysisRequiresMega = true;
	public boolean dataReplayRequiresMega = true;
	public boolean virtualStandingsRequiresMega = true;
	public boolean provisionalResultsRequiresMega = false;
	public boolean riderDataRequiresMega = true;
	public boolean timeInBreaksRequiresMega = true;
	public boolean fantasyRequiresMega = true;
	public boolean stageWinsRequiresMega = true;
	public boolean specialtiesRequiresMega = false;

	private boolean _userCanSeeLiveData = true;		
	public boolean userCanSeeLiveData() {
		return _userCanSeeLiveData;
	}
	/**
	 * Dispatches UserCanSeeLiveDataChanged only when the value actually changes, so setting the
	 * same value twice produces one event at most.
	 */
	public void setUserCanSeeLiveData(boolean value) {
		if (value == _userCanSeeLiveData) return;
		
		_userCanSeeLiveData = value;
	
		dispatchEventOnMainThread(new TourEvent(this, UserCanSeeLiveDataChanged));
	}
	
	public static final String UserCanSeeLiveDataChanged = "Tour_UserCanSeeLiveDataChanged";
	
	/**
	 * String-valued feature map behind all property getters. setProperty skips null and empty
	 * values, so once a key is present it can be overwritten but never returned to absent.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
		
	/**
	 * Each feature key below is paired with a _Default constant. setDefaultProperties writes the
	 * same values into the map for every key except TeamsAreNationalities, so getPropertyBoolean
	 * returns them before any race-specific value is set.
	 */
	public static final String HasRaceLeader = "hasRaceLeader";
	public static final boolean HasRaceLeader_Default = true;
	
	public static final String HasClimbLeader = "hasClimbLeader";
	public static final boolean HasClimbLeader_Default = true;
	
	public static final String HasSprintLeader = "hasSprintLeader";
	public static final boolean HasSprintLeader_Default = true;
	
	public static final String HasPointsLeader = "hasPointsLeader";
	public static final boolean HasPointsLeader_Default = false;
	
	public static final String HasYoungLeader = "hasYoungLeader";
	public static final boolean HasYoungLeader_Default = true;
	
	public static final String HasTeamLeader = "hasTeamLeader";
	public static final boolean HasTeamLeader_Default = true;
	
	public static final String HasCombinationLeader = "hasCombinationLeader";
	public static final boolean HasCombinationLeader_Default = false;
	
	public static final String HasMostAggressiveRider = "hasMostAggressiveRider";
	public static final boolean HasMostAggressiveRider_Default = false;
	
	public static final String HasMostCourageousRider = "hasMostCourageousRider";
	public static final boolean HasMostCourageousRider_Default = false;
	
	public static final String HasBestRider = "hasBestRider";
	public static final boolean HasBestRider_Default = false;
	
	public static final String HasLiveVideo = "hasLiveVideo";
	public static final boolean HasLiveVideo_Default = false;
	
	public static final String HasLiveAudio = "hasLiveAudio";
	public static final boolean HasLiveAudio_Default = false;
	
	public static final String HasStagePhotos = "hasStagePhotos";
	public static final boolean HasStagePhotos_Default = false;
	
	public static final String HasStageVideos = "hasStageVideos";
	public static final boolean HasStageVideos_Default = false;
	
	public static final String HasStageCommentary = "hasStageCommentary";
	public static final boolean HasStageCommentary_Default = true;
	
	public static final String HasStageInterviews = "hasStageInterviews";
	public static final boolean HasStageInterviews_Default = false;
	
	public static final String HasStageSummaries = "hasStageSummaries";
	public static final boolean HasStageSummaries_Default = true;
	
	public static final String HasDataReplay = "hasDataReplay";
	public static final boolean HasDataReplay_Default = true;
	
	public static final String HasVideoReplay = "hasVideoReplay";
	public static final boolean HasVideoReplay_Default = false;
	
	public static final String HasRiders = "hasRiders";
	public static final boolean HasRiders_Default = true;
	
	public static final String HasRoutes = "hasRoutes";
	public static final boolean HasRoutes_Default = true;
	
	public static final String HasResults = "hasResults";
	public static final boolean HasResults_Default = true;
	
	public static final String HasTourVideos = "hasTourVideos";
	public static final boolean HasTourVideos_Default = false;
	
	public static final String HasTimeTrialSplits = "hasTimeTrialSplits";
	public static final boolean HasTimeTrialSplits_Default = true;
	
	public static final String HasIntermediateResults = "hasIntermediateResults";
	public static final boolean HasIntermediateResults_Default = true;
	
	public static final String HasBreakRiders = "hasBreakRiders";
	public static final boolean HasBreakRiders_Default = true;
	
	public static final String TeamsAreNationalities = "teamsAreNationalities";
	public static final boolean TeamsAreNationalities_Default = false;
	
	/**
	 * hasJersey pairs entry i of this array with Sponsor.jerseys[i], so the two arrays must keep
	 * the same order, and this one must be at least as long.
	 */
	public static String[] jerseyProperties = new String[] {
			HasRaceLeader,
			HasSprintLeader,
			HasClimbLeader,
			HasYoungLeader,
			HasTeamLeader,
			HasCombinationLeader,
			HasMostAggressiveRider,
			HasMostCourageousRider,
			HasBestRider,
			HasPointsLeader
	};
		
	/**
	 * The title is stored as an ordinary property under the jersey name followed by "JerseyTitle";
	 * the short title uses the suffix "ShortJerseyTitle".
	 */
	public String getJerseyTitle(String jersey) {
		return getProperty(jersey + "JerseyTitle");
	}
	public void setJerseyTitle(String jersey, String value) {
		setProperty(jersey + "JerseyTitle", value);
	}
	
	public String getShortJerseyTitle(String jersey) {
		return getProperty(jersey + "ShortJerseyTitle");
	}
	public void setShortJerseyTitle(String jersey, String value) {
		setProperty(jersey + "ShortJerseyTitle", value);
	}
	
	/**
	 * True when the tour awards a climb, sprint or points jersey, as decided by hasJersey.
	 */
	public boolean hasIntermediateJerseys() {
		return (hasJersey(Sponsor.ClimbLeader) ||
				hasJersey(Sponsor.SprintLeader) ||
				hasJersey(Sponsor.PointsLeader));		
	}
	
	/**
	 * Finds the jersey by reference comparison (==), so callers must pass the same String object
	 * held in Sponsor.jerseys, such as a Sponsor constant. The loop stops at the first match, and
	 * a jersey that is not found, or whose property is false, yields false.
	 */
	public boolean hasJersey(String jersey) {
		for (int i = 0; i < Sponsor.jerseys.length; i++) {
			String item = Sponsor.jerseys[i];
			if (item == jersey) {
				String property = jerseyProperties[i];
				if (getPropertyBoolean(property)) return true;
				break;
			}
		}
		return false;
	}
	
	// preloads the previous stage's replay when that stage took place today for the user
	public static boolean loadPreviousStageReplay = false;
	// this will determine today based on user's timezone
	public static boolean sDefineTodayInUserTimeZone = false;
	
	/**
	 * Static offsets that getNow adds to the system clock, shared by every Tour; while all three
	 * are 0, getNow returns the current time.
	 */
	static long days = 0;
	static long hours = 0;
	static long minutes = 0;
	
	/**
	 * Marks fantasyTeam as the user's own team and loads the default feature flags, so property
	 * reads work before any server data arrives.
	 */
	public Tour() {
		shouldPreloadData = true;
		this.fantasyTeam.isFantasyTeam = true;
		this.fantasyTeam.isMyFantasyTeam = true;
		
		setDefaultProperties();
	}
	/**
	 * Same setup as the no-argument constructor, with the tour id set first.
	 */
	public Tour(long id) {
		tour_id = id;
		shouldPreloadData = true;
		this.fantasyTeam.isFantasyTeam = true;
		this.fantasyTeam.isMyFantasyTeam = true;
		
		setDefaultProperties();
	}

	/************** PROPERTIES *************/

	public int getPropertyInt(String name, int defaultValue) {
		// A stored value that is not an integer makes Integer.parseInt throw
		// NumberFormatException; only a missing key falls back to defaultValue.
		String value = getProperty(name);
		if (value != null) return Integer.parseInt(value);
		else return defaultValue;
	}
	/**
	 * A missing key reads as false; any stored text other than "true", in any letter case, also
	 * reads as false.
	 */
	public boolean getPropertyBoolean(String name) {
		return (getProperty(name) != null) 
				? this.getProperty(name).equalsIgnoreCase("true") 
						: false;	
	}
	/**
	 * Unlike the one-argument form, a missing key returns defaultValue, while a present value
	 * other than "true" still reads as false.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue) {
		return (getProperty(name) != null) 
				? this.getProperty(name).equalsIgnoreCase("true") 
						: defaultValue;	
	}
	public void setPropertyBoolean(String name, boolean value) {
		setProperty(name, value ? "true" : "false");	
	}
	public String getProperty(String name) {
		return (String) properties.get(name);
	}
	public void setProperty(String name, String value) {
		if (value != null && value.length() > 0) properties.put(name, value);
	}
	
	/**
	 * Sets all the feature flags to the values of their _Default constants, with
	 * TeamsAreNationalities left unset; race data can then override them through setProperty.
	 */
	private void setDefaultProperties() {
		setPropertyBoolean("hasRaceLeader", true);
		setPropertyBoolean("hasClimbLeader", true);
		setPropertyBoolean("hasSprintLeader", true);
		setPropertyBoolean("hasPointsLeader", false);
		setPropertyBoolean("hasYoungLeader", true);
		setPropertyBoolean("hasTeamLeader", true);
		setPropertyBoolean("hasCombinationLeader", false);
		setPropertyBoolean("hasMostAggressiveRider", false);
		setPropertyBoolean("hasMostCourageousRider", false);
		setPropertyBoolean("hasBestRider", false);
		setPropertyBoolean("hasLiveVideo", false);
		setPropertyBoolean("hasLiveAudio", false);
		setPropertyBoolean("hasRoutes", true);
		setPropertyBoolean("hasResults", true);
		setPropertyBoolean("hasRiders", true);
		setPropertyBoolean("hasStagePhotos", false);
		setPropertyBoolean("hasStageVideos", false);
		setPropertyBoolean("hasStageSummaries", true);
		setPropertyBoolean("hasStageInterviews", false);
		setPropertyBoolean("hasStageCommentary", true);
		setPropertyBoolean("hasVideoReplay", false);
		setPropertyBoolean("hasDataReplay", true);
		setPropertyBoolean("hasTimeTrialSplits", true);
		setPropertyBoolean("hasIntermediateResults", true);
		setPropertyBoolean("hasBreakRiders", true);
		
		setPropertyBoolean("hasResults", true);
		setPropertyBoolean("hasRiders", true);
		setPropertyBoolean("hasRoutes", true);
		setPropertyBoolean("hasTourVideos", false);
	}
	
	/************** CODE *************/
	
	void unloading() {
		dispatchEvent(Unloading);
		
		fantasyInfo.setTour(null);
		
		for (int i = 0; i < stages.size(); i++)
			((Stage) stages.get(i)).unloading();
		for (int i = 0; i < teams.size(); i++) {
			((Team) teams.get(i)).unloading();
			((Team) teams.get(i)).removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
		}
		for (int i = 0; i < riders.size(); i++) {
			((Rider) riders.get(i)).unloading();
			((Rider) riders.get(i)).removeEventListener("Rider_FavoriteChanged", favoriteHandler);
		}
		// Fantasy teams from the standings got favoriteTeamHandler in fantasyStandingsLoaded, so
		// it is removed from them here as well.
		if (_fantasyStandings != null) {
			for (int i = 0; i < _fantasyStandings.unofficialResults.size(); i++) {
				_fantasyStandings.unofficialResults.get(i).team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
			}
		}
		
		stages.clear();
		teams.clear();
		riders.clear();
		
		if (_videos != null) _videos.clear();
		if (_standings != null) _standings.clearData();
		if (_fantasyStandings != null) _fantasyStandings.clear();
		
		gcLeader = null;
		komLeader = null;
		youngLeader = null;
		sprintLeader = null;
		combinationLeader = null;
		teamLeader = null;
		todaysStage = null;
		nextStage = null;
		previousStage = null;
		
		favoriteRiders.clear();
		favoriteTeams.clear();
		favoriteFantasyTeams.clear();
		
		fantasyTeam.riders.clear();
	}
	
	/**
	 * Requests standings first (getStandings dispatches StandingsRequested once), then preloads
	 * one stage. That is today's stage when set; otherwise the first stage before the race starts,
	 * or the last stage once it has started.
	 */
	public void preloadData() {
		if (shouldPreloadData == false) return;
		
		getStandings();
				
		// preload today's stage, or else the first or the last stage
		if (todaysStage != null)
			todaysStage.preloadData();
		else if (stages.size() > 0 && hasStarted == false) 
			stages.get(0).preloadData();
		else if (stages.size() > 0)
			stages.get(stages.size()-1).preloadData();
				
		// look at the previous stage and preload its replay if it took place today for the user
		if (Tour.loadPreviousStageReplay == true && todaysStage != null) {
			// An index of 0 has no earlier stage, so the replay preload is skipped for the first
			// stage.
			int index = todaysStage.index;
			if (index > 0) {
				Stage previousStage = this.getStageByIndex(index - 1);
				if (DateUtils.isDateTodayForUser(previousStage.date)) {
					previousStage.getVideoReplay();
				}
			}
		}
	}
	
	public void unloadData() {
		for (int i = 0; i < stages.size(); i++) {
			((Stage) stages.get(i)).unloadData();
		}
	}
	/**
	 * Standings are dropped only when the user may not see results, while every stage always drops
	 * its own subscription-only data.
	 */
	public void unloadSubscriptionData() {
		if (userCanSeeResults == false)
			unloadStandings();
		
		for (int i = 0; i < stages.size(); i++) {
			((Stage) stages.get(i)).unloadSubscriptionData();
		}		
	}
	
	/**
	 * active starts true; activated restores it and dispatches Activated only after an earlier
	 * deactivated call, so calling activated first does nothing.
	 */
	public boolean active = true;
	private boolean hasBeenDeactivated = false;
	
	public void deactivated() {
		active = false;
		hasBeenDeactivated = true;
		dispatchEvent(new Event(Tour.Deactivated));
	}
	public void activated() {
		if (hasBeenDeactivated == true) {
			active = true;
			dispatchEvent(new Event(Tour.Activated));
		}
	}
	
	public boolean getCancelled() {
		return cancelled;
	}
	
	/**
	 * Dispatches Cancelled only when the flag changes.
	 */
	public void setCancelled(boolean value) {
		if (value == cancelled) return;
		
		cancelled = value;
		
		dispatchEvent(Cancelled);
	}
	
	/**
	 * Returns true as soon as any later stage's start hour and minute, read with Date.getHours and
	 * getMinutes in the device's default time zone, differ from the first stage's. For example,
	 * starts at 13:00, 13:00 and 12:30 give true at the third stage. If all starts match it
	 * returns false; a single stage gives true and no stages give false.
	 */
	public boolean stageTimesSeemOkay() {
		if (stages.size() == 0) return false;
		if (stages.size() == 1) return true;
		
		int hour = -1;
		int min = -1;
		for (int i = 0; i < stages.size(); i++) {
			if (hour == -1) {
				hour = ((Stage)stages.get(i)).date.getHours();
				min = ((Stage)stages.get(i)).date.getMinutes();
			}
			else {
				if (hour == ((Stage)stages.get(i)).date.getHours() && min == ((Stage)stages.get(i)).date.getMinutes()) {
					continue;
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean isBonusRace() {
		// status must be non-null here, because equals is called on it.
		return status.equals("mega");
	}
	
	public boolean isFreeRace() {
		return status.equals("free");
	}
	
	/**
	 * Bibs are always required. Data-ride ids are required only when fantasyInfo uses them for
	 * selection, and rider types only when rider limits are enabled.
	 */
	public boolean rostersAreComplete() {
		return (riders.size() > 0) &&
				rostersHaveBibs() && 
				(fantasyInfo.useDataRideForSelection() == false || rostersHaveDataRide()) &&
				(fantasyInfo.riderLimitsDisabled() == true || rostersHaveTypes());
	} 
	public boolean rostersHaveBibs() {
		if (riders.size() == 0) return false;
		for (Rider r : riders) {
			// A bib counts as missing when it is null, empty or exactly "0".
			if (r.bib == null || r.bib.length() == 0 || r.bib.equals("0")) return false;
		}
		return true;
	}
	public boolean rostersHaveDataRide() {
		if (riders.size() == 0) return false;
		for (Rider r : riders) {
			if (!r.uciDataRideIsValid()) return false;
		}
		return true;
	}
	public boolean rostersHaveTypes() {
		if (riders.size() == 0) return false;
		for (Rider r : riders) {
			// True as soon as one rider has a non-empty type; every rider's type must be non-null
			// for this loop.
			if (r.type.length() > 0) return true;
		}
		return false;
	}
	
	/**
	 * True when any classification other than the race leader's is enabled, since HasRaceLeader is
	 * the one jersey flag not checked.
	 */
	public boolean hasComplexResults() {
		return getPropertyBoolean(Tour.HasClimbLeader) ||
			   getPropertyBoolean(Tour.HasSprintLeader) || 
			   getPropertyBoolean(Tour.HasPointsLeader) ||
			   getPropertyBoolean(Tour.HasYoungLeader) ||
			   getPropertyBoolean(Tour.HasTeamLeader) ||
			   getPropertyBoolean(Tour.HasCombinationLeader) ||
			   getPropertyBoolean(Tour.HasMostAggressiveRider) ||
			   getPropertyBoolean(Tour.HasMostCourageousRider) ||
			   getPropertyBoolean(Tour.HasBestRider);
	}
	
	/**
	 * Registered on the race-day stage by updateTodaysStage so that the stage's results arriving
	 * re-run the choice of today's stage.
	 */
	private RaceResultsListener raceResultsListener = new RaceResultsListener();
	
	public Date getNow() {
		// The offsets are longs, so the sum is computed in long arithmetic; for example, hours = 2
		// adds 7,200,000 ms to the current time.
		return new Date(System.currentTimeMillis() + 
				(days * 24 * 60 * 60 * 1000) + 
				(hours * 60 * 60 * 1000) + (minutes * 60 * 1000));
	}
	
	public void updateTodaysStage() {
		// A simulated stage stays as today's stage until something else replaces it; clock and
		// replay changes do not override it here.
		if (todaysStage != null && todaysStage.isSimulated == true) return;

		Date now = getNow();
		
		// During a replay, "today" is the replay timestamp, matched either in the user's time zone
		// or in each stage's own zone.
		if (replayTime > 0) {
			if (Tour.sDefineTodayInUserTimeZone == true)
				setTodaysStage(getStageByDateInUserTimeZone(new Date(replayTime)));
			else
				setTodaysStage(getStageByDate(new Date(replayTime)));
		}
		else if (Tour.sDefineTodayInUserTimeZone) {
			// The listener is taken off the current stage first; it is added again below only to a
			// race-day stage that still has no stage winners.
			if (todaysStage != null) todaysStage.removeEventListener("Stage_ResultsLoaded", raceResultsListener);
			
			// keep the stage of the race's day until its results come in
			Stage today1 = getStageByDate(now);
			// The race-day stage stays today's stage once its start time has passed and until its
			// results list stage winners, even if the user's calendar has already moved to another
			// day. Otherwise the stage dated today in the user's zone is used.
			if (today1 != null && now.getTime() >= today1.date.getTime() && today1.getResults().stageWinners.size() == 0) {
				today1.addEventListener("Stage_ResultsLoaded", raceResultsListener);
				setTodaysStage(today1);
			}
			else {
				setTodaysStage(getStageByDateInUserTimeZone(now));
			}
		}
		else {
			setTodaysStage(getStageByDate(now));
		}
	}
	
	/**
	 * Makes the same choice as updateTodaysStage without side effects, so setReplayTime can see
	 * which stage will be live before the standings are reset. Here the replay check comes before
	 * the simulated-stage check, and the race-day test uses Stage.hasResults rather than the
	 * stage-winner count.
	 */
	Stage calculateTodaysStage() {
		Date now = getNow();

		if (replayTime > 0) {
			return getStageByDate(new Date(replayTime));
		}
		
		if (todaysStage != null && todaysStage.isSimulated == true) return todaysStage;
		
		if (Tour.sDefineTodayInUserTimeZone) {
			Stage today1 = getStageByDate(now);
			if (today1 != null && now.getTime() >= today1.date.getTime()) {
				if (today1.hasResults() == false) return today1;
			}
			
			Stage today2 = getStageByDateInUserTimeZone(now);			
			
			return today2;
		}
		else {				
			return getStageByDate(now);
		}
	}
	/**
	 * Re-runs updateTodaysStage when the stage it is attached to dispatches Stage_ResultsLoaded.
	 */
	private class RaceResultsListener implements IEventListener {
		public void handleEvent(Event event) {
			updateTodaysStage();
		}
	}
	
	/**
	 * Before the start, the first stage is next and there is no previous stage; after the end, the
	 * last stage is previous. On a race day, the neighbours come by index, and getStageByIndex
	 * turns an out-of-range index into null, for example index 0 giving a null previousStage. On a
	 * rest day, the stages dated 24 hours after and before now are used.
	 */
	private void updateNextStage(Stage rideStage) {
		if (stages.size() == 0) return;
		
		if (hasStarted == false) {
			nextStage = this.getStageByIndex(0);
			previousStage = null;
		}
		
		else if (this.isOver) {
			nextStage = null;
			previousStage = this.getStageByIndex(stages.size() - 1);
		}
		
		else if (rideStage != null) {
			nextStage = this.getStageByIndex(rideStage.index + 1);
			previousStage = this.getStageByIndex(rideStage.index - 1);
		}
		
		else {
			Date now = (replayTime>0) ? new Date(replayTime) : getNow();
			long nextStageTime = now.getTime() + (24 * 60 * 60 * 1000);
			long prevStageTime = now.getTime() - (24 * 60 * 60 * 1000);
			nextStage = this.getStageByDate(new Date(nextStageTime));
			previousStage = this.getStageByDate(new Date(prevStageTime));
		}
	}
	
	/**
	 * updateIsOver and updateNextStage run before the equality check so that the date flags and
	 * neighbouring stages refresh on every call; only the stage swap and the TodaysStageChanged
	 * event are skipped when the value is unchanged.
	 */
	private void setTodaysStage(Stage value) {
		updateIsOver(value);
		
		updateNextStage(value);
		
		if (value == todaysStage) return;
				
		// The outgoing stage loses its live flag and listeners, so GPS or time-trial updates from
		// it no longer rebuild virtual standings.
		if (todaysStage != null) {
			todaysStage.setIsLive(false);
			todaysStage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedListener);
			todaysStage.removeEventListener("Stage_TimeTrialResultsLoaded", stageTimeTrialResultsLoadedListener);
		}
		
		todaysStage = value;
		
		if (todaysStage != null) {										
			todaysStage.setIsLive(true);
						
			if (shouldPreloadData) todaysStage.preloadData();
			
			todaysStage.addEventListener("Stage_GpsLoaded", stageGpsLoadedListener);
			todaysStage.addEventListener("Stage_TimeTrialResultsLoaded", stageTimeTrialResultsLoadedListener);
		}
		
		dispatchEvent(new TourEvent(this, TodaysStageChanged));
	}
	
	/**
	 * Sets the race's date flags from the clock alone, with no current stage involved. With
	 * sDefineTodayInUserTimeZone, days are compared at the device offset -now.getTimezoneOffset(),
	 * for example 120 on a device at UTC+2; otherwise each boundary stage's own timezone field is
	 * used. Unlike updateIsOver, it leaves isRestDay alone and ignores replayTime.
	 */
	void updateIsOverAfterTourLoaded() {		
		if (stages.size() == 0) return;
		
		Date now = getNow();
		Stage firstStage = ((Stage) stages.get(0));
		Stage lastStage = ((Stage) stages.get(stages.size() - 1));
		
		hasStarted = (DateUtils.isDaySameAs(now, firstStage.date, (Tour.sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : firstStage.timezone)
				|| DateUtils.isDayAfter(now, firstStage.date, (Tour.sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : firstStage.timezone));
		
		isOver = DateUtils.isDayAfter(now, lastStage.date, (Tour.sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : lastStage.timezone);
		
		isLive = hasStarted && !isOver;
	}
	
	/**
	 * Uses the replay time when a replay is active. A non-null rideStage forces hasStarted to true
	 * and isOver to false. A started, unfinished race with no stage today is flagged as a rest
	 * day.
	 */
	void updateIsOver(Stage rideStage) {
		if (stages.size() == 0) return;
		
		Date now = (replayTime>0) ? new Date(replayTime) : getNow();
		Stage firstStage = ((Stage) stages.get(0));
		Stage lastStage = ((Stage) stages.get(stages.size() - 1));
		
		hasStarted = (rideStage != null) || 
				(DateUtils.isDaySameAs(now, firstStage.date, (Tour.sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : firstStage.timezone)
				|| DateUtils.isDayAfter(now, firstStage.date, (Tour.sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : firstStage.timezone));
		
		isOver = !(rideStage != null) && 
				(DateUtils.isDayAfter(now, lastStage.date, (Tour.sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : lastStage.timezone));
		
		isRestDay = !(rideStage != null) && hasStarted && !isOver;
		isLive = hasStarted && !isOver;
	}
	
	public boolean finalResultsAvailable() {
		// True only when the last stage exists and reports results.
		return getFinalStage() != null && getFinalStage().hasResults();
	}
		
	/********* LOOKUP BY ***************/
	
	public boolean hasFeature(String _name) {
		return getPropertyBoolean(_name);
	}
			
	/**
	 * The requested bib and each rider's bib both go through StringUtils.removeLeadingZeros before
	 * the comparison, so both sides are normalized the same way; the first match in the list wins,
	 * and null is returned when there is none.
	 */
	public static Rider getRiderByBib(String bib, ArrayList<Rider> riders) {
		String bibStripped = StringUtils.removeLeadingZeros(bib);
		for (Rider r : riders) {
			if (StringUtils.removeLeadingZeros(r.bib).equals(bibStripped))
				return r;
		}	
		return null;
	}
	public Rider getRiderByBib(String bib) {
		return getRiderByBib(bib, riders);
	}
	
	/**
	 * Linear scan that returns the first rider whose uci equals the argument, or null; every
	 * rider's uci must be non-null because equals is called on it. The data-ride, full-name and
	 * team-code lookups below follow the same pattern.
	 */
	public Rider getRiderByUci(String uci) {
		for (int i = 0; i < riders.size(); i++) {
			if (((Rider) riders.get(i)).uci.equals(uci))
				return (Rider) riders.get(i);
		}	
		return null;
	}
	
	public Rider getRiderByUciDataRide(String _uci) {
		for (int i = 0; i < riders.size(); i++) {
			if (((Rider) riders.get(i)).uciDataRide.equals(_uci))
				return (Rider) riders.get(i);
		}
		return null;
	}
	
	public Rider getRiderByFullName(String _name) {
		for (int i = 0; i < riders.size(); i++) {
			if (((Rider) riders.get(i)).fullName.equals(_name))
				return (Rider) riders.get(i);
		}	
		return null;
	}
	
	public Team getTeamByCode(String _code) {
		for (int i = 0; i < teams.size(); i++) {
			if (((Team) teams.get(i)).code.equals(_code))
				return (Team) teams.get(i);
		}	
		return null;
	}
	
	public boolean hasPrologue() {
		// A tour has a prologue only when its first stage is flagged isPrologue; an empty stage
		// list gives false.
		return (stages.size() > 0 && ((Stage) stages.get(0)).isPrologue == true);
	}
	
	// by date
	
	public Stage getStageByDate(Date _date) {
		// Each stage's date is compared with _date in that stage's own timezone, so "today"
		// follows the race's local calendar; the first matching stage is returned.
		for (int i = 0; i < stages.size(); i++) {
			if (DateUtils.isDaySameAs(_date, ((Stage) stages.get(i)).date, ((Stage) stages.get(i)).timezone))
				return (Stage) stages.get(i);
		}	
		return null;
	}
	public Stage getStageByDateInUserTimeZone(Date _date) {
		for (int i = 0; i < stages.size(); i++) {			
			// The device offset taken from _date is used for every stage, so the match follows the
			// user's local calendar instead of the race's.
			if (DateUtils.isDaySameAs(_date, ((Stage) stages.get(i)).date, -_date.getTimezoneOffset())) {
				return (Stage) stages.get(i);
			}
		}	
		return null;
	}
	
	public Stage getStageById(long _id) {
		for (int i = 0; i < stages.size(); i++) {
			if (((Stage) stages.get(i)).stage_id == _id)
				return (Stage) stages.get(i);
		}	
		return null;
	}
	
	public Stage getStageByNumber(String number) {
		for (int i = 0; i < stages.size(); i++) {
			if (((Stage) stages.get(i)).number.equals(number))
				return (Stage) stages.get(i);
		}
		return null;
	}
	
	public Stage getStageByKeyNumber(int number) {
		for (int i = 0; i < stages.size(); i++) {
			// Matches on the value computed by Stage.getKeyNumber, not on the number string
			// compared by getStageByNumber.
			if (((Stage) stages.get(i)).getKeyNumber() == number)
				return (Stage) stages.get(i);
		}
		return null;
	}
	
	public Stage getStageByIndex(long _index) {
		// Negative or too-large indexes return null instead of throwing, which lets callers pass
		// index - 1 or index + 1 without checks.
		return (_index >= 0 && _index < stages.size()) ? (Stage)stages.get((int)_index) : null;
	}
	
	public Stage getFirstStage() {
		return (stages.size() > 0) ? (Stage) stages.get(0) : null;
	}
	
	public Stage getFinalStage() {
		return (stages.size() > 0) ? (Stage) stages.get(stages.size()-1) : null;
	}
	
	
	/******** STANDINGS ***********/
	
	Standings _standings = new Standings(null);
	public Standings getStandings() {
		// The flag is tested and set inside the lock, but the event is dispatched after the lock
		// is released. The returned object is the same one standingsLoaded later fills through
		// useDataFrom, so callers holding it see the loaded data. No general request is made while
		// a replay is active, because setReplayTime asks for stage-specific standings instead.
		int request = 0;
		synchronized (this) {
			if (_standings == null) {
				_standings = new Standings(null);
				_standings.stage = null;
			}
			if (replayTime <=0 && !standingsRequested) {
				request = 1;
				standingsRequested = true;
			}
		}
		if (request == 1) {
			if (sDebug) LogUtils.log(StandingsRequested);
			dispatchEvent(new TourEvent(this, StandingsRequested));
		}
		
		return _standings;
	}
	
	/**
	 * Does nothing unless standings were requested, so repeated calls dispatch StandingsUnloaded
	 * only once; the next getStandings call requests them again.
	 */
	public void unloadStandings() {
		synchronized (this) {
			if (!standingsRequested) return;
				
			standingsRequested = false;
			_standings.stage = null;
			_standings.clearData();
		}
		
		if (sDebug) LogUtils.log(StandingsUnloaded);
		
		dispatchEvent(new TourEvent(this, StandingsUnloaded));
	}
	
	private boolean standingsRequested = false;
	
	/**
	 * Order matters: rider results are applied before sortRiders, which sorts by GC position, and
	 * stage winners are set before updateStageWins counts them.
	 */
	public void standingsLoaded(Standings standings) {
		if (_standings == null) return;
		
		// With this flag, standings for the first stage are ignored; standings with no stage
		// pass through.
		if (firstStageDoesNotCount) {
			if (standings.stage != null && standings.stage.index == 0) return;
		}
		
		// if there's a replay running, we might not want this standings data
		if (replayTime > 0 && standings.stage != null) {
			Stage stageToBeUsed = getStageToUseForStandingsDuringReplay();
			if (stageToBeUsed != standings.stage)
				return;
		}
		
		// Data is copied into the existing _standings object instead of replacing it, so
		// references handed out by getStandings stay valid.
		_standings.useDataFrom(standings);
		
		updateRiderResults(_standings);
						
		sortRiders();
				
		gcLeader = _standings.gcLeaders.size() > 0 ? (Rider) ((Result)_standings.gcLeaders.get(0)).rider : null;
			
		komLeader = _standings.komLeaders.size() > 0 ? (Rider) ((Result)_standings.komLeaders.get(0)).rider : null;
		sprintLeader = _standings.sprintLeaders.size() > 0 ? (Rider) ((Result)_standings.sprintLeaders.get(0)).rider : null;
		combinationLeader = _standings.combinationLeaders.size() > 0 ? (Rider) ((Result)_standings.combinationLeaders.get(0)).rider : null;
		pointsLeader = _standings.pointsLeaders.size() > 0 ? (Rider) ((Result)_standings.pointsLeaders.get(0)).rider : null;
		
		youngLeader = _standings.youngLeaders.size() > 0 ? (Rider) ((Result)_standings.youngLeaders.get(0)).rider : null;
		
		teamLeader = _standings.teamLeaders.size() > 0 ? (Team) ((Result)_standings.teamLeaders.get(0)).team : null;
	
		// Stage i gets entry i of stageWinners, and stages beyond that list get null, which clears
		// any earlier winner.
		for (int i = 0; i < stages.size(); i++)
			((Stage) stages.get(i)).stageWinner = i < _standings.stageWinners.size()
													? (Result) _standings.stageWinners.get(i)
													: null;
			
		// updateRiderResults leaves riders missing from a non-empty GC at position 666, and this
		// loop collects them into dnf; when GC is empty every rider is at 0 and dnf stays empty.
		dnf.clear();
		for (int i = 0; i < riders.size(); i++) {
			Rider rider = ((Rider) riders.get(i));
			if (rider.position == 666) dnf.add(rider);
		}
			
		updateRidersStillRacing();
		
		updateVirtualStandings();
		
		updateStageWins();
		
		if (sDebug) LogUtils.log(StandingsLoaded);
		
		dispatchEvent(new TourEvent(this, StandingsLoaded));
	}	
	
	/**
	 * Counts are reset before each pass, so repeated calls give the same totals. For example, if
	 * one rider wins stages 1 and 3, that rider and their team each get 2 and appear once in the
	 * lists. A result with only a team credits the team alone.
	 */
	void updateStageWins() {		
		ridersByStageWins.clear();
		teamsByStageWins.clear();
		
		for (int i = 0; i < riders.size(); i++)
			riders.get(i).stageWins = 0;
		for (int i = 0; i < teams.size(); i++)
			teams.get(i).stageWins = 0;
		
		for (int i = 0; i < stages.size(); i++) {
			Result result = stages.get(i).stageWinner;
			if (result == null) continue;
			
			if (result.rider != null) {
				result.rider.stageWins++;
				// A rider's win also counts for the rider's team, so result.rider.team must be
				// non-null.
				result.rider.team.stageWins++;
				
				if (!ridersByStageWins.contains(result.rider))
					ridersByStageWins.add(result.rider);
								
				if (!teamsByStageWins.contains(result.rider.team))
					teamsByStageWins.add(result.rider.team);
			}
			else if (result.team != null) {
				result.team.stageWins++;

				if (!teamsByStageWins.contains(result.team))
					teamsByStageWins.add(result.team);
			}
		}
		
		java.util.Collections.sort(ridersByStageWins, new Rider.RiderStageWinsCompare());
		java.util.Collections.sort(teamsByStageWins, new Team.TeamStageWinsCompare());

	}
	
	/**
	 * Resets every rider and team, then copies each classification onto the riders or teams it
	 * names. The GC loop must come first, because youngTimeGap is derived from the totalTime it
	 * sets.
	 */
	void updateRiderResults(Standings s) {
		boolean hasNoGCLeaders = s.gcLeaders.size() == 0;
		int i;
		
		for (i = 0; i < riders.size(); i++) {
			Rider r = riders.get(i);
			
			// When a GC list exists, riders not in it keep 666, which standingsLoaded then
			// collects into dnf; with no GC data, positions stay 0.
			r.position = hasNoGCLeaders ? 0 : 666;
			r.totalTime = 0;
			r.timeGap = 0;
			
			r.youngPosition = 0;
			r.youngTimeGap = 0;
		
			r.komPosition = 0;
			r.komPoints = 0;
			
			r.sprintPosition = 0;
			r.sprintPoints = 0;
			
			r.pointsPosition = 0;
			r.pointsPoints = 0;
		
			r.combinationPosition = 0;
			r.combinationPoints = 0;
		}
		
		for (i = 0; i < teams.size(); i++) {
			Team t = teams.get(i);
			t.position = 0;
			t.totalTime = 0;
			t.timeGap = 0;
		}
		
		for (i = 0; i < s.gcLeaders.size(); i++) {
			Result r = s.gcLeaders.get(i);
			if (r.rider != null) {
				r.rider.totalTime = r.value;
				r.rider.position = r.position;
				r.rider.timeGap = r.gap;
			}				
		}
		// The first young rider with a result becomes the reference, and each later one gets the
		// difference in GC total time; for example totals of 1000 and 1042 give the second rider a
		// youngTimeGap of 42, while the reference keeps 0.
		Rider youngLeader = null;
		for (i = 0; i < s.youngLeaders.size(); i++) {
			Result r = s.youngLeaders.get(i);
			if (r.rider != null) {
				r.rider.youngPosition = r.position;
				
				if (youngLeader == null)
					youngLeader = r.rider;
				else
					r.rider.youngTimeGap = r.rider.totalTime - youngLeader.totalTime;
			}
		}
		for (i = 0; i < s.sprintLeaders.size(); i++) {
			Result r = s.sprintLeaders.get(i);
			if (r.rider != null) {
				r.rider.sprintPoints = r.value;
				r.rider.sprintPosition = r.position;
			}	
		}
		for (i = 0; i < s.pointsLeaders.size(); i++) {
			Result r = s.pointsLeaders.get(i);
			if (r.rider != null) {
				r.rider.pointsPoints = r.value;
				r.rider.pointsPosition = r.position;
			}	
		}
		for (i = 0; i < s.komLeaders.size(); i++) {
			Result r = s.komLeaders.get(i);
			if (r.rider != null) {
				r.rider.komPoints = r.value;
				r.rider.komPosition = r.position;
			}	
		}
		for (i = 0; i < s.combinationLeaders.size(); i++) {
			Result r = s.combinationLeaders.get(i);
			if (r.rider != null) {
				r.rider.combinationPoints = r.value;
				r.rider.combinationPosition = r.position;
			}	
		}
		
		for (i = 0; i < s.teamLeaders.size(); i++) {
			Result r = s.teamLeaders.get(i);
			if (r.team != null) {
				r.team.totalTime = r.value;
				r.team.position = r.position;
				r.team.timeGap = r.gap;
			}	
		}

	}
	public static final String VirtualStandingsLoaded = "Tour_VirtualStandingsLoaded";
	
	/**
	 * Builds projected standings for today's stage from live stage data. Each projection is
	 * dropped when it matches the real standings by Result.resultsAreSame with a count of 10, and
	 * virtualStandings is replaced and VirtualStandingsLoaded dispatched only when a projection
	 * differs from what is already stored.
	 */
	public void updateVirtualStandings() {	
		try {
			ArrayList<Result> gc = new ArrayList<Result>();
			ArrayList<Result> kom = new ArrayList<Result>();
			ArrayList<Result> sprint = new ArrayList<Result>();
			
			// Projections are made only once today's stage is past the first stage and the loaded
			// standings are not already for it. Each getStandings call here can also dispatch
			// StandingsRequested if no request is pending.
			if (getStandings() != null && todaysStage != null && getStandings().stage != todaysStage && todaysStage.index > 0) {
				// A time trial is projected from split and finish times, while other stages use
				// the gaps between groups on the road.
				if (todaysStage.isTimeTrial()) {
					gc = createVirtualGCResultsForTimeTrial(getStandings().gcLeaders, todaysStage);
				}
				else {
					gc = createVirtualGCResults(getStandings().gcLeaders, todaysStage);
				}
				if (Result.resultsAreSame(gc, getStandings().gcLeaders, true, false, 10)) {
					gc.clear();
				}

				kom = createVirtualIntermediateResults(getStandings().komLeaders, todaysStage, todaysStage.course.climbs);
				if (Result.resultsAreSame(kom, getStandings().komLeaders, true, false, 10)) {
					kom.clear();
				}

				sprint = createVirtualIntermediateResults(getStandings().sprintLeaders, todaysStage, todaysStage.course.sprints);
				if (Result.resultsAreSame(sprint, getStandings().sprintLeaders, true, false, 10)) {
					sprint.clear();
				}
			}

			// When the condition above is false, gc, kom and sprint stay empty, so a previously
			// stored projection is cleared through this same comparison.
			if (!Result.resultsAreSame(gc, virtualStandings.gcLeaders, true, false, 10) || 
					!Result.resultsAreSame(kom, virtualStandings.komLeaders, false, false, 10) || 
					!Result.resultsAreSame(sprint, virtualStandings.sprintLeaders, false, false, 10)) {
				virtualStandings.sprintLeaders.clear();
				virtualStandings.sprintLeaders.addAll(sprint);
				
				virtualStandings.komLeaders.clear();
				virtualStandings.komLeaders.addAll(kom);
				
				virtualStandings.gcLeaders.clear();
				virtualStandings.gcLeaders.addAll(gc);
				
				dispatchEventOnMainThread(VirtualStandingsLoaded);
			}

		}
		catch (Exception e) {}
	}

	/**
	 * Makes new Result objects for the riders still racing, so adding virtual time or points never
	 * changes the real standings entries; each entry's rider must be non-null.
	 */
	static void copyRealResultsToNewVirtualResults(
			ArrayList<Result> oldResults, 
			ArrayList<Result> newResults, 
			int type) {
		for (Result r : oldResults) {
			if (r.rider.isStillRacing() == false) continue;

			Result vr = new Result();
			vr.type = type;
			vr.rider = r.rider;
			vr.value = r.value;
			vr.position = r.position;
			newResults.add(vr);
		}
	}

	/**
	 * Starts from the real points and, for every marker the stage has already passed
	 * (distanceCovered greater than the marker distance), adds each scoring rider's marker points.
	 * Riders without a standing get a new entry. For example, 20 points plus 5 from a passed climb
	 * gives 25. If no passed marker awarded points, an empty list is returned instead of a copy of
	 * the real standings.
	 */
	static ArrayList<Result> createVirtualIntermediateResults(
			ArrayList<Result> riderResults, 
			Stage stage, 
			ArrayList<CourseMarker> markers) {
		ArrayList<Result> results = new ArrayList<Result>();
		copyRealResultsToNewVirtualResults(riderResults, results, Result.Type_Points);

		boolean hasValidResult = false;
		for (CourseMarker m : markers) {
			if (stage.distanceCovered <= m.location.distance) continue;

			for (Result markerResult : m.results) {
				if (markerResult.value > 0) {

					Result riderResult = Result.findResultInResults(results, markerResult.rider.bib);
					if (riderResult == null) {
						riderResult = new Result();
						riderResult.type = Result.Type_Points;
						riderResult.rider = markerResult.rider;
						results.add(riderResult);
					}
					
					riderResult.value += markerResult.value;
					hasValidResult = true;
				}
			}
		}

		if (hasValidResult == true) {
			Result.sortPointResults(results, true);
		}
		else {
			results = new ArrayList<Result>();
		}

		return results;
	}

	/**
	 * Walks the road groups in order and adds each group's gap to the riders' GC times. The
	 * running maximum keeps gaps from shrinking, so groups with gaps 0, 90 and 60 add 0, 90 and
	 * 90. Riders not in any group or without a GC entry are left out. The result is empty unless
	 * the current GC leader, at position 1, is in a group.
	 */
	static ArrayList<Result> createVirtualGCResults(ArrayList<Result> results, Stage stage) {
		ArrayList<Result> newResults = new ArrayList<Result>();

		ArrayList<Result> virtualResults = new ArrayList<Result>();
		copyRealResultsToNewVirtualResults(results, virtualResults, Result.Type_Time);

		long time = 0;	
		Boolean haveLeader = false;

		for (RiderGroup g : stage.riderGroups) {
			time = Math.max(g.timeGap, time);

			for (Rider r : g.riders) {
				Result vr = Result.findResultInResults(virtualResults, r.bib);
				if (vr == null)	continue;

				vr.value += time;
				newResults.add(vr);
				if (vr.rider.position == 1) haveLeader = true;
			}
		}

		if (newResults.size() > 0 && haveLeader == true) {
			sortTimeResultsAfterVirtualChanges(newResults);
		}
		else {
			newResults = new ArrayList<Result>();
		}

		return newResults;
	}

	/**
	 * Sorts by time, then sets every result equal to the leader's time to 0 and flags a result
	 * isSameTime when it equals the previous value. For example, 5000, 5000, 5030, 5030 become 0,
	 * 0, 5030, 5030, with only the fourth flagged. The list must be non-empty because get(0) is
	 * read.
	 */
	static void sortTimeResultsAfterVirtualChanges(ArrayList<Result> virtualResults) {
		Result.sortTimeResults(virtualResults, true);

		long leaderTime = virtualResults.get(0).value;
		long lastTime = virtualResults.get(0).value;

		for (Result vr : virtualResults) {
			if (vr.value == leaderTime) vr.value = 0;
			else if (vr.value == lastTime) vr.isSameTime = true;
			lastTime = vr.value;
		}
	}

	/**
	 * Team time trials give no projection. Otherwise the finish times are tried first, then the
	 * splits from the last one back to the first, and the first set that holds all of the top 10
	 * GC riders is used.
	 */
	static ArrayList<Result> createVirtualGCResultsForTimeTrial(ArrayList<Result> results, Stage stage) {
		if (stage.isTeamTimeTrial()) return new ArrayList<Result>();

		ArrayList<Result> virtualResults = new ArrayList<Result>();
		copyRealResultsToNewVirtualResults(results, virtualResults, Result.Type_Time);

		TimeTrialResults tt = stage.getTimeTrialResults();

		ArrayList<Result> newResults = updateResultsUsingTimeTrialResults(virtualResults, tt.finishTimes, 10);
		if (newResults.size() > 0) return newResults;

		for (int i = tt.splits.size()-1; i >= 0; i--) {
			newResults = updateResultsUsingTimeTrialResults(virtualResults, tt.splits.get(i).results, 10);
			if (newResults.size() > 0) return newResults;
		}

		return new ArrayList<Result>();
	}

	static ArrayList<Result> updateResultsUsingTimeTrialResults(
			ArrayList<Result> virtualResults, 
			ArrayList<TimeTrialResult> tt, 
			int topRiderCount) {
		// virtualResults is modified in place and returned, so a successful call consumes the
		// shared copy made by the caller.
		if (topRidersHaveResults(virtualResults, tt, topRiderCount) == true) {
			addRiderTimesToResults(virtualResults, tt);
			sortTimeResultsAfterVirtualChanges(virtualResults);
			return virtualResults;
		}
		else {
			return new ArrayList<Result>();
		}
	}

	/**
	 * Checks only the first count results; with count 10, the top ten GC riders must each have a
	 * time-trial entry.
	 */
	static boolean topRidersHaveResults(ArrayList<Result> results, 
			ArrayList<TimeTrialResult> tt, int count) {
		for (int i = 0; i < results.size() && i < count; i++) {
			Result r = results.get(i);
			TimeTrialResult ttr = TimeTrialResult.findResultByRider(tt, r.rider);
			if (ttr == null) return false;
		}
		return true;
	}

	/**
	 * Adds each rider's time-trial total to their GC time and removes riders who have none.
	 */
	static void addRiderTimesToResults(ArrayList<Result> virtualResults, ArrayList<TimeTrialResult> tt) {
		for (int i = 0; i < virtualResults.size(); i++) {
			Result r = virtualResults.get(i);

			TimeTrialResult ttr = TimeTrialResult.findResultByRider(tt, r.rider);
			if (ttr == null) {
				// Removing shifts the next result down into index i, so i is decremented below to
				// look at that slot again.
				virtualResults.remove(r);
				// the next result has moved into this index
				i--;
			}
			else {
				r.value += ttr.totalTime;
			}
		}	
	}




	/******************* FANTASY ****************/
	
	public static final String FantasyStandingsRequested = "Tour_FantasyStandingsRequested";
	public static final String FantasyStandingsUnloaded = "Tour_FantasyStandingsUnloaded";
	public static final String FantasyStandingsLoaded = "Tour_FantasyStandingsLoaded";
	FantasyStandings _fantasyStandings = null;
	/**
	 * Follows the same once-only request pattern as getStandings, but it also requests during a
	 * replay.
	 */
	public FantasyStandings getFantasyStandings() {
		int request = 0;
		synchronized (this) {
			if (_fantasyStandings == null) {
				_fantasyStandings = new FantasyStandings();
			}
			if (!fantasyStandingsRequested) {
				request = 1;
				fantasyStandingsRequested = true;
			}
		}
		if (request == 1) {
			if (sDebug) LogUtils.log(FantasyStandingsRequested);
			dispatchEvent(new TourEvent(this, FantasyStandingsRequested));
		}
		
		return _fantasyStandings;
	}
	
	/**
	 * Clears only the main results and timestamp; season standings and unofficial results stay
	 * until the next load.
	 */
	public void unloadFantasyStandings() {
		synchronized (this) {
			if (!fantasyStandingsRequested) return;
				
			fantasyStandingsRequested = false;
			_fantasyStandings.timestamp = 0;
			_fantasyStandings.results.clear();
		}
		
		if (sDebug) LogUtils.log(FantasyStandingsUnloaded);
		
		dispatchEvent(new TourEvent(this, FantasyStandingsUnloaded));
	}
	
	private boolean fantasyStandingsRequested = false;
	
	/**
	 * Copies only the season part of the incoming standings into the existing object and leaves
	 * the rest alone.
	 */
	public void fantasySeasonStandingsLoaded(FantasyStandings standings) {
		if (_fantasyStandings == null) return;
		_fantasyStandings.seasonStandings.clear();
		_fantasyStandings.seasonStandings.addAll(standings.seasonStandings);
		_fantasyStandings.seasonTimestamp = standings.seasonTimestamp;
		
		dispatchEvent(new TourEvent(this, FantasyStandingsLoaded));
	}
	
	/**
	 * The user's team is located in the incoming standings before useDataFrom copies them, and
	 * every incoming team gets favoriteTeamHandler, which unloading later removes.
	 */
	public void fantasyStandingsLoaded(FantasyStandings standings) {
		if (_fantasyStandings == null) return;
		
		lookForMyFantasyTeamInStandings(standings);
		
		favoriteFantasyTeams.clear();
		for (Result r : standings.unofficialResults) {
			if (r.team.getFavorite()) favoriteFantasyTeams.add(r.team);
			r.team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
		}
		
		_fantasyStandings.useDataFrom(standings);

		if (sDebug) LogUtils.log(FantasyStandingsLoaded);
		dispatchEvent(new TourEvent(this, FantasyStandingsLoaded));
	}
	
	/**
	 * Runs only when fantasyInfo reports the team as registered. The unofficial results supply the
	 * team's identity, nationality and registration time, while the official results supply its
	 * position and points; each loop stops at the first match.
	 */
	public void lookForMyFantasyTeamInStandings(FantasyStandings standings) {
		if (!fantasyInfo.getTeamIsRegistered()) return;
		
		Team myTeam = null;
		
		// first, look unofficial results
		for (Result r : standings.unofficialResults) {
			if (isMyFantasyTeam(r.team)) {
				myTeam = r.team;
				myTeam.isMyFantasyTeam = true;
				myTeam.setFavorite(true);
				fantasyTeam.nationalityCode = r.team.nationalityCode;
				fantasyTeam.nationality = Nationalities.nationalityForCode(fantasyTeam.nationalityCode);
				fantasyTeam.fantasyRegistrationTime = r.team.fantasyRegistrationTime;
				break;
			}
		}
		
		// then check results
		for (Result r : standings.results) {
			if (isMyFantasyTeam(r.team)) {
				fantasyTeam.fantasyPosition = r.position;
				fantasyTeam.fantasyPoints = r.value;
				break;
			}
		}
	}
	private boolean isMyFantasyTeam(Team team) {
		// A positive fantasy_id decides by id alone. Otherwise a case-insensitive name match
		// counts only if every rider of the candidate team is in fantasyTeam.riders, so a
		// same-named team with an empty roster also matches.
		if (fantasyTeam.fantasy_id > 0 && fantasyTeam.fantasy_id == team.fantasy_id) return true;

		else if (team.name.equalsIgnoreCase(fantasyTeam.name)) {
			for (Rider r : team.riders) {
				if (!fantasyTeam.riders.contains(r)) 
					return false;
			}
			return true;
		}
		return false;
	}
	
	public static final String FantasyRegistrationChanged = "Tour_FantasyRegistrationChanged";
	public static final String FantasyTeamRegisteredChanged = "Tour_FantasyTeamRegisteredChanged";
	public static final String FantasyRidersChanged = "Tour_FantasyRidersChanged";


	
	/**
	 * Passes any fantasyInfo change it hears on as FantasyRidersChanged from this Tour.
	 */
	class RiderFantasyHandler implements IEventListener {
		public void handleEvent(Event event) {
			dispatchEvent(new TourEvent(Tour.this, Tour.FantasyRidersChanged));
		}
	}
	private RiderFantasyHandler fantasyHandler = new RiderFantasyHandler();
	
	/****************** PROVISIONAL ************/
	
	public ProvisionalResults getProvisionalResultsToUse() {
		return (userCanSeeProvisionalResults == true &&
				todaysStage != null &&
				todaysStage != getStandings().stage &&
				todaysStage.isReplayStage == false &&
				getProvisionalResults() != null && 
				getProvisionalResults().stage == todaysStage &&
				getProvisionalResults().hasData())
				? getProvisionalResults() 
						: null;
	}
	
	ProvisionalResults _provisionalResults = null;
	/**
	 * Same once-only request pattern as getStandings; the returned object is refilled in place by
	 * provisionalResultsLoaded.
	 */
	public ProvisionalResults getProvisionalResults() {
		int request = 0;
		synchronized (this) {
			if (_provisionalResults == null) {
				_provisionalResults = new ProvisionalResults(null);
				_provisionalResults.stage = null;
			}
			if (!provisionalResultsRequested) {
				request = 1;
				provisionalResultsRequested = true;
			}
		}
		if (request == 1) {
			if (sDebug) LogUtils.log(ProvisionalResultsRequested);
			dispatchEvent(new TourEvent(this, ProvisionalResultsRequested));		
		}
		return _provisionalResults;
	}
	public void provisionalResultsLoaded(ProvisionalResults pr) {
		if (_provisionalResults == null) return;
		
		_provisionalResults.useDataFrom(pr);
		
		if (sDebug) LogUtils.log(ProvisionalResultsLoaded);

		dispatchEvent(new TourEvent(this, ProvisionalResultsLoaded));
	}
	
	private boolean provisionalResultsRequested = false;
	
	public static final String ProvisionalResultsRequested = "Tour_ProvisionalResultsRequested";
	public static final String ProvisionalResultsLoaded = "Tour_ProvisionalResultsLoaded";
	
	
	
	/*********************** VIDEOS ****************/
	
	// Tour Videos and videos at the Race Level	
	ArrayList<Video> _videos = new ArrayList<Video>();
	/**
	 * Requests videos on the first call only; nothing in this class resets videosRequested, so
	 * VideosRequested is dispatched at most once per Tour. The returned list is refilled in place
	 * by videosLoaded.
	 */
	public ArrayList<Video> getVideos() {
		boolean request = false;
		synchronized (this) {
			if (!videosRequested) {
				request = true;
				videosRequested = true;
			}
		}
		if (request == true) {
			dispatchEvent(new TourEvent(this, VideosRequested));
		}
		
		return _videos;
	}
	public void videosLoaded(ArrayList<Video> videos) {
		_videos.clear();
		_videos.addAll(videos);
		
		dispatchEvent(new TourEvent(this, VideosLoaded));
	}
	private boolean videosRequested;
	public long lastVideosTimestamp = 0;
	public static final String VideosRequested = "Tour_VideosRequested";
	public static final String VideosLoaded = "Tour_VideosLoaded";
	
	
	/************** SETUP *************/
	
	public void tourLoaded() {
		for (int i = 0; i < stages.size(); i++) {
			Stage s = (Stage) stages.get(i);
			// Courses with empty bounds are skipped, so a stage without a route does not enter the
			// tour's bounds.
			if (!s.course.bounds.isEmpty()) {
				bounds.addBounds(s.course.bounds);
			}
		}
		
		sortRiders();
		sortTeams();
		updateRidersStillRacing();
		
		// fantasyInfo gets this Tour here and loses it in unloading, which calls setTour(null).
		fantasyInfo.setTour((Tour) this);
		
		favoriteRiders.clear();
		for (Rider r : riders) {
			if (r.getFavorite()) favoriteRiders.add(r);
			r.addEventListener("Rider_FavoriteChanged", favoriteHandler);	
		}
		
		sortFavoriteRiders();
		
		favoriteTeams.clear();
		for (Team t : teams) {
			if (t.getFavorite()) favoriteTeams.add(t);
			t.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);	
		}
		
		fantasyInfo.addEventListener("Rider_FantasyavoriteChanged", fantasyHandler);
				
		updateIsOverAfterTourLoaded();
	}
	
	/**
	 * Reads the rider from event.host, adds or removes it so the favorites list matches
	 * getFavorite, re-sorts, and dispatches FavoriteRidersChanged.
	 */
	class RiderFavoriteHandler implements IEventListener {
		public void handleEvent(Event event) {
			Rider r = (Rider) event.host;
			
			if (r.getFavorite() && !favoriteRiders.contains(r))
				favoriteRiders.add(r);
			else if (!r.getFavorite() && favoriteRiders.contains(r))
				favoriteRiders.remove(r);
				
			sortFavoriteRiders();
			
			dispatchEvent(new TourEvent(Tour.this, Tour.FavoriteRidersChanged));
		}
	}
	private RiderFavoriteHandler favoriteHandler = new RiderFavoriteHandler();
	
	/**
	 * Fantasy teams go to favoriteFantasyTeams and real teams to favoriteTeams, depending on the
	 * team's isFantasyTeam flag.
	 */
	class TeamFavoriteHandler implements IEventListener {
		public void handleEvent(Event event) {
			Team t = (Team) event.host;
	
			ArrayList<Team> favs = t.isFantasyTeam ? favoriteFantasyTeams : favoriteTeams;
			
			if (t.getFavorite() == true && !favs.contains(t))
				favs.add(t);
			else if (t.getFavorite() == false && favs.contains(t))
				favs.remove(t);
			
			dispatchEvent(new TourEvent(Tour.this, Tour.FavoriteTeamsChanged));
		}
	}
	private TeamFavoriteHandler favoriteTeamHandler = new TeamFavoriteHandler();
	
	private String getFavoritesPath() {
		return NetUtils.PLATFORM_DOCUMENTS.concat("local/").concat("favorites.xml");
	}
	
	/**
	 * Uses GC position when standings hold GC leaders and falls back to name, matching the order
	 * sortRiders gives the main list.
	 */
	private void sortFavoriteRiders() {
		if (_standings != null && _standings.gcLeaders.size() > 0)
			java.util.Collections.sort(favoriteRiders, new Rider.RiderPositionCompare());
		else
			java.util.Collections.sort(favoriteRiders, new Rider.RiderNameCompare());
	}

	public void updateRidersStillRacing() {
		ridersStillRacing = 0;
		for (Rider r : riders) {
			if (r.isStillRacing()) ridersStillRacing++;
		}
	}
	
	private void sortRiders() {
		// one time, first calculated to save time
		if (ridersByName.size() == 0) {
			ridersByName.addAll(riders);
			java.util.Collections.sort(ridersByName, new Rider.RiderNameCompare());
		}
		
		if (ridersByBib.size() == 0) {
			ridersByBib.addAll(riders);
			java.util.Collections.sort(ridersByBib, new Rider.RiderBibCompare());
		}
		
		// The main list follows GC position once standings exist, so it is re-sorted after every
		// standingsLoaded.
		if (_standings != null && _standings.gcLeaders.size() > 0)
			java.util.Collections.sort(riders, new Rider.RiderPositionCompare());
		else
			java.util.Collections.sort(riders, new Rider.RiderNameCompare());
					
		// Riders inside each road group of today's stage are ordered by GC position as well.
		if (todaysStage != null) {
			for (RiderGroup g : todaysStage.riderGroups)
				java.util.Collections.sort(g.riders, new Rider.RiderPositionCompare());
		}
	}
	
	/**
	 * Teams are ordered by name, and each team's roster by bib.
	 */
	private void sortTeams() {
		java.util.Collections.sort(teams, new Team.TeamNameCompare());
		
		for (Team t : teams)
			java.util.Collections.sort(t.riders, new Rider.RiderBibCompare());
	}
	
	
	/**************** REPLAY ****************/
	
	public static final String ReplayActiveChanged = "Tour_ReplayActiveChanged";
	public static final String ReplayTimeChanged = "Tour_ReplayTimeChanged";
	
	/**
	 * 0 means live; any positive value is a millisecond timestamp that the date lookups and getNow
	 * users take as the current time.
	 */
	private long replayTime = 0; 
	
	public long getReplayTime() {
		return replayTime;
	}
	public boolean getReplayActive() {
		return (replayTime > 0);
	}

	void setReplayTime(long value) {
		setReplayTime(value, false);
	}
	
	/**
	 * bypassDifferenceCheck forces the full update even when the time has not changed.
	 * previousReplayActive is true only when the replay is switched on or off: for example 0 to a
	 * timestamp gives true, while one timestamp to another gives false.
	 */
	void setReplayTime(long value, boolean bypassDifferenceCheck) {
		if (!bypassDifferenceCheck && replayTime == value) return;
		
		boolean previousReplayActive = (replayTime == 0) != (value == 0);
		replayTime = value;
		
		// Today's stage is recomputed without side effects so the live flag can be moved before
		// each stage receives the replay time.
		Stage newTodaysStage = calculateTodaysStage();
		if (newTodaysStage != todaysStage) {
			if (todaysStage != null) todaysStage.setIsLive(false);
			if (newTodaysStage != null) newTodaysStage.setIsLive(true);
		}
		
		for (int i = 0; i < stages.size(); i++)
			stages.get(i).setReplayTime(replayTime);
		
		// When leaving replay, rider data is cleared and empty standings are fed through
		// standingsLoaded to reset leaders, dnf and stage winners. The request flag is then
		// cleared so getStandings asks for live standings again.
		if (replayTime == 0) {
			if (previousReplayActive) {
				clearRidersResultsData();
				
				standingsLoaded(new Standings(null));
				
				standingsRequested = false;
				getStandings();	
			}
		}
		else {
			// During a replay, the standings must belong to the stage chosen for the replay
			// moment. If they already do, nothing happens; otherwise any loaded GC is wiped and
			// standings for that stage are requested.
			Stage stageToCheck = getStageToUseForStandingsDuringReplay();
			if (stageToCheck != null && stageToCheck == _standings.stage) {
				// nothing to do because data is for time of replay
			}
			else {
				if (_standings.gcLeaders.size() > 0) {
					clearRidersResultsData();
					standingsLoaded(new Standings(null));
					
					standingsRequested = false;
				}
				
				if (stageToCheck != null) {
					standingsRequested = false;
					getStandingsForStage(stageToCheck);
				}
			}
		}
		
		// Runs after the standings reset so that TodaysStageChanged listeners see standings that
		// fit the new time.
		updateTodaysStage();
				
		// ReplayActiveChanged fires only when replay is switched on or off, while
		// ReplayTimeChanged fires on every call that gets this far.
		if (previousReplayActive) dispatchEvent(ReplayActiveChanged);
		dispatchEvent(ReplayTimeChanged);
	}
	
	/**
	 * Returns the last stage flagged shouldLoadStandings, since later matches overwrite earlier
	 * ones, or null when there is no replay or no stage is flagged.
	 */
	Stage getStageToUseForStandingsDuringReplay() {
		if (replayTime == 0) return null;
		
		Stage stageToLoad = null;
		
		for (int i = 0; i < stages.size(); i++) {
			Stage s = stages.get(i);
			if (s.shouldLoadStandings) {
				stageToLoad = s;
			}
		}
		return stageToLoad;
	}
	
	/**
	 * Unlike updateRiderResults, this resets positions to 0 rather than 666 and also clears each
	 * rider's dnf stage, reason and reported flag.
	 */
	void clearRidersResultsData() {
		for (int ii = 0; ii < riders.size(); ii++) {
			Rider r = riders.get(ii);
			
			r.position = 0;
			r.totalTime = 0;
			r.timeGap = 0;
			
			r.youngPosition = 0;
			r.youngTimeGap = 0;
		
			r.komPosition = 0;
			r.komPoints = 0;
			
			r.sprintPosition = 0;
			r.sprintPoints = 0;
			
			r.pointsPosition = 0;
			r.pointsPoints = 0;
		
			r.combinationPosition = 0;
			r.combinationPoints = 0;
			
			r.dnfStageIndex = -1;
			r.dnfReason = "";
			r.dnfReported = false;
		}
		
		for (int ii = 0; ii < teams.size(); ii++) {
			Team t = teams.get(ii);
			t.position = 0;
			t.totalTime = 0;
			t.timeGap = 0;
		}
	}
	
	public static final String StandingsRequested = "Tour_StandingsRequested";
	public static final String StandingsRequestedForStage = "Tour_StandingsRequestedForStage";
	public static final String StandingsLoaded = "Tour_StandingsLoaded";
	public static final String StandingsUnloaded = "Tour_StandingsUnloaded";

	public static final String FavoriteRidersChanged = "Tour_FavoriteRidersChanged";
	public static final String FavoriteTeamsChanged = "Tour_FavoriteTeamsChanged";
	public static final String Cancelled = "Tour_Cancelled";
	

	/**
	 * Shares standingsRequested with getStandings, so while a stage request is pending
	 * getStandings dispatches no general request. The stage is passed along with the event.
	 */
	void getStandingsForStage(Stage s) {
		if (!standingsRequested) {
			standingsRequested = true;
			dispatchEventOnMainThread(StandingsRequestedForStage, s);
		}
	}
	
	/**
	 * Attached only to today's stage by setTodaysStage, so new GPS data or time-trial results
	 * there rebuild the virtual standings.
	 */
	IEventListener stageGpsLoadedListener = new IEventListener() {
		public void handleEvent(Event event) {
			updateVirtualStandings();
		}
	};
	IEventListener stageTimeTrialResultsLoadedListener = new IEventListener() {
		public void handleEvent(Event event) {
			updateVirtualStandings();
		}
	};
	
	public static final String Deactivated = "Tour_Deactivated";
	public static final String Activated = "Tour_Activated";
	public static final String Unloading = "Tour_Unloading";
	
	public static final String TodaysStageChanged = "Tour_TodaysStageChanged";
	
	public static final String TweetsRequested = "Tour_TweetsRequested";
	public static final String TweetsUnloaded = "Tour_TweetsUnloaded";
}
