package com.welnetra.mobile.model;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.VersionsManager;
import com.welnetra.mobile.util.xml.XMLLoader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Central app model. It owns the loaders, wires them to the loaded tour, routes tour and stage
 * data requests to its handlers, keeps user settings in UserDefaults, and announces changes as
 * events.
 */
public class Tracker extends EventDispatcher {

	public static boolean sDebug = false;
	public static boolean sDebugLoad = false;
	
	public Config config = null;
	public Tour tour = null;
	public boolean simulateTrialDays = false;
	public boolean includeTourInAnalyticsReports = false;
	
	TourDataHandler tourDataHandler = new TourDataHandler();
	StageDataHandler stageDataHandler = new StageDataHandler();
	
	private boolean metric = true;
	private boolean metricLoaded = false;
	private boolean metricDefaultValue = true;
	
	private String appName;
	private String region;
	private String fantasyNationalityCode;
	
	Timer updateTimer;
	
	VersionsManager versionsManager;
	
	TourLoader tourLoader;
	StandingsLoader standingsLoader;
	ProvisionalResultsLoader provisionalResultsLoader;
	FantasyStandingsLoader fantasyStandingsLoader;
	FantasyStandingsLoader fantasySeasonStandingsLoader;	
	ResultsLoader resultsLoader;
	PlaysLoader playsLoader;
	ReportsLoader reportsLoader;
	PhotosLoader photosLoader;
	VideosLoader videosLoader;
	TourVideosLoader tourVideosLoader;
	BreakInfosLoader breakInfosLoader;
	GpsLoader gpsLoader;
	TimeTrialResultsLoader timeTrialResultsLoader;
	TweetsLoader twitterLoader;
	KeyValueLoader appParamsLoader;
	
	boolean hasBeenDeactivated;
	boolean networkConnected;
	
	boolean shouldPreloadData;
	
	boolean tourHasLoaded;
	boolean everythingHasLoaded;
	boolean paramsHasLoaded;
	boolean tourLoading;
		
	private PurchaseManager subscriptionPurchaseManager;
	private IEventListener todaysStageChangedListener;
	
	boolean appParamsHasLoaded;
		
	/**
	 * Runs on the Timer's own thread, so the event is handed to the main thread rather than
	 * dispatched here.
	 */
	class TickTockTask extends TimerTask {

		@Override
		public void run() {
			dispatchEventOnMainThread(new Event("Tracker_TickTock"));
		}		
	}
	
	private void versionsManagerUpdatingFile() {
		dispatchEvent(new Event("Tracker_VersionsUpdatingFile"));		
	}
	

	/**
	 * Clears the loading flag and reports the failure through an event.
	 */
	private void tourError() {
		if (sDebug) {
			LogUtils.log("Tracker.tourError");
		}
		
		tourLoading = false;
		dispatchEvent("Tracker_TourError");
	}	
	
	/**
	 * Ignores repeat notifications once the tour has loaded.
	 */
	private void tourLoaded() {
		if (tourHasLoaded) {
			return;
		}
		
		tourHasLoaded = true;
		tryToAnnounceTourLoaded();	
	}
		
