package com.welnetra.mobile.model;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.VersionsManager;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

/**
 * Coordinates one tour's loading. The order is config, then geo, versions, params and the tour,
 * and each data loader is configured from the config.
 */
public class Tracker extends EventDispatcher {
  public static boolean sDebug = false;
  public static boolean sDebugLoad = false;

  /**
   * These are relative to the versions manager's local root and are removed by reloadRaceData.
   */
  public static String[] filesToDelete = {
    "versions.xml"
  };
  public static String[] dirsToDelete = {
    "gps",
    "live",
    "params",
    "photos",
    "plays",
    "reports",
    "results",
    "videos"
  };

  public Config config = null;
  public Tour tour = null;
  
  private boolean analyticsSetUp;

  VersionsManager versionsManager;
  TourLoader tourLoader;
  StandingsLoader standingsLoader;
  ProvisionalResultsLoader provisionalResultsLoader;
  FantasyStandingsLoader fantasyStandingsLoader;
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
  
  KeyValueDictionary params;
  KeyValueLoader paramsLoader;
  
  boolean appParamsStarted;
  KeyValueDictionary appParams;
  KeyValueLoader appParamsLoader;

  GeoChecker geoChecker;
  public String countryCode;
  public String stateCode;

  public boolean geoOkay = false;
  public boolean geoOkayReady = false;
  public boolean configLoaded = false;
  boolean useVersionManager;
  boolean tourHasLoaded;
  boolean geoHadError;
  boolean geoHasLoaded;
  boolean reloadHasBeenRequested;
  boolean everythingHasLoaded;
  boolean paramsHasLoaded;
  boolean tourLoading;
  boolean appParamsHasLoaded;
  boolean versionsHasLoaded;
  public boolean forceGeoOkay = false;
  public String geoOverride = null;
  public boolean hackToPreventResettingMoreTabDuringReload = false;
  private boolean geoLoadedAnnounced = false;

  public int videoPurchaseStatus = 0;
  private boolean haveInitializedVideoPurchase;

  // SUBSCRIPTION
  private int subscriptionPurchaseStatus = 0;
  public boolean haveInitializedSubscriptionPurchase;
  
  TourDataHandler tourDataHandler = new TourDataHandler();
  StageDataHandler stageDataHandler = new StageDataHandler();
  private IEventListener todaysStageChangedListener;
  Timer updateTimer;
  private boolean useLocalHostForData = false;
  private String[] appLanguages = new String[0];
  private String language = "en";
  private String region;

  public void setUseLocalHostForData(boolean useLocal) {
    useLocalHostForData = useLocal;
    // config must already be set when this is called.
    config.setUseLocalHostForData(useLocal);
  }

  public boolean getParamsHasLoaded() {
    return paramsHasLoaded;
  }

  public boolean getShowStartTimes() {
    // See if we have already transitioned
    if (tour == null || tour.hasStarted)
      return true;
    
    // See if times have been stored on the server
    boolean fallback = tour.stageTimesSeemOkay();
    // The server param wins. When it is absent, the tour's own check of its stage times decides.
    return getParamBooleanForKey("show_start_times", fallback);
  }

  public String[] getAppLanguages() {
    return appLanguages;
  }

  public void setAppLanguages(String[] langs) {
    appLanguages = langs;
  }

  public void setLanguage(String lang) {
    this.language = lang;
  }

  public String getLanguage() {
    return language;
  }
  
  public void requestTourLoad(long tourID ) {
    // Only announces the request with the ID boxed as a Long. Listeners perform the actual load.
    dispatchEventOnMainThread("Tracker_LoadTourRequested", new Long(tourID));
  }
  
  private void reloadKeepMoreTabActive() {
    if (this.tour != null) {
      // The flag is set only when a reload will actually happen.
      hackToPreventResettingMoreTabDuringReload = true;
      this.load();
    }
  }

  public void reload() {
    if (this.tour != null) {
      this.load();
    }
  }

  public void load() {
    if (sDebugLoad)
      LogUtils.log("Tracker.load");
    // Nothing is loaded if a load is already in progress.
    if (!loadCommonCode())
      return;
    if (sDebugLoad)
      LogUtils.log("Tracker.loadConfig");
    this.config.loadString(getConfigURL());
  }
  
  public void loadWithJustTourID (long tourID) {
    loadWithTourID(tourID, null);
  }
  
