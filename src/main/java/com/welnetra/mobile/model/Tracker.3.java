package com.welnetra.mobile.model;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.ArrayList;

/**
 * Single shared hub for the app's tour data. It owns every loader and purchase manager, and it
 * re-dispatches their outcomes as its own events, so views only need to listen to this object. Get
 * it through getInstance.
 */
public class Tracker extends EventDispatcher {
    private static Tracker instance = null;

    public Config config;
    public Tour tour;

    public boolean geoOkay;

    public ArrayList<Tour> toursOldToNew = new ArrayList<Tour>();

    /**
     * Purchase states are plain ints. The subscription code shown here only ever moves between 1
     * and 3, both set alongside a purchaseOkay check or a login result.
     */
    public int videoPurchaseStatus;
    private int subscriptionPurchaseStatus;

    LoadingHandler loadingHandler = new LoadingHandler();
    StandingsLoaderHandler standingsLoaderHandler = new StandingsLoaderHandler();
    ProvisionalResultsLoaderHandler provisionalResultsLoaderHandler = new ProvisionalResultsLoaderHandler();
    FantasyStandingsLoaderHandler fantasyStandingsLoaderHandler = new FantasyStandingsLoaderHandler();
    FantasySeasonStandingsLoaderHandler fantasySeasonStandingsLoaderHandler = new FantasySeasonStandingsLoaderHandler();
    StageLoaderHandler stageLoaderHandler = new StageLoaderHandler();
    ParamsListener paramsListener = new ParamsListener();
    AppParamsListener appParamsListener = new AppParamsListener();
    RouteLoaderHandler routeLoaderHandler = new RouteLoaderHandler();
    GeoListener geoListener = new GeoListener();
    TickTockHandler tickTockHandler = new TickTockHandler();
    VideoPurchaseListener videoPurchaseListener = new VideoPurchaseListener();
    TourVideosLoaderHandler tourVideosLoaderHandler = new TourVideosLoaderHandler();
    TipPurchaseListener tipPurchaseListener = new TipPurchaseListener();
    private boolean metric = true;

    private final String FreeTrial_DaysUsed_Key;
    private final String FreeTrial_DaysReported_Key;
    private final String FreeTrial_LastStageDate_Key;

    private class SubscriptionDetailsListener implements IEventListener {
        public void handleEvent(Event event) {
            dispatchEvent("Tracker_SubscriptionDetailsAvailable");
        }
    }

    /**
     * When purchaseOkay is false, the status drops to 1 before the event fires, so listeners
     * already see the new status. If purchaseOkay throws, nothing changes and no event is sent.
     */
    private class SubscriptionReturnedListener implements IEventListener {
        public void handleEvent(Event event) {
            try {
                if(!subscriptionPurchaseManager.purchaseOkay()) {
                    setSubscriptionPurchaseStatus(1);
                    dispatchEvent("Tracker_SubscriptionReturned");
                }
            } catch(Exception exception) {}
        }
    }

    /**
     * This runs in the opposite order from the returned listener. The event fires before the
     * status drops to 1, so listeners still read the previous status. Keep the order unless those
     * listeners are checked.
     */
    private class SubscriptionExpiredListener implements IEventListener {
        public void handleEvent(Event event) {
            try {
                if(!subscriptionPurchaseManager.purchaseOkay()) {
                    dispatchEvent("Tracker_SubscriptionExpired");
                    setSubscriptionPurchaseStatus(1);
                }
            } catch(Exception exception) {}
        }
    }

    /**
     * This listener has no try block, so an exception from purchaseOkay propagates. The completion
     * event is sent whether or not the purchase checks out, and only a good purchase raises the
     * status to 3.
     */
    private class SubscriptionTransactionCompletedListener implements IEventListener {
        public void handleEvent(Event event) {
            if(subscriptionPurchaseManager.purchaseOkay()) {
                setSubscriptionPurchaseStatus(3);
            }
            dispatchEvent("Tracker_SubscriptionTransactionCompleted");
        }
    }

    /**
     * The flag is set before dispatching so that listeners reacting to success already see that a
     * purchase has been made.
     */
    private class SubscriptionPurchaseSuccessfulListener implements IEventListener {
        public void handleEvent(Event event) {
            setPurchaseHasBeenMadeAtSomePoint(true);
            dispatchEvent("Tracker_SubscriptionPurchaseSuccessful");
        }
    }