	/**
	 * Runs its body at most once, and only after the tour, params and app params have all loaded.
	 * The other loaded callbacks call it too, so whichever arrives last does the work.
	 * everythingHasLoaded is set before any work, so a repeated call returns at once.
	 */
	private void tryToAnnounceTourLoaded() {
		
		if (everythingHasLoaded) {
			return;
		}
			
		if (!tourHasLoaded) {
			return;
		}
		
		if (!paramsHasLoaded) {
			return;
		}
		
		if (!appParamsHasLoaded) {
			return;
		}

		everythingHasLoaded = true;
		
		if (sDebugLoad) {
			LogUtils.log("Tracker.tourLoaded");
		}
		
		tour = tourLoader.tour;

		// Set the rider's nationality from their country code
		for (int i = 0; i < tour.riders.size(); i++) {
			Rider rider = tour.riders.get(i);
			rider.nationality = Nationalities.nationalityForCode(rider.nationalityCode);
		}

		// Set the team's nationality from their country code
		for (int i = 0; i < tour.teams.size(); i++) {
			Team team = tour.teams.get(i);
			team.nationality = Nationalities.nationalityForCode(team.nationalityCode);
		}
		
		// Analytics.tour_id is left untouched unless this flag is set.
		if (includeTourInAnalyticsReports)
			Analytics.tour_id = tour.tour_id;
		
		String language = getLanguageToUse();
		playsLoader.setLanguage(language);
		reportsLoader.setLanguage(language);
		
		updateRiderPhotosURLs(tour, config);
		
		resultsLoader.tour = tour;
		standingsLoader.tour = tour;
		provisionalResultsLoader.tour = tour;
		fantasyStandingsLoader.tour = tour;
		fantasySeasonStandingsLoader.tour = tour;
		playsLoader.tour = tour;
		reportsLoader.tour = tour;
		photosLoader.tour = tour;
		videosLoader.tour = tour;
		breakInfosLoader.tour = tour;
		tourVideosLoader.tour = tour;
		timeTrialResultsLoader.tour = tour;
		gpsLoader.tour = tour;
		twitterLoader.tour = tour;
		
		// Listen for tour specific dispatches
		
		tour.addEventListener("Tour_StandingsRequested", tourDataHandler);
		tour.addEventListener("Tour_StandingsRequestedForStage", tourDataHandler);
		tour.addEventListener("Tour_StandingsUnloaded", tourDataHandler);
		
		tour.addEventListener("Tour_ProvisionalResultsRequested", tourDataHandler);
		tour.addEventListener("Tour_FantasyStandingsRequested", tourDataHandler);
		
		// Listen for dispatches from each stage
		for (Stage stage : tour.stages) {
			
			stage.addEventListener("Stage_BreakInfosRequested", stageDataHandler);
			stage.addEventListener("Stage_PlaysRequested", stageDataHandler);
			stage.addEventListener("Stage_PlaysUnloaded", stageDataHandler);
			stage.addEventListener("Stage_ReportsRequested", stageDataHandler);
			stage.addEventListener("Stage_ReportsUnloaded", stageDataHandler);
			stage.addEventListener("Stage_PhotosRequested", stageDataHandler);
			stage.addEventListener("Stage_PhotosUnloaded", stageDataHandler);
			stage.addEventListener("Stage_VideosRequested", stageDataHandler);
			stage.addEventListener("Stage_VideosUnloaded", stageDataHandler);
			stage.addEventListener("Stage_ResultsRequested", stageDataHandler);
			stage.addEventListener("Stage_ResultsUnloaded", stageDataHandler);
			stage.addEventListener("Stage_StandingsRequested", stageDataHandler);
			stage.addEventListener("Stage_StandingsUnloaded", stageDataHandler);
			stage.addEventListener("Stage_TimeTrialResultsRequested", stageDataHandler);
			stage.addEventListener("Stage_TimeTrialResultsUnloaded", stageDataHandler);
			
			stage.course.addEventListener("Course_RouteRequested", stageDataHandler);
		}
		
		tour.addEventListener("Tour_TweetsRequested", tourDataHandler);
		tour.addEventListener("Tour_TweetsUnloaded", tourDataHandler);
		
		tour.addEventListener("Tour_VideosRequested", tourDataHandler);
		
		// Look for the stage to simulate: config stage ID, then config stage index, then the stageID param
		Stage stageToSimulate = null;
		
		// Stage IDs count only when positive. Index 0 is a valid stage index, so the index check
		// uses >= 0. The "stageID" param defaults to 0, which is not a positive ID.
		if (config.stage_id > 0) {
			stageToSimulate = tour.getStageById(config.stage_id);
		}
		
		if (null == stageToSimulate) {
			if (config.stage_index >= 0) {
				stageToSimulate = tour.getStageByIndex(config.stage_index);
			}
		}
		
		if (null == stageToSimulate) {
			long stage_id  = getParamLongForKey("stageID", 0);
			stageToSimulate = tour.getStageById(stage_id);
		}
		
		if (stageToSimulate != null) {
			
			Stage stageForToday = tour.getStageByDate(new Date());
			
			if (stageForToday != null) {
				// Make the current day's stage happen tomorrow
				stageForToday.date = new Date(stageForToday.date.getTime() + (24L * 60L * 60L * 1000L));
				stageForToday.startTime = stageForToday.date.getTime();
			}
			
			// Make the stage to simulate into today's stage
			stageToSimulate.date = new Date();
			stageToSimulate.startTime = stageToSimulate.date.getTime();
			stageToSimulate.isSimulated = true;
			
			// Marks the tour as not over, so the simulated stage is treated as live.
			stageToSimulate.tour.isOver = false;
		}
		
		// Stages get the stored preferences once at load time. Later changes arrive through the
		// setters.
		for (Stage stage : tour.stages) {
			stage.setHideTimeTrialStarters(getHideTimeTrialStarters());
			stage.setSortRiderGroupsByTeam(getSortRiderGroupsByTeam());
		}
		
		initializeLiveUpdateStatus();
		updateLiveUpdatesEnabled();

		// Preloading stays off while today's stage is set and Tracker_TourLoaded listeners run.
		// The configured setting is applied only afterwards, just before preloadData.
		tour.shouldPreloadData = false;
		
		updateTodaysStage();
		
		recordFirstLiveTourID();
		
		updateVersionsDelay();
		
		thingsThatOriginalParamsLoadedDid();
		
		dispatchEvent(new TourEvent(tour, "Tracker_TourLoaded"));
		
		tour.shouldPreloadData = shouldPreloadData;
		tour.preloadData();

		gpsLoader.start();
		
		Analytics.reportPageView("Launch");

		startUpdateTimer();
		
		tourLoading = false;
		
		// Registered only after the first updateTodaysStage call and the TourLoaded dispatch.
		tour.addEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
		
		checkGeoChecker();
		
		thingsThatOriginalParamsLoadedDid();
		
		resetServerIssues();
	}
	