  public void loadWithConfigAndTourID(long tourID) {
    // Unlike loadWithJustTourID, this passes the config URL, which is null there.
    loadWithTourID(tourID, getConfigURL());
  }
  
  protected void loadWithTourID(long tourID, String configURL) {
    if (sDebugLoad)
      LogUtils.log("Tracker.loadWithTourID");
    if (!loadCommonCode())
      return;
    if (sDebugLoad)
      LogUtils.log("Tracker.loadConfig");
    this.config.loadWithTourID(tourID, configURL);
  }
  
  public void loadWithTourIDNoVersions(long tourID) {
    if (sDebugLoad)
      LogUtils.log("Tracker.loadWithTourID");
    if (!loadCommonCode())
      return;
    this.config.loadWithTourID(tourID);
    // Overrides whatever loadWithTourID put in useVersions. This must happen before configLoaded
    // runs, which reads useVersions synchronously here.
    this.config.useVersions = false;
    configLoaded();
  }
  
  private boolean loadCommonCode() {
    // Returns false so a second load request is dropped while one is already running.
    if (tourLoading)
      return false;
    // Must run before tourLoading is set to true, because unloadTour returns early while a load is
    // in progress and would skip all teardown.
    unloadTour();
    addListeners();
    tourLoading = true;
    UserDefaults.getInstance().setLong("lastReloadTimestamp", System.currentTimeMillis());
    reloadHasBeenRequested = false;
    return true;
  }

  public void unloadTour() {
    if (tourLoading)
      return;

    // The replay time is reset before Tracker_TourUnloading so listeners see time zero.
    setReplayTime(0, "user", true, false);
    dispatchEvent("Tracker_TourUnloading");

    removeListeners();

    geoChecker.reset();

    config.reset();

    paramsLoader.reset();
    params.reset();

    versionsManager.reset();
    tourLoader.reset();
    resultsLoader.reset();
    standingsLoader.reset();
    provisionalResultsLoader.reset();
    fantasyStandingsLoader.reset();
    playsLoader.reset();
    reportsLoader.reset();
    photosLoader.reset();
    videosLoader.reset();
    breakInfosLoader.reset();
    tourVideosLoader.reset();
    timeTrialResultsLoader.reset();
    gpsLoader.reset();
    twitterLoader.reset();

    if (this.updateTimer != null) {
      this.updateTimer.cancel();
      this.updateTimer = null;
    }

    // wait up to 3 seconds for pending loads to finish
    long waitInterval = 5;
    long waitTime = 3000;
    while (XMLLoader.loadingCount > 0 && waitTime > 0) {
      waitTime -= waitInterval;
      try {
        Thread.sleep(waitInterval);
      } catch (Exception e) {
      }
    }

    // Cleared a second time because the first reset happened before pending loads were given time
    // to finish.
    params.reset();
    paramsHasLoaded = false;
    tourHasLoaded = false;
    everythingHasLoaded = false;

    tourLoading = false;

    // Until geo is checked again, video access defaults to allowed.
    geoOkay = true;
    
    versionsHasLoaded = false;
    
    this.haveInitializedVideoPurchase = false;
    this.videoPurchaseStatus = 0;

    this.haveInitializedSubscriptionPurchase = false;
    this.subscriptionPurchaseStatus = 0;

    // Live updates are re-enabled so the next tour starts with them on.
    setLiveUpdatesEnabled(true);
    
    if (this.tour != null) {
      this.tour.removeEventListener("Tour_StandingsRequested", tourDataHandler);
      this.tour.removeEventListener("Tour_StandingsRequestedForStage", tourDataHandler);
      this.tour.removeEventListener("Tour_StandingsUnloaded", tourDataHandler);
      this.tour.removeEventListener("Tour_ProvisionalResultsRequested", tourDataHandler);
      this.tour.removeEventListener("Tour_FantasyStandingsRequested", tourDataHandler);
      for (Stage stage: this.tour.stages) {
        stage.removeEventListener("Stage_BreakInfosRequested", stageDataHandler);
        stage.removeEventListener("Stage_PlaysRequested", stageDataHandler);
        stage.removeEventListener("Stage_PlaysUnloaded", stageDataHandler);
        stage.removeEventListener("Stage_ReportsRequested", stageDataHandler);
        stage.removeEventListener("Stage_ReportsUnloaded", stageDataHandler);
        stage.removeEventListener("Stage_PhotosRequested", stageDataHandler);
        stage.removeEventListener("Stage_PhotosUnloaded", stageDataHandler);
        stage.removeEventListener("Stage_VideosRequested", stageDataHandler);
        stage.removeEventListener("Stage_VideosUnloaded", stageDataHandler);
        stage.removeEventListener("Stage_ResultsRequested", stageDataHandler);
        stage.removeEventListener("Stage_ResultsUnloaded", stageDataHandler);
        stage.removeEventListener("Stage_StandingsRequested", stageDataHandler);
        stage.removeEventListener("Stage_StandingsUnloaded", stageDataHandler);
        stage.removeEventListener("Stage_TimeTrialResultsRequested", stageDataHandler);
        stage.removeEventListener("Stage_TimeTrialResultsUnloaded", stageDataHandler);
        stage.course.removeEventListener("Course_RouteRequested", stageDataHandler);
      }
      this.tour.removeEventListener("Tour_TweetsRequested", tourDataHandler);
      this.tour.removeEventListener("Tour_TweetsUnloaded", tourDataHandler);
      this.tour.removeEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
      this.tour.removeEventListener("Tour_VideosRequested", tourDataHandler);
    }
    
    Tour oldTour = this.tour;
    // The tour is cleared before Tracker_TourUnloaded fires, so listeners see a tracker with no
    // tour. The old tour reaches them only through the event.
    this.tour = null;
    
    if (oldTour != null) {
      dispatchEvent(new TourEvent(oldTour, "Tracker_TourUnloaded"));
      
      oldTour.unloading();
      System.out.println("Tracker.TourUnloaded");
    }
  }
  