    private class SubscriptionPurchaseFailedListener implements IEventListener {
        public void handleEvent(Event event) {
            dispatchEvent("Tracker_SubscriptionPurchaseFailed");
        }
    }

    /**
     * A restore counts the same as a purchase for the flag. It is likewise set before the event
     * fires.
     */
    private class SubscriptionRestoreSuccessfulListener implements IEventListener {
        public void handleEvent(Event event) {
            setPurchaseHasBeenMadeAtSomePoint(true);
            dispatchEvent("Tracker_SubscriptionRestoreSuccessful");
        }
    }

    private class SubscriptionRestoreFailedListener implements IEventListener {
        public void handleEvent(Event event) {
            dispatchEvent("Tracker_SubscriptionRestoreFailed");
        }
    }

    private class TodaysStageChangedListener implements IEventListener {
        public void handleEvent(Event event) {
            todaysStageChanged();
        }
    }

    private IEventListener subscriptionDetailsListener;
    private IEventListener subscriptionReturnedListener;
    private IEventListener subscriptionExpiredListener;
    private IEventListener subscriptionTransactionCompletedListener;
    private IEventListener subscriptionPurchaseSuccessfulListener;
    private IEventListener subscriptionPurchaseFailedListener;
    private IEventListener subscriptionRestoreSuccessfulListener;
    private IEventListener subscriptionRestoreFailedListener;
    private IEventListener todaysStageChangedListener;

    private boolean liveUpdatesEnabled;
    private long minimumReplayLiveWindow;
    private long minimumReplayTimeChange;
    private long replayTime;
    private boolean replayActive;
    private boolean userReplayActive;
    private String whatIsInControlOfReplay;
    private double replaySpeed;
    private long replayTimerStartTime;
    private long replayTimerDelay;
    private double _userClickedAtDistanceReplayAvailablePendingDistance;
    private Stage _userClickedAtDistanceReplayAvailablePendingStage;
    private boolean _replayPaused;

    IEventListener replayAvailableListener;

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
    KeyValueDictionary params;
    KeyValueLoader paramsLoader;
    KeyValueDictionary appParams;
    KeyValueLoader appParamsLoader;
    GeoChecker geoChecker;
    boolean networkConnected;
    boolean useVersionManager;
    boolean shouldPreloadData;

    boolean tourHasLoaded;
    boolean everythingHasLoaded;

    boolean paramsHasLoaded;

    boolean tourLoading;

    private PurchaseManager videoPurchaseManager;
    private PurchaseManager subscriptionPurchaseManager;
    private PurchaseManager tipPurchaseManager;

    boolean appParamsHasLoaded;

    /**
     * Creation is locked on the class, so concurrent first calls still produce exactly one
     * instance.
     */
    public static Tracker getInstance() {
        synchronized(Tracker.class) {
            if(instance == null) {
                instance = new Tracker();
            }
            return instance;    
        }
    }