	private static void updateRiderPhotosURLs(Tour tour, Config config) {
		
		// This rewrites the shared config URL itself. Running it again is harmless because
		// "riders_men" no longer occurs after the first rewrite.
		if (tour.gender.equalsIgnoreCase("women")) {
			config.riderPhotoURL = config.riderPhotoURL.replaceAll("riders_men", "riders_women");
		}
		
		for (Rider rider : tour.riders) {

			// Fills the rider placeholders in the template, then splits it on the literal "||"
			// into several URLs. For example, "a/$RIDER_BIB$.jpg||b/$RIDER_BIB$.png" with bib "12"
			// gives ["a/12.jpg", "b/12.png"]. A null uci, bib or uciDataRide throws here.
			rider.photosURLs = Config.getInstance().riderPhotoURL.replace("$RIDER_UCI$", rider.uci).replace("$RIDER_BIB$", rider.bib).replace("$RIDER_UCI_DATARIDE$", rider.uciDataRide).split("\\|\\|");			
			
		}
		
		
	}
		
	/**
	 * Does nothing if a timer already exists. The first tick comes 60 s after start, then one
	 * every 60 s.
	 */
	private void startUpdateTimer() {
		if (null == updateTimer) {
			updateTimer = new Timer();
			updateTimer.schedule(new TickTockTask(), 60 * 1000L, 60 * 1000L);
		}
	}
	