  private void configError() {
    if (Tracker.sDebug)
      LogUtils.log("config error");
    // Clears the loading flag so another load can be started after a config failure.
    this.tourLoading = false;
    this.dispatchEvent("Tracker_ConfigError");
  }

  private void configLoaded() {
    if (sDebugLoad)
      LogUtils.log("Tracker.configLoaded");

    this.configLoaded = true;

    if (sDebugLoad)
      LogUtils.log("Tracker.loadGeo");
    if (Tracker.sDebug)
      LogUtils.log("loading geo");
    this.geoChecker.loadCountryCode();

    // Called before the config values below are copied to the loaders.
    updateVersionsDelay();
    
    ImageCache.sLocalDirectory = this.config.localImagesRoot + "images";
    ImageCache.sRemoteDirectory = this.config.remoteImagesURL;

    useVersionManager = config.useVersions;

    if (useVersionManager) {
      tourLoader.setVersionsManager(versionsManager);
      gpsLoader.setVersionsManager(versionsManager);
      playsLoader.setVersionsManager(versionsManager);
      reportsLoader.setVersionsManager(versionsManager);
      resultsLoader.setVersionsManager(versionsManager);
      standingsLoader.setVersionsManager(versionsManager);
      provisionalResultsLoader.setVersionsManager(versionsManager);
      fantasyStandingsLoader.setVersionsManager(versionsManager);
      timeTrialResultsLoader.setVersionsManager(versionsManager);
      paramsLoader.setVersionsManager(versionsManager);
      twitterLoader.setVersionsManager(versionsManager);
      photosLoader.setVersionsManager(versionsManager);
      videosLoader.setVersionsManager(versionsManager);
      breakInfosLoader.setVersionsManager(versionsManager);
      tourVideosLoader.setVersionsManager(versionsManager);
    }

    tourLoader.tourTemplate = this.config.tourTemplate;
    tourLoader.stageTemplate = this.config.stageTemplate;
    tourLoader.teamsTemplate = this.config.teamsTemplate;
    playsLoader.template = this.config.playsTemplate;
    playsLoader.delay = this.config.playsDelay;
    reportsLoader.template = this.config.reportsTemplate;
    reportsLoader.delay = this.config.reportsDelay;
    timeTrialResultsLoader.template = this.config.timeTrialResultsTemplate;
    timeTrialResultsLoader.delay = this.config.timeTrialResultsDelay;
    resultsLoader.template = this.config.resultsTemplate;
    resultsLoader.delay = this.config.resultsDelay;
    standingsLoader.stageTemplate = this.config.resultsTemplate;
    standingsLoader.template = this.config.standingsTemplate;
    standingsLoader.delay = this.config.standingsDelay;
    provisionalResultsLoader.template = this.config.provisionalResultsTemplate;
    provisionalResultsLoader.delay = this.config.standingsDelay;
    fantasyStandingsLoader.template = this.config.fantasyStandingsTemplate;
    gpsLoader.template = this.config.gpsTemplate;
    gpsLoader.delay = this.config.gpsDelay;
    photosLoader.delay = this.config.photoDelay;
    photosLoader.template = this.config.photosTemplate;
    videosLoader.delay = this.config.videoDelay;
    videosLoader.template = this.config.videosTemplate;
    breakInfosLoader.delay = this.config.breakInfosDelay;
    breakInfosLoader.template = this.config.breakInfosTemplate;
    tourVideosLoader.template = this.config.tourVideosTemplate;
    twitterLoader.template = this.config.twitterURL;
    twitterLoader.delay = this.config.twitterDelay;
    // A user-selected language takes precedence over the tracker language and also turns on
    // translated languages.
    this.tourLoader.setLanguage(getUserSelectedLanguage() != null ? getUserSelectedLanguage() : this.language);
    this.tourLoader.useTranslatedLanguages = getUseTranslatedLanguages() || getUserSelectedLanguage() != null;

    // Analytics are set up once per Tracker. Unloading does not clear this flag, so reloads never
    // set them up again.
    if (!analyticsSetUp) {
      Analytics.initNielsen(config.nielsenServer, config.nielsenAccount, config.nielsenBaseURL);
      Analytics.initAdobeMobile();
      Analytics.initGoogleProfile(config.analyticsProfile);
      Analytics.initSBS(config.sbsStreamID);
      Analytics.initFirebase(config.useFirebaseAnalytics);
      analyticsSetUp = true;
    }
    
    // App Params
    if (this.config.appParamsURL.length() > 0 && !appParamsStarted) {
      if (sDebugLoad)
        LogUtils.log("Tracker.loadAppParams");
      appParamsStarted = true;
      appParamsHasLoaded = false;
      appParamsLoader.loadString(config.appParamsURL, appParams, XMLLoader.RetryForever, config.appParamsDelay,
          config.appParamsDelay, null, 0, config.appParamsDelay, 15);
    }

    // load versions...
    useVersionManager = true;
    // The versions load is started here on every config load. Params and the tour follow from
    // versionsManagerLoaded.
    loadVersions();

    this.dispatchEvent("Tracker_ConfigLoaded");

    // note, we don't wait for geo and params to load.
    if (!useVersionManager)
      this.versionsManagerLoaded();
  }