    /**
     * This is private so that getInstance stays the only way to get a Tracker.
     */
    private Tracker() {
        FreeTrial_DaysUsed_Key = "FreeTrial_DaysUsed";
        FreeTrial_DaysReported_Key = "FreeTrial_DaysReported";
        FreeTrial_LastStageDate_Key = "FreeTrial_LastStageDate";
        subscriptionDetailsListener = new SubscriptionDetailsListener();
        subscriptionReturnedListener = new SubscriptionReturnedListener();
        subscriptionExpiredListener = new SubscriptionExpiredListener();
        subscriptionTransactionCompletedListener = new SubscriptionTransactionCompletedListener();
        subscriptionPurchaseSuccessfulListener = new SubscriptionPurchaseSuccessfulListener();
        subscriptionPurchaseFailedListener = new SubscriptionPurchaseFailedListener();
        subscriptionRestoreSuccessfulListener = new SubscriptionRestoreSuccessfulListener();
        subscriptionRestoreFailedListener = new SubscriptionRestoreFailedListener();
        todaysStageChangedListener = new TodaysStageChangedListener();
        liveUpdatesEnabled = true;
        minimumReplayLiveWindow = 5000L;
        minimumReplayTimeChange = 15000L;
        replayTime = 0L;
        replayActive = false;
        userReplayActive = false;
        whatIsInControlOfReplay = "";
        replaySpeed = 1.0;
        replayTimerStartTime = 0L;
        replayTimerDelay = 5000L;
        _userClickedAtDistanceReplayAvailablePendingDistance = 0.0;
        _userClickedAtDistanceReplayAvailablePendingStage = null;
        _replayPaused = false;
        // Repeats a pending distance click once the stage's replay becomes available.
        replayAvailableListener = new IEventListener() {
            public void handleEvent(Event event) {
                _userClickedAtDistanceReplayAvailablePendingStage.removeEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
                userClickedAtDistance(_userClickedAtDistanceReplayAvailablePendingDistance, _userClickedAtDistanceReplayAvailablePendingStage);
                _userClickedAtDistanceReplayAvailablePendingStage = null;
                _userClickedAtDistanceReplayAvailablePendingDistance = 0.0;
            }
        };
        config = Config.getInstance();
        versionsManager = new VersionsManager();
        tourLoader = new TourLoader();
        standingsLoader = new StandingsLoader();
        provisionalResultsLoader = new ProvisionalResultsLoader();
        fantasyStandingsLoader = new FantasyStandingsLoader();
        // This uses the same class and event name as fantasyStandingsLoader. Results are kept
        // apart only by the different handler registered on each instance.
        fantasySeasonStandingsLoader = new FantasyStandingsLoader();
        resultsLoader = new ResultsLoader();
        playsLoader = new PlaysLoader();
        reportsLoader = new ReportsLoader();
        photosLoader = new PhotosLoader();
        videosLoader = new VideosLoader();
        // This is a TourVideosLoader, but it raises "VideosLoader_VideosLoaded", the same name as
        // videosLoader. The separate handler per instance is what routes tour videos elsewhere.
        tourVideosLoader = new TourVideosLoader();
        breakInfosLoader = new BreakInfosLoader();
        gpsLoader = new GpsLoader();
        timeTrialResultsLoader = new TimeTrialResultsLoader();
        twitterLoader = new TweetsLoader();
        params = new KeyValueDictionary();
        paramsLoader = new KeyValueLoader();
        appParams = new KeyValueDictionary();
        // The appParams listeners are attached here rather than in addListeners, and
        // removeListeners never touches them. They stay attached for the whole life of the
        // singleton.
        appParams.addEventListener("KeyValueDictionary_Changed", appParamsListener);
        appParamsLoader = new KeyValueLoader();
        appParamsLoader.addEventListener("KeyValueLoader_Loaded", appParamsListener);
        appParamsLoader.addEventListener("KeyValueLoader_Error", appParamsListener);
        // App params are cached in their own directory, apart from anything paramsLoader stores.
        appParamsLoader.localCacheDirectory = "app_params";
        geoChecker = new GeoChecker();
        geoOkay = true;
        metric = true;
        networkConnected = true;
        useVersionManager = true;
        shouldPreloadData = true;
        tourHasLoaded = false;
        everythingHasLoaded = false;
        paramsHasLoaded = false;
        tourLoading = false;
        videoPurchaseStatus = 0;
        videoPurchaseManager = new PurchaseManager("video");
        subscriptionPurchaseStatus = 0;
        subscriptionPurchaseManager = new PurchaseManager("subscriptions");
        tipPurchaseManager = new PurchaseManager("tip");
        // The tip manager is the only one of the three that sets multiplePurchasesOkay.
        tipPurchaseManager.multiplePurchasesOkay = true;
        appParamsHasLoaded = true;
    }

    public boolean getLoginSuccessful() {
        return(UserDefaults.getInstance().getBoolean("loginSuccessful", false));
    }

    /**
     * One login result drives three things: the stored flag, live updates, and the subscription
     * status (true gives 3, false gives 1). LoginChanged is sent last, so listeners see all three
     * already updated.
     */
    public void setLoginSuccessful(boolean loginSuccessful) {
        UserDefaults.getInstance().setBoolean("loginSuccessful", loginSuccessful);
        setLiveUpdatesEnabled(loginSuccessful);
        setSubscriptionPurchaseStatus(loginSuccessful ? 3 : 1);
        dispatchEvent("LoginChanged");
    }
    
    public void loginRequested() {
        dispatchEvent("LoginRequested");
    }

    public void logoutRequested() {
        dispatchEvent("LogoutRequested");
    }