	/**
	 * A cancelled Timer cannot be rescheduled. Clearing the field lets startUpdateTimer create a
	 * fresh one.
	 */
	private void stopUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}
	
	/**
	 * Reacts only to a change of state. Each reconnection forces an immediate versions check.
	 */
	public void setNetworkConnected(boolean connected) {
		
		if (connected == networkConnected) {
			return;
		}
		
		networkConnected = connected;
		
		if (networkConnected) {
			versionsManager.updateNow();
		}
		
	}
	
	public void memoryLow() {
		if (tour != null) {
			tour.unloadData();
		}
	}
	
	public void deactivated() {
		hasBeenDeactivated = true;
		updateVersionsDelay();
		// The app params poll slows to 60 * 60 while inactive. activated restores
		// config.appParamsDelay.
		appParamsLoader.setUpdateDelay(60 * 60);
		if (tour != null) {
			tour.deactivated();
		}
		stopUpdateTimer();
		dispatchEvent(new Event("Tracker_Deactivated"));
		
	}
	
	
	/**
	 * Acts only after a deactivated call, so the first activation is a no-op.
	 */
	public void activated() {
		
		if (hasBeenDeactivated) {
			resetServerIssues();
			hasBeenDeactivated = false;
			appParamsLoader.setUpdateDelay(config.appParamsDelay);
			if (tour != null) {
				tour.activated();
			}
			startUpdateTimer();
			// Sends a tick at once, because the restarted timer's first tick is a minute away.
			dispatchEventOnMainThread(new Event("Tracker_TickTock"));
			dispatchEvent(new Event("Tracker_Activated"));
			Analytics.reportPageView("Launch");
			updateVersionsDelay();
			versionsManager.updateNow();
			appParamsLoader.updateNow();
			
			if (simulateTrialDays) {
				updateTrialStatus();
			}
			
			if (subscriptionPurchaseManager != null) {
				subscriptionPurchaseManager.activated();
			}
			
		}
		
	}
	
	public void replaceFirstLiveTourID() {
		UserDefaults.getInstance().setLong(getLiveTourKey(), 0L);
		recordFirstLiveTourID();
	}
	
	// Remember, per subscription year, the first tour seen with a stage today
	void recordFirstLiveTourID() {

		if (tour != null) {
			if (tour.todaysStage != null) {
				if (getFirstLiveTourID() == 0) {
					UserDefaults.getInstance().setLong(getLiveTourKey(), tour.tour_id);
				}
			}
		}
	}

	long getFirstLiveTourID() {
		return UserDefaults.getInstance().getLong(getLiveTourKey(), 0);
	}
	
	/**
	 * Each subscription year gets its own key. For example, a year value of 7 gives
	 * "first_live_tour_7".
	 */
	String getLiveTourKey() {
		int subscriptionYear = getSubscriptionYear();
		return "first_live_tour_" + subscriptionYear;
	}
			
	public String getRegionFromDefaults() {
		return UserDefaults.getInstance().getString("region", null);
	}
	
	public void setRegionToDefaults(String region) {
		
		// A null or empty region removes the stored key instead of saving it.
		if (region != null && region.length() > 0) {
			UserDefaults.getInstance().setDefault("region", region);
		} else {
			UserDefaults.getInstance().deleteKey("region");
		}
		
		
	}
		
	public String getRegion() {
		return region;
	}
	
	public void setRegion(String region) {
		this.region = region;
		config.setRegion(region);
		((BaseLoader)playsLoader).region = this.region;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
		
	public void setFantasySeasonStandingsURL(String fantasySeasonStandingsURL) {
		fantasySeasonStandingsLoader.template = fantasySeasonStandingsURL;
	}
	
	public String getFantasyNationalityCode() {
		return fantasyNationalityCode;
	}
	
	public void setFantasyNationalityCode(String fantasyNationalityCode) {
		this.fantasyNationalityCode = fantasyNationalityCode;
		
		fantasyStandingsLoader.nationalityCode = this.fantasyNationalityCode;
		fantasySeasonStandingsLoader.nationalityCode = this.fantasyNationalityCode;
		
	}	
		
	/**
	 * Reads the stored setting once and keeps StringUtils.metric in step with it.
	 */
	public boolean getMetric() {
		
		if (!metricLoaded) {
						
			metric = UserDefaults.getInstance().getBoolean("metric", metricDefaultValue);
			StringUtils.metric = metric;
			metricLoaded = true;
		}
		
		return metric;
	}
	
	public void setMetric(boolean metricSetting) {
		
		if (metricSetting == metric) {
			return;
		}
		
		metric = metricSetting;
		StringUtils.metric = metric;
		
		UserDefaults.getInstance().setBoolean("metric", metric);
		
		dispatchEvent(new Event("Tracker_MetricChanged"));
		
	}
	
	/**
	 * This has an effect only before the first getMetric call. After that the loaded value is
	 * cached and the default is ignored.
	 */
	public void setMetricDefaultValue(boolean metricDefaultValue) {
		this.metricDefaultValue = metricDefaultValue;
		getMetric();
	}
	
	
	/**
	 * Any failure while reading or applying these params is swallowed, so earlier values stay in
	 * effect.
	 */
	private void updateVersionsManagerDelayFromParams() {
		try {
			long delay = getParamLongForKey("versions_manager_delay", 0L);
			
			// Stored before updateVersionsDelay runs.
			UserDefaults.getInstance().setLong("versions_manager_delay", delay);
			
			updateVersionsDelay();	
			
			long xmlLoaderVersionsManagerUpdatedDelay = getParamLongForKey("xmlLoaderVersionsManagerUpdatedDelay", 0L);
			
			// A missing or zero param leaves the current XMLLoader delay unchanged.
			if (xmlLoaderVersionsManagerUpdatedDelay > 0) {
				XMLLoader.sVersionManagerUpdatedDelay = xmlLoaderVersionsManagerUpdatedDelay;
			}
			
			
		} catch (Exception e) {
			
		}
		
	}
	
	public boolean getIncludeFantasyTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_fantasy", true);
	}
	
	/**
	 * Stores and announces only on a real change, so UpdateMainTabs is not sent for repeated
	 * identical calls. This applies to each tab setter below.
	 */
	public void setIncludeFantasyTab(boolean includeFantasyTab) {
		
		if (getIncludeFantasyTab() == includeFantasyTab) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_fantasy", includeFantasyTab);
		
		dispatchEvent("UpdateMainTabs");
		
	}
	
	public boolean getIncludeNewsTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_news", true);
	}
	
	public void setIncludeNewsTab(boolean includeNewsTab) {
		
		if (getIncludeNewsTab() == includeNewsTab) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_news", includeNewsTab);
		
		dispatchEvent("UpdateMainTabs");
		
	}	
	
	public boolean getIncludeTourMapTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_tour_map", false);
	}

	public void setIncludeTourMapTab(boolean includeTourMapTab) {
		
		if (getIncludeTourMapTab() == includeTourMapTab) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_tour_map", includeTourMapTab);
		
		dispatchEvent("UpdateMainTabs");
	
	}
	
	public boolean getIncludeSocialTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_social", false);
	}

	public void setIncludeSocialTab(boolean includeSocialTab) {
		
		if (getIncludeSocialTab() == includeSocialTab) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_social", includeSocialTab);
		
		dispatchEvent("UpdateMainTabs");
				
	}
	
	public boolean getIncludeUciTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_uci", false);
	}

	public void setIncludeUciTab(boolean includeUciTab) {
		
		if (getIncludeUciTab() == includeUciTab) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_uci", includeUciTab);
		
		dispatchEvent("UpdateMainTabs");
	}
	
	public boolean getAnimateRiderGroups() {
		return UserDefaults.getInstance().getBoolean("simulateGpsOnClient", true);
	}
	
	public void setAnimateRiderGroups(boolean animateRiderGroups) {
		UserDefaults.getInstance().setBoolean("simulateGpsOnClient", animateRiderGroups);
		
		// The user preference and the "simulateGpsOnClient" param share one key name. Stages
		// animate only when both are true, and the param defaults to true.
		boolean stageAnimateRiderGroups = animateRiderGroups && getParamBooleanForKey("simulateGpsOnClient", true);
		Stage.animateRiderGroups = stageAnimateRiderGroups;
		
	}
	
	public boolean getHideTimeTrialStarters() {
		return UserDefaults.getInstance().getBoolean("hide_starters", true);
	}
	
	/**
	 * Unlike the tab setters, this stores and dispatches even when the value is unchanged, then
	 * pushes it to every loaded stage.
	 */
	public void setHideTimeTrialStarters(boolean hide) {
		
		UserDefaults.getInstance().setBoolean("hide_starters", hide);
		
		dispatchEvent("HideStartersChanged");
		
		if (tour != null) {
			for (Stage stage : tour.stages) {
				stage.setHideTimeTrialStarters(hide);
			}
		}
		
	}
	
	public boolean getShowEstimatedArrivals() {
		return UserDefaults.getInstance().getBoolean("show_estimated_arrivals", true);
	}
	
	public void setShowEstimatedArrivals(boolean show) {
		
		UserDefaults.getInstance().setBoolean("show_estimated_arrivals", show);
		
		dispatchEvent("Tracker_ShowEstimatedArrivalsChanged");
	}
	
	public boolean getShowVirtualStandings() {
		return UserDefaults.getInstance().getBoolean("show_virtual_standings", true);
	}

	public void setShowVirtualStandings(boolean show) {
		
		UserDefaults.getInstance().setBoolean("show_virtual_standings", show);
		
		dispatchEvent("Tracker_ShowVirtualStandingsChanged");
	}
	
	public int getReplayMessageType() {
		return UserDefaults.getInstance().getInt("replay_message_type", 0);
	}

	public void setReplayMessageType(int type) {
		UserDefaults.getInstance().setInt("replay_message_type", type);
		
		dispatchEvent("Tracker_ReplayMessageTypeChanged");

	}
	
	public boolean getShowWeatherConditions() {
		return UserDefaults.getInstance().getBoolean("show_weather_conditions", true);
	}
	
	public void setShowWeatherConditions(boolean show) {
		
		UserDefaults.getInstance().setBoolean("show_weather_conditions", show);
		
		dispatchEvent("Tracker_ShowWeatherConditionsChanged");
	}
	
	public boolean getShowSameTimeIndicator() {
		return UserDefaults.getInstance().getBoolean("show_same_time_indicator", true);
	}

	public void setShowSameTimeIndicator(boolean show) {
		
		UserDefaults.getInstance().setBoolean("show_same_time_indicator", show);
		
		dispatchEvent("Tracker_ShowSameTimeIndicatorChanged");
	}	
	
	public boolean getHighlightFavoriteRiders() {
		return UserDefaults.getInstance().getBoolean("highlight_favorite_riders", true);
	}
	
	public void setHighlightFavoriteRiders(boolean highlight) {

		UserDefaults.getInstance().setBoolean("highlight_favorite_riders", highlight);
		
		dispatchEvent("HighlightFavoriteRidersChanged");
	}
	
	public boolean getSortRiderGroupsByTeam() {
		return UserDefaults.getInstance().getBoolean("sort_rider_groups_by_team", true);
	}
	
	/**
	 * Stages are updated before the change event, so listeners see the new ordering.
	 */
	public void setSortRiderGroupsByTeam(boolean sort) {
		
		UserDefaults.getInstance().setBoolean("sort_rider_groups_by_team", sort);
		
		if (tour != null) {
			for (Stage stage : tour.stages) {
				stage.setSortRiderGroupsByTeam(sort);
			}
		}

		dispatchEvent("Tracker_SortRiderGroupsByTeamChanged");

	}	
	
	public boolean getUseAsoGradientColors() {
		return UserDefaults.getInstance().getBoolean("use_aso_gradient_colors", false);
	}
	
	public void setUseAsoGradientColors(boolean useASOColors) {
		UserDefaults.getInstance().setBoolean("use_aso_gradient_colors", useASOColors);
		dispatchEvent("Tracker_ProfileSettingsChanged");
		dispatchEvent("Tracker_MapSettingsChanged");
	}
	
	
	public boolean getDrawSegments() {
		return UserDefaults.getInstance().getBoolean("ProfileFragment.drawSegments", true);
	}
	
	public void setDrawSegments(boolean drawSegments) {
		UserDefaults.getInstance().setBoolean("ProfileFragment.drawSegments", drawSegments);
		dispatchEvent("Tracker_ProfileSettingsChanged");
	}
	
	public boolean getDrawGradients() {
		return UserDefaults.getInstance().getBoolean("ProfileFragment.drawGradients", true);
	}
	
	public void setDrawGradients(boolean drawGradients) {
		UserDefaults.getInstance().setBoolean("ProfileFragment.drawGradients", drawGradients);
		dispatchEvent("Tracker_ProfileSettingsChanged");
	}
	
	public boolean getShowMaximumGradients() {
		return UserDefaults.getInstance().getBoolean("ProfileFragment.showMaximumGradients", false);
	}
	
}