  private void geoError() {
    if (geoHadError)
      return;

    geoHadError = true;
    if (Tracker.sDebug)
      LogUtils.log("Tracker.geoError");
    // A geo failure still completes the geo step exactly once. geoLoaded then copies whatever
    // country code the checker holds.
    geoLoaded();
  }

  private void geoLoaded() {
    if (geoHasLoaded)
      return;

    geoHasLoaded = true;
    if (sDebugLoad)
      LogUtils.log("Tracker.geoLoaded");
    
    if (this.geoOverride != null)
      this.geoChecker.countryCode = this.geoOverride;

    this.config.countryCode = this.geoChecker.countryCode;
    countryCode = this.config.countryCode;
    stateCode = this.geoChecker.regionCode;

    // The region and purchase steps also run when geo has failed.
    checkGeoChecker();
    checkForSponsorRegion();
    initPurchases();
  }

  private void checkGeoChecker() {
    if (!geoHasLoaded && !geoHadError)
      return;
    // The allow and block lists come from params, so no decision is made until both geo and params
    // have arrived. A null country code also defers the decision.
    if (!paramsHasLoaded)
      return;
    if (geoChecker.countryCode == null)
      return;

    this.geoChecker.allowedCountries = getParamStringForKey("video_allowed_countries", config.allowedCountries);
    this.geoChecker.blockedCountries = getParamStringForKey("video_blocked_countries", config.blockedCountries);
    
    this.geoChecker.checkGeoOkay();

    // forceGeoOkay allows video regardless of the checker's result.
    boolean newGeoOkay = forceGeoOkay ? true : this.geoChecker.geoOkay;

    // Tracker_GeoLoaded fires the first time and afterwards only when the result changes.
    // geoOkayReady stays true once set.
    if (newGeoOkay != geoOkay || !geoLoadedAnnounced) {
      geoOkay = newGeoOkay;
      geoOkayReady = true;
      dispatchEvent(new Event("Tracker_GeoLoaded"));
      geoLoadedAnnounced = true;
      applyGeoOkay();
    }
  }
  