    /**
     * Each registration here should have a matching removal in removeListeners. Calling this twice
     * without removing first depends on how EventDispatcher treats duplicate listeners.
     */
    void addListeners() {
        config.addEventListener("Config_Error", loadingHandler);
        config.addEventListener("Config_Loaded", loadingHandler);
        versionsManager.addEventListener("VersionsManager_Error", loadingHandler);
        versionsManager.addEventListener("VersionsManager_Loaded", loadingHandler);
        versionsManager.addEventListener("VersionsManager_Updated", loadingHandler);
        versionsManager.addEventListener("VersionsManager_UpdatingFile", loadingHandler);
        tourLoader.addEventListener("TourLoader_Error", loadingHandler);
        tourLoader.addEventListener("TourLoader_Loaded", loadingHandler);
        tourLoader.addEventListener("TourLoader_RouteLoaded", routeLoaderHandler);
        tourLoader.addEventListener("TourLoader_RouteEmpty", routeLoaderHandler);
        standingsLoader.addEventListener("StandingsLoader_StandingsLoaded", standingsLoaderHandler);
        standingsLoader.addEventListener("StandingsLoader_StageStandingsLoaded", standingsLoaderHandler);
        provisionalResultsLoader.addEventListener("ProvisionalResultsLoader_ProvisionalResultsLoaded", provisionalResultsLoaderHandler);
        fantasyStandingsLoader.addEventListener("FantasyStandingsLoader_StandingsLoaded", fantasyStandingsLoaderHandler);
        // The event name is shared with the line above. Only the instance it is registered on
        // tells season standings from stage standings.
        fantasySeasonStandingsLoader.addEventListener("FantasyStandingsLoader_StandingsLoaded", fantasySeasonStandingsLoaderHandler);
        resultsLoader.addEventListener("ResultsLoader_ResultsLoaded", stageLoaderHandler);
        playsLoader.addEventListener("PlaysLoader_PlaysLoaded", stageLoaderHandler);
        reportsLoader.addEventListener("ReportsLoader_ReportsLoaded", stageLoaderHandler);
        photosLoader.addEventListener("PhotosLoader_PhotosLoaded", stageLoaderHandler);
        videosLoader.addEventListener("VideosLoader_VideosLoaded", stageLoaderHandler);
        breakInfosLoader.addEventListener("BreakInfosLoader_BreakInfosLoaded", stageLoaderHandler);
        tourVideosLoader.addEventListener("VideosLoader_VideosLoaded", tourVideosLoaderHandler);
        gpsLoader.addEventListener("GpsLoader_Gpsloaded", stageLoaderHandler);
        timeTrialResultsLoader.addEventListener("TimeTrialResultsLoader_TimeTrialResultsLoaded", stageLoaderHandler);
        params.addEventListener("KeyValueDictionary_Changed", paramsListener);
        paramsLoader.addEventListener("KeyValueLoader_Error", paramsListener);
        paramsLoader.addEventListener("KeyValueLoader_Loaded", paramsListener);
        geoChecker.addEventListener("GeoChecker_Loaded", geoListener);
        geoChecker.addEventListener("GeoChecker_Error", geoListener);
        videoPurchaseManager.addEventListener("PurchaseManager_TransactionCompleted", videoPurchaseListener);
        subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_PurchaseSuccessful", subscriptionPurchaseSuccessfulListener);
        subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_PurchaseFailed", subscriptionPurchaseFailedListener);
        subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_RestoreSuccessful", subscriptionRestoreSuccessfulListener);
        subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_RestoreFailed", subscriptionRestoreFailedListener);
        subscriptionPurchaseManager.addEventListener("PurchaseManager_TransactionCompleted", subscriptionTransactionCompletedListener);
        subscriptionPurchaseManager.addEventListener("PurchaseManager_ProductDetailsAvailable", subscriptionDetailsListener);
        subscriptionPurchaseManager.addEventListener("PurchaseManager_PurchaseReturned", subscriptionReturnedListener);
        subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_SubscriptionExpired", subscriptionExpiredListener);
        tipPurchaseManager.addEventListener("PurchaseManager_TransactionCompleted", tipPurchaseListener);
        // The tracker listens to its own tick event.
        addEventListener("Tracker_TickTock", tickTockHandler);
    }

