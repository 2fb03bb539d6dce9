package com.welnetra.mobile.model;
import android.content.Context;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Central model object and event dispatcher. Each inner handler receives loader events and
 * forwards their data to the current tour, one of its stages or a Tracker method. Any handler that
 * touches tour assumes tour is set before its events arrive, otherwise it throws a
 * NullPointerException.
 */
public class Tracker extends EventDispatcher {
	
	/**
	 * Overall standings go to the tour; stage standings go to the stage carried by the event. A
	 * stage standings event must be a StageEvent or the cast fails.
	 */
	class StandingsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("StandingsLoader_StandingsLoaded")) {
				tour.standingsLoaded((Standings)e.data);
			} else if (e.type.equals("StandingsLoader_StageStandingsLoaded")) {
				((StageEvent)e).stage.standingsLoaded((Standings)e.data);
			}
		}
	}
	
	class ProvisionalResultsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("ProvisionalResultsLoader_ProvisionalResultsLoaded")) {
				tour.provisionalResultsLoaded((ProvisionalResults)e.data);
			}
		}
	}
	
	class FantasyStandingsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("FantasyStandingsLoader_StandingsLoaded")) {
				tour.fantasyStandingsLoaded((FantasyStandings)e.data);
			}
		}
	}
	
	/**
	 * Matches the same event type as FantasyStandingsLoaderHandler, so the type cannot tell season
	 * from ordinary fantasy standings. Which one applies depends only on which loader this
	 * instance is registered with.
	 */
	class FantasySeasonStandingsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("FantasyStandingsLoader_StandingsLoaded")) {
				tour.fantasySeasonStandingsLoaded((FantasyStandings)e.data);
			}
		}
	}
	
	/**
	 * Shares its event names with AppParamsListener. Each must stay on its own loader or both
	 * would react to the same load.
	 */
	class ParamsListener implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("KeyValueLoader_Error")) {
				paramsError();
			} else if (e.type.equals("KeyValueLoader_Loaded")) {
				paramsLoaded();
			} else if (e.type.equals("KeyValueDictionary_Changed")) {
				paramsChanged();
			}
		}
	}
	
	class AppParamsListener implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("KeyValueLoader_Loaded")) {
				appParamsLoaded();
			} else if (e.type.equals("KeyValueDictionary_Changed")) {
				appParamsChanged();
			} else if (e.type.equals("KeyValueLoader_Error")) {
				appParamsError();
			}
		}
	}		

	/**
	 * Casts to StageEvent before checking the type, so every event delivered here must be a
	 * StageEvent, whatever its type.
	 */
	class RouteLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			Stage stage = ((StageEvent)e).stage;
			if (e.type.equals("TourLoader_RouteLoaded")) {
				stage.course.setRoute((CoursePoint[])e.data);
			} else if (e.type.equals("TourLoader_RouteEmpty")) {
				stage.course.setRouteLoadedButEmpty();
			}
		}
	}

	/**
	 * Event types other than error and loaded are ignored.
	 */
	class GeoListener implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("GeoChecker_Error")) {
				geoError();
			} else if (e.type.equals("GeoChecker_Loaded")) {
				geoLoaded();
			}
		}
	}		

	/**
	 * Ignores the event type and runs all four updates on every event, so register it only for
	 * TickTock.
	 */
	class TickTockHandler implements IEventListener {
		public void handleEvent(Event e) {
			updateTodaysStage();
			updateVersionsDelay();
			updateFantasyRegistration();
			lookForServerIssues();			
		}
	}


	/**
	 * Only a successful purchase changes the status. Otherwise the status keeps its previous
	 * value.
	 */
	class VideoPurchaseListener implements IEventListener {
		public void handleEvent(Event e) {
			if (videoPurchaseManager.purchaseOkay()) {
				setVideoPurchaseStatus(3);
			}
		}
	}		

	class TourVideosLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("VideosLoader_VideosLoaded")) {
				// Raw cast. The element type is not checked here; a mismatch only shows up when
				// elements are read.
				tour.videosLoaded((ArrayList)e.data);
			}
		}
	}	
	
	// Notified when a tip transaction completes; passes the completion on to listeners.
	class TipPurchaseListener implements IEventListener
	{
		@Override
		public void handleEvent(Event e)
		{
			// Sent for every event received, with no data attached.
			dispatchEvent(TipTransactionCompleted);
		}
	}
	
	/**
	 * Purchase rules are recalculated only after a successful geo load. A geo error leaves the
	 * rules as they were.
	 */
	class GeoForVideoPurchaseHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("GeoChecker_Loaded")) {
				updateVideoPurchaseRules();
			}
		}
	}
	
	/**
	 * Constants come in groups. A key string pairs with a _Default constant of the same base name.
	 * Strings starting with "Tracker_" are event type names, like TipTransactionCompleted, which
	 * TipPurchaseListener dispatches.
	 */
	public static final String ShowWeatherConditionsChanged = "Tracker_ShowWeatherConditionsChanged";
	public static final String ShowWeatherConditionsKey = "show_weather_conditions";
	public static final boolean ShowWeatherConditionsKey_Default = true;
	public static final String ShowWeatherKey = "show_weather";
	public static final boolean ShowWeatherKey_Default = true;
	public static final String SimulateGpsOnClient = "simulateGpsOnClient";
	public static final boolean SimulateGpsOnClient_Default = true;
	public static final String SocialURLKey = "social_url";
	public static final String SortRiderGroupsByTeamChanged = "Tracker_SortRiderGroupsByTeamChanged";
	public static final String SortRiderGroupsByTeamKey = "sort_rider_groups_by_team";
	public static final boolean SortRiderGroupsByTeamKey_Default = true;
	public static final String SponsorsInfoKey = "sponsors_info";
	/**
	 * Contains the literal token $REGION$, not a finished key.
	 */
	public static final String SponsorInfoKey = "sponsor_info_$REGION$";
	public static final String SponsorHasBanner = "banner";
	/**
	 * Contains the literal tokens $SIZE$ and $REGION$, not a finished file name.
	 */
	public static final String SponsorImageTemplate = "sponsor_$SIZE$_$REGION$@2x.png";
	public static final String SponsorImageShowTimeSeconds = "sponsor_image_show_time_seconds";
	public static final String SponsorImageHideOnTimerTimeSeconds = "sponsor_image_hide_on_timer_time_seconds";
	public static final String SponsorImageHideOnClick = "sponsor_image_hide_on_click";			// Hide the sponsor image when it's clicked
	public static final String SponsorImageHideOnClickTimeSeconds = "sponsor_image_hide_on_click_time_seconds";		// How long to hide the sponsor image after it's clicked
	public static final String SponsorRightButtonTitle = "rightButtonTitle";						// Right button text
	public static final String SponsorRightButtonURL = "rightButtonURL";
	public static final String SubscriptionAuthorizedWithoutPurchaseKey = "SubscriptionAuthorizedWithoutPurchase";
	public static final String SubscriptionDetailsAvailable = "Tracker_SubscriptionDetailsAvailable";
	public static final String SubscriptionExpired = "Tracker_SubscriptionExpired";
	public static final String SubscriptionPurchaseFailed = "Tracker_SubscriptionPurchaseFailed";
	public static final String SubscriptionPurchaseSuccessful = "Tracker_SubscriptionPurchaseSuccessful";
	public static final String SubscriptionPurchaseUpdated = "Tracker_SubscriptionPurchaseUpdated";
	public static final String SubscriptionReturned = "Tracker_SubscriptionReturned";
	public static final String SubscriptionUpgradeNotAvailable = "Tracker_SubscriptionUpgradeNotAvailable";
	public static final String SubscriptionRestoreFailed = "Tracker_SubscriptionRestoreFailed";
	public static final String SubscriptionRestoreSuccessful = "Tracker_SubscriptionRestoreSuccessful";
	public static final String SupportEmailAddressKey = "supportEmailAddress";
	public static final String SuspendNotifications = "Tracker_SuspendNotifications";
	/**
	 * Package-private event name; TickTockHandler reacts to any event it is given, not only this
	 * one.
	 */
	static final String TickTock = "Tracker_TickTock";
	public static final String TV2_MediaApplicationKey = "tv2_application_id_android";
	public static final String TV2_MediaIDKey = "tv2_media_id_android";
	public static final String TipProductIDKey = "tip_productid_android";						// ProductID for tip transaction
	public static final String TipTransactionCompleted = "Tracker_TipTransactionCompleted";		// Fired when a tip transaction is completed
	public static final String Subscription_BonusButtonTitle = "subscription_bonus_button_title";
	public static final String Subscription_BonusButtonURL = "subscription_bonus_button_url";
	public static final String Subscription_BonusImageClickURL = "subscription_bonus_image_click_url";
	public static final String Subscription_BonusImageURL = "subscription_bonus_image_url";
	public static final String Subscription_ShowOutsideButton = "showOutsideButton";
	public static final String Subscription_BonusText = "subscription_bonus_text";
	/**
	 * Not final, so an assignment anywhere changes this key for every reader.
	 */
	public static String Subscription_FreeTrialLength_Key = "freeTrialLength";
	public static final String Subscription_ShowProDuringTeamAlert = "showProDuringTeamAlert";
	public static final boolean Subscription_ShowProDuringTeamAlert_Default = true;
	public static final String Subscription_MegaBonusRequiresMega = "megaBonusRequiresMega";
	public static final String Subscription_ShowMegaBonus = "showMegaBonus";
	public static final String Subscription_ShowRedeemButton = "showRedeemButton";
	public static final String UciTeamHasAllCategories = "uciTeamHasAllCategories";
	public static final boolean UciTeamHasAllCategories_Default = true;
	public static final String UciTeamsID = "uciTeamsID";
	public static final String UciTeamsLoaded = "Tracker_UciTeamsLoaded";
	public static final String UnsuspendNotifications = "Tracker_UnsuspendNotifications";
	public static final String UpdateMainTabs = "UpdateMainTabs";
	public static final String UpdatesHaveStarted = "UpdatesHaveStarted";
	public static final String UpdatesHaveStopped = "UpdatesHaveStopped";
	public static final String UseAsoGradientColorsKey = "use_aso_gradient_colors";
	public static final boolean UseAsoGradientColorsKey_Default = false;
	public static final String UseBearingForMapIcons = "useBearingForMapIcons";
	public static final boolean UseBearingForMapIcons_Default = true;
	public static final String UseDrawerKey = "use_drawer";
	public static final boolean UseDrawerKey_Default = false;
	public static final String UseNewLivePageChanged = "Tracker_UseNewLivePageChanged";
	public static final String UseNewLivePageKey = "use_new_live_page";
	public static final boolean UseNewLivePageKey_Default = true;
	public static final String UseNewLivePageLayoutApps = "useNewLivePageLayoutApps";
	public static final boolean UseNewLivePageLayoutApps_Default = true;
	public static final String UseServerImagesTimestamp = "useServerImagesTimestamp";
	/**
	 * Boxed Boolean, unlike the primitive defaults elsewhere. The value is non-null, so unboxing
	 * it cannot throw.
	 */
	public static final Boolean UseServerImagesTimestamp_Default = false;
	public static final Boolean CheckForSharedJerseyImagesAtLaunch_Default = true;
	public static final String UseTranslatedLanguagesKey = "use_translated_languages";
	public static final boolean UseTranslatedLanguagesKey_Default = true;
	public static final String VideoAuthorizedWithoutPurchaseKey = "VideoAuthorizedWithoutPurchase";
	public static final String VideoAllowedCountriesKey = "video_allowed_countries";
	public static final String VideoBlockedCountriesKey = "video_blocked_countries";
	public static final String VideoBlockedMessageKey = "video_geo_blocked_message";
	public static final String VideoBlockedShowAlertKey = "video_geo_blocked_show_alert";
	public static final boolean VideoBlockedShowAlert_Default = false;
	public static final String VideoBlockedShowTabKey = "video_geo_blocked_show_tab";
	public static final boolean VideoBlockedShowTab_Default = false;
	public static final String VideoFreeCountriesKey = "video_free_countries";
	public static final String VideoProductIDKey = "video_productid_android";
	public static final String VideoPurchaseCompleted = "Tracker_VideoPurchaseCompleted";
	public static final String VideoPurchaseCountriesKey = "video_purchase_countries";
	public static final String VideoPurchaseUpdated = "Tracker_VideoPurchaseUpdated";
	/**
	 * The key name says minutes; the default of 15 is in the same unit.
	 */
	public static final String VideoStartTimeFudge = "videoStartTimeFudgeMinutes";
	public static final long VideoStartTimeFudge_Default = 15;
	/**
	 * Defaults of 0 add no padding before the start or after the stop.
	 */
	public static final String VideoStartTimePadding = "videoStartTimePaddingMinutes";
	public static final long VideoStartTimePadding_Default = 0;
	public static final String VideoStopTimePadding = "videoStopTimePaddingMinutes";
	public static final long VideoStopTimePadding_Default = 0;
	public static final String VideoSponsorURLKey = "videoSponsorURL";
	public static final String VideoUrlKey_HLS = "video_url_android_hls";	// HTTP Live Streaming URL for tour video live feed
	public static final String VideoUrlKey_RTSP = "video_url_android_rtsp";	// Real Time Streaming Protocol URL for tour video live feed
	public static final String WelcomeUrlKey = "welcome_url";
	public static final String WelcomeVideoUrlKey = "welcome_video_url";

	/**
	 * Static, so one reference is shared by all code in the process.
	 */
	private static Tracker instance;
	/**
	 * Static flags, shared by all Tracker instances.
	 */
	public static boolean sDebug;
	public static boolean sDebugLoad;

	public boolean replayEnabled;
	/**
	 * These event names and the key below are not final and can be reassigned at run time.
	 */
	public static String ReplayActiveChanged		= "replayActiveChanged";
	public static String ReplayPausedChanged		= "replayPaused";
	public static String ReplayTimeChanged			= "replayTimeChanged";
	
	public static String UserReplayEnabledKey = "userReplayEnabled";
	
	public static final String TimeTrialLastRidersCount = "timeTrialLastRidersCount";
	public static final int TimeTrialLastRidersCount_Default = 3;
	
	/**
	 * Entries are bare names with no path separators.
	 */
	public static String[] filesToDelete = { "versions.xml" };
	public static String[] dirsToDelete = { "gps", "live", "params", "photos", "plays", "reports", "results", "videos" };
	
	/**
	 * Each template contains the literal token KEYNUMBER, not a finished key.
	 */
	public static final String StageCancelledTemplate = "stage_KEYNUMBER_cancelled";
	public static final String StageMapImageUrlPattern = "stage_KEYNUMBER_map_image_url";
	public static final String StageProfileImageUrlPattern = "stage_KEYNUMBER_profile_image_url";
	public static final String StageResultsIncludesFantasyPointsStartTimeUTC = "stageResultsIncludesFantasyPointsStartTimeUTC";
	/**
	 * Needs the L suffix because the value is beyond int range.
	 */
	public static final long StageResultsIncludesFantasyPointsStartTimeUTC_Default = 1692541424000L;
	public static final String StartTimeTemplate = "startTime_stage_KEYNUMBER";

	public static String SubscriptionPurchaseID = "subscriptionPurchaseID";
	public static final String SubscriptionTransactionCompleted = "Tracker_SubscriptionTransactionCompleted";
	public static String SubscriptionYear = "subscriptionYear";
	/**
	 * Private and not final; only this class can change these keys.
	 */
	private static String SubscriptionCoveredByOutsideExpirationTimeKey = "subscriptionCoveredByOutsideExpirationTime";
	private static String SubscriptionCoveredByOutsideLastTimeKey = "subscriptionCoveredByOutsideLastTimeKey";
	
	public static final String TourCancelled = "tour_cancelled";
	public static final String TourError = "Tracker_TourError";
	public static final String TourLoaded = "Tracker_TourLoaded";
	public static final String TourMapImageUrl = "tour_map_image_url";
	public static final String TourUnloaded = "Tracker_TourUnloaded";
	public static final String TourUnloading = "Tracker_TourUnloading";
	public static final String TweetsLoaded = "Tracker_TweetsLoaded";
	public static final String VersionsLoaded = "Tracker_VersionsLoaded";
	public static final String VersionsManagerDelay = "versions_manager_delay";
	public static final String VersionsUpdatingFile = "Tracker_VersionsUpdatingFile";
	public static final String XMLLoaderVersionsManagerUpdatedDelay = "xmlLoaderVersionsManagerUpdatedDelay";
	public Context context;
	public Tour tour;
	
	boolean appParamsStarted;
	public boolean geoOkay;
	public boolean geoOkayReady;
	public boolean configLoaded;

	public boolean forceGeoOkay;
	private boolean analyticsSetUp;				// Set to true if analytics has been set up
	private String appName;
	private String fantasyNationalityCode;
	private GeoForVideoPurchaseHandler geoForVideoPurchaseHandler;
	boolean geoHadError;
	boolean geoHasLoaded;
	private String region;
	private boolean regionLoaded;
	private Timer replayTimer;
	private UciTeams uciTeams;
	private TourLoader uciTourLoader;
	private VersionsManager uciVersionsManager;
	Timer updateTimer;
	boolean versionsHasLoaded;
	boolean waitForParamsAtLaunch;
	public String geoOverride = null;
	public boolean disableDataReplay = false;
	public boolean ignoreSubscriptions = false;
	public boolean hideUseEnglishMenus = false;
	public boolean hideUseTranslatedLanguages = false;
	public String castMediaReceiverApplicationID = null;
	public boolean castMediaReceiverSupportsDAI = false;
	
	public boolean userCanSeeOldTours = true;
	public boolean userCanSeeStandingsFree;
	public boolean userCanSeeResultsFree;
	public boolean userCanSeeSummaryFree;
	public boolean userCanSeeInterviewsFree;
	public boolean userCanSeeVideosFree;
	public boolean userCanSeeTourVideosFree;
	public boolean userCanSeePhotosFree;
	public boolean userCanSeeCommentaryFree;
	public boolean userCanSeeRiderDataFree;
	public boolean userCanSeeTimeInBreaksFree;
	public boolean userCanSeeVideoReplayFree;
	public boolean userCanSeeLiveVideoFree;
	public boolean userCanSeeTimeTrialResultsFree;
	public boolean userCanSeeGpsFree;
	public boolean userCanSeeDataReplayFree;
	public boolean userCanSeeAnalysisFree;
	public boolean userCanSeeFantasyFree;
	public boolean userCanSeeStageWinsFree;
	public boolean userCanSeeSpecialtiesFree;
	public boolean userCanSeeVirtualStandingsFree;
	public boolean userCanSeeProvisionalResultsFree;
	public boolean userCanSeeNotificationsFree;
	public boolean analysisRequiresMega = true;
	public boolean dataReplayRequiresMega = true;
	public boolean virtualStandingsRequiresMega = true;
	public boolean provisionalResultsRequiresMega;
	public boolean riderDataRequiresMega = true;
	public boolean timeInBreaksRequiresMega = true;
	public boolean fantasyRequiresMega = true;
	public boolean stageWinsRequiresMega = true;
	public boolean specialtiesRequiresMega;
	
	public boolean hackToPreventResettingMoreTabDuringReload;
	
	public ArrayList<Tour> toursOldToNew = new ArrayList<>();
	
	public boolean loginRequired;
	public boolean loginRequiredForVideos;
	public boolean loginRequiredForVideoReplay;
	public boolean liveUpdatesRequireLogin;
	
	/**
	 * Starts at 0. VideoPurchaseListener moves it to 3 through setVideoPurchaseStatus after a
	 * successful purchase.
	 */
	public int videoPurchaseStatus = 0;
	private int subscriptionPurchaseStatus = 0;
	
	public Config config = null;
	private Config uciConfig;
	public String countryCode;
	public String stateCode;
	
	/**
	 * Start as empty strings rather than null, so string methods can be called on them before any
	 * value is loaded.
	 */
	public String languageOverride = "";
	public String appLanguagesString = "";
	public boolean includeTourInAnalyticsReports				= false;
	
	public boolean fantasyCyclingEnabled = true;
	private boolean updatesStoppedReported = false;
	boolean stageOverride;
	public boolean simulateTrialDays;
	public boolean simulateTrialExpired;
	public boolean adjustUpdateRateForLive = true;
	boolean hasBeenDeactivated;
	boolean reloadHasBeenRequested;

	private boolean haveInitializedVideoPurchase;
	public boolean haveInitializedSubscriptionPurchase;
	public boolean haveInitializedTipPurchase;
	
	/**
	 * Each handler is created once per Tracker during field initialization, before any constructor
	 * body runs. The same object then handles every event of its kind.
	 */
	TourDataHandler tourDataHandler = new TourDataHandler();
	StageDataHandler stageDataHandler = new StageDataHandler();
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
	
	private boolean useLocalHostForData = false;
	/**
	 * Starts as an empty array rather than null, so looping over it before languages load does
	 * nothing instead of throwing.
	 */
	private String[] appLanguages = new String[0];
	/**
	 * Used until another language is set.
	 */
	private String language = "en";
	private boolean geoLoadedAnnounced = false;
	private boolean metric = true;
	private boolean metricLoaded = false;
	private boolean metricDefaultValue = true;
	private String forcedLanguage = "";
	private long originalVersionsDelay = 0L;
	private boolean lastFantasyRegistrationValue = false;
	private boolean lastOfficialFantasyRegistrationValue = false;
	private boolean haveInitializedFantasyRegistrationValue = false;
	/**
	 * Created eagerly, so it is never null before the first assignment.
	 */
	private KeyValueDictionary debugParams = new KeyValueDictionary();
	private long lastUpdateTime = 0L;
	private boolean hasInAppPurchases = false;
	/**
	 * Final with no initializer: every constructor must assign all three, or the class does not
	 * compile.
	 */
	private final String FreeTrial_DaysUsed_Key;
	private final String FreeTrial_DaysReported_Key;
	private final String FreeTrial_LastStageDate_Key;
	private IEventListener subscriptionDetailsListener;
}