  private void applyGeoOkay () {
    Stage.includeVideoReplay = geoOkay;
  }
  
  private void checkForSponsorRegion() {
    // A region saved from an earlier run is applied right away, before params, app params and geo
    // are all available.
    if (region == null) {
      String saveRegion = getRegionFromDefaults();
      if (saveRegion != null && saveRegion.length() > 0) {
        setRegion(saveRegion);
        dispatchEvent(new Event("Tracker_RegionReady"));
      }
    }

    if (!paramsHasLoaded)
      return;
    if (!appParamsHasLoaded)
      return;
    if (!geoHasLoaded)
      return;

    KeyValueDictionary sponsor = getSponsorForRegion();
    String regionKey = sponsor != null ? sponsor.valueForKey("key") : null;
    // Stores the current sponsor key, which may be null, for the next run. The live region changes
    // only if none was set yet.
    setRegionToDefaults(regionKey);

    if (region == null) {
      setRegion(regionKey);
      dispatchEvent(new Event("Tracker_RegionReady"));
    }
  }
  
  private void initPurchases() {
    initVideoPurchasing();
    initSubscriptionPurchasing();
    initTipPurchasing();
  }

  public void reloadRaceData() {
    // The path depends on versionsManager.localRoot, which loadVersions sets from config.localRoot
    // plus "xml/". Failed deletes are ignored.
    String root = NetUtils.PLATFORM_DOCUMENTS.concat(versionsManager.localRoot);
    for (String f: filesToDelete) {
      new File(root.concat(f)).delete();
    }
    for (String d: dirsToDelete) {
      try {
        FileUtils.deleteDirectory(root.concat(d));
      } catch (IOException ioe) {
      }
    }
    versionsManager.reset();
    // Reloads only when a tour is present; otherwise this only clears files and resets versions.
    reload();
  }

  private void loadVersions() {
    if (Tracker.sDebugLoad)
      LogUtils.log("Tracker.loadVersions");

    // The path always ends in "xml/" and is the root used by reloadRaceData.
    versionsManager.localRoot = config.localRoot + "xml/";
    versionsManager.remoteRoot = config.dataRoot;
    versionsManager.setDelay(config.versionsDelay);
    versionsManager.fileName = config.getRelativePathForPath(config.versionsTemplate);
    versionsManager.load();
  }

  private void versionsManagerError() {
    if (Tracker.sDebug)
      LogUtils.log("Tracker.versionsError");
    // A versions failure is handled like a success, so params and the tour still load, just
    // without version data.
    versionsManagerLoaded();
  }

  private void versionsManagerLoaded() {
    if (sDebugLoad)
      LogUtils.log("Tracker.versionsLoaded");
    versionsHasLoaded = true;
    dispatchEvent("Tracker_VersionsLoaded");

    if (Tracker.sDebugLoad)
      LogUtils.log("Tracker.loadParams");
    paramsLoader.loadString(config.paramsURL, params, XMLLoader.RetryForever, config.paramsDelay, config.paramsDelay,
        null, 0, config.paramsDelay, 15);

    if (Tracker.sDebugLoad)
      LogUtils.log("Tracker.loadTour");
    tourLoader.loadWithTourID(config.tour_id);
  }

  private void versionsManagerUpdated() {
    // Version updates that arrive during a load are ignored.
    if (this.tourLoading)
      return;
    resetServerIssues();
    lookForServerIssues();

    // look for versions that force an app reload
    checkForReloadRequests();
  }

  private void checkForReloadRequests() {
    // The memory versions match the server, so no reload is needed.
    if (tourLoader.memoryVersionsCurrent()) {
      // everything matches what we have in memory, all is well
      return;
    }
    // Only one Tracker_ReloadRequired is sent per load, because loadCommonCode clears
    // reloadHasBeenRequested.
    if (reloadHasBeenRequested) {
      // we've already made the request, stop checking
      return;
    }

    // versions on server have been updated to require a full reload
    reloadHasBeenRequested = true;
    dispatchEvent(new Event("Tracker_ReloadRequired")); 
  }

}