    /**
     * This undoes addListeners. It does not remove the VersionsManager Updated and UpdatingFile
     * registrations, so those stay attached to loadingHandler.
     */
    void removeListeners() {
        config.removeEventListener("Config_Error", loadingHandler);
        config.removeEventListener("Config_Loaded", loadingHandler);
        versionsManager.removeEventListener("VersionsManager_Error", loadingHandler);
        versionsManager.removeEventListener("VersionsManager_Loaded", loadingHandler);
        tourLoader.removeEventListener("TourLoader_Error", loadingHandler);
        tourLoader.removeEventListener("TourLoader_Loaded", loadingHandler);
        tourLoader.removeEventListener("TourLoader_RouteLoaded", routeLoaderHandler);
        tourLoader.removeEventListener("TourLoader_RouteEmpty", routeLoaderHandler);
        standingsLoader.removeEventListener("StandingsLoader_StandingsLoaded", standingsLoaderHandler);
        standingsLoader.removeEventListener("StandingsLoader_StageStandingsLoaded", standingsLoaderHandler);
        provisionalResultsLoader.removeEventListener("ProvisionalResultsLoader_ProvisionalResultsLoaded", provisionalResultsLoaderHandler);
        fantasyStandingsLoader.removeEventListener("FantasyStandingsLoader_StandingsLoaded", fantasyStandingsLoaderHandler);
        fantasySeasonStandingsLoader.removeEventListener("FantasyStandingsLoader_StandingsLoaded", fantasySeasonStandingsLoaderHandler);
        resultsLoader.removeEventListener("ResultsLoader_ResultsLoaded", stageLoaderHandler);
        playsLoader.removeEventListener("PlaysLoader_PlaysLoaded", stageLoaderHandler);
        reportsLoader.removeEventListener("ReportsLoader_ReportsLoaded", stageLoaderHandler);
        photosLoader.removeEventListener("PhotosLoader_PhotosLoaded", stageLoaderHandler);
        videosLoader.removeEventListener("VideosLoader_VideosLoaded", stageLoaderHandler);
        breakInfosLoader.removeEventListener("BreakInfosLoader_BreakInfosLoaded", stageLoaderHandler);
        tourVideosLoader.removeEventListener("VideosLoader_VideosLoaded", tourVideosLoaderHandler);
        gpsLoader.removeEventListener("GpsLoader_Gpsloaded", stageLoaderHandler);
        timeTrialResultsLoader.removeEventListener("TimeTrialResultsLoader_TimeTrialResultsLoaded", stageLoaderHandler);
        params.removeEventListener("KeyValueDictionary_Changed", paramsListener);
        paramsLoader.removeEventListener("KeyValueLoader_Error", paramsListener);
        paramsLoader.removeEventListener("KeyValueLoader_Loaded", paramsListener);
        geoChecker.removeEventListener("GeoChecker_Loaded", geoListener);
        geoChecker.removeEventListener("GeoChecker_Error", geoListener);
        videoPurchaseManager.removeEventListener("PurchaseManager_TransactionCompleted", videoPurchaseListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_PurchaseSuccessful", subscriptionPurchaseSuccessfulListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_PurchaseFailed", subscriptionPurchaseFailedListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_RestoreSuccessful", subscriptionRestoreSuccessfulListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_RestoreFailed", subscriptionRestoreFailedListener);
        subscriptionPurchaseManager.removeEventListener("PurchaseManager_TransactionCompleted", subscriptionTransactionCompletedListener);
        subscriptionPurchaseManager.removeEventListener("PurchaseManager_ProductDetailsAvailable", subscriptionDetailsListener);
        subscriptionPurchaseManager.removeEventListener("PurchaseManager_PurchaseReturned", subscriptionReturnedListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_SubscriptionExpired", subscriptionExpiredListener);
        tipPurchaseManager.removeEventListener("PurchaseManager_TransactionCompleted", tipPurchaseListener);
        removeEventListener("Tracker_TickTock", tickTockHandler);
    }

    /**
     * This scans from oldest to newest and returns the first other tour with live coverage that is
     * either live now or has not started yet. Tours without live coverage are never returned. The
     * current tour must be set, or the id comparison throws.
     */
    public Tour getNextTour() {
        // Example with three covered tours. A started earlier and is not live, B starts later, C
        // started earlier and is live: the result is B. A is skipped, and B is reached before C.
        long epochTimeMilliseconds = System.currentTimeMillis();
        for(Tour tour_ : toursOldToNew) {
            if(tour_.tour_id == tour.tour_id) {
                continue;
            }
            if(tour_.hasLiveCoverage) {
                if(tour_.isLive) {
                    return(tour_);
                }
                // A covered tour that has already started and is not live is passed over, not
                // returned.
                if(tour_.startTime < epochTimeMilliseconds) {
                    continue;
                }
                return(tour_);
            }
        }
        // There is no other upcoming or live covered tour, or the list is empty.
        return(null);
    }
}
