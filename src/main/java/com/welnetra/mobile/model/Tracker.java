/*
 * Loads a multi-stage race tour and decides what the user may see of it, exposing both through one
 * shared Tracker that other code listens to. A load call clears the previous tour. Config
 * completion then starts the geo lookup, app params and the versions file; once versions finish or
 * fail, params and the tour load in parallel, and the tour is adopted only after tour, params and
 * app params have all reported. After that, the tour and its stages request data through events
 * that inner handlers route to the loaders, and results come back through other handlers. Server
 * parameters with region, country, state, language and platform overrides drive cancellations,
 * update rates and purchase rules, while subscription, trial and login state set
 * liveUpdatesEnabled and the per-feature visibility copied onto the tour.
 */
package com.welnetra.mobile.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.raltalin.ondemand.login.LoginActivity;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

//region Description
/**
 * Tracker setting keys, defaults, event names and status codes.
 *
 * Central model object and event dispatcher. Each inner handler receives loader events and
 * forwards their data to the current tour, one of its stages or a Tracker method. Any handler that
 * touches tour assumes tour is set before its events arrive, otherwise it throws a
 * NullPointerException.
 *
 * Single shared hub for the app's tour data. It owns every loader and purchase manager, and it
 * re-dispatches their outcomes as its own events, so views only need to listen to this object. Get
 * it through getInstance.
 *
 * Coordinates one tour's loading. The order is config, then geo, versions, params and the tour,
 * and each data loader is configured from the config.
 *
 * Central app model. It owns the loaders, wires them to the loaded tour, routes tour and stage
 * data requests to its handlers, keeps user settings in UserDefaults, and announces changes as
 * events.
 *
 * This is the main class for the model.
 * It is a singleton.
 */
//endregion
public class Tracker extends EventDispatcher {

	// Tracker Status
	private static final long ReplayMinimumTimeChange = 30*1000;    // 30 seconds
    /**
     * Named purchase states. The status code in this class passes the matching literals 0, 1, 3
     * and 4 rather than these names, so changing a value here would not carry into those calls; no
     * state 2 is defined.
     */
    static public final int PurchaseStatus_Investigating = 0;
    static public final int PurchaseStatus_NeedsPurchasing = 1;
    static public final int PurchaseStatus_Purchased = 3;
    static public final int PurchaseStatus_FreeTrial = 4;

	/**
	 * Event type names dispatched by this object. Several methods dispatch the same strings as
	 * literals (for example "Tracker_TourLoaded" or "LoginChanged"), so a renamed constant must be
	 * matched by renaming those literals, or listeners and senders stop meeting.
	 */
	static public final String Activated = "Tracker_Activated";
	static public final String Deactivated = "Tracker_Deactivated";
    static public final String RegionReady = "Tracker_RegionReady";
	static public final String MapSettingsChanged = "Tracker_MapSettingsChanged";
	static public final String ProfileSettingsChanged = "Tracker_ProfileSettingsChanged";
	static public final String MetricChanged = "Tracker_MetricChanged";
	static public final String ParamsChanged = "Tracker_ParamsChanged";
	static public final String LoginChanged = "LoginChanged";
	static public final String HideStartersChanged = "HideStartersChanged";
	static public final String HighlightFavoriteRidersChanged = "HighlightFavoriteRidersChanged";
	static public final String ShowEstimatedArrivalsChanged = "Tracker_ShowEstimatedArrivalsChanged";
	static public final String ShowVirtualStandingsChanged = "Tracker_ShowVirtualStandingsChanged";
	static public final String ShowSameTimeIndicatorChanged = "Tracker_ShowSameTimeIndicatorChanged";
	static public final String FoceEnglishChanged = "FoceEnglishChanged";
	static public final String ReloadRequired = "Tracker_ReloadRequired";
	static public final String LoadTourRequested = "Tracker_LoadTourRequested";
	static public final String ConfigLoaded = "Tracker_ConfigLoaded";
	static public final String GeoLoaded = "Tracker_GeoLoaded";
	static public final String ConfigError = "Tracker_ConfigError";
	static public final String LoginRequested = "LoginRequested";
	static public final String LogoutRequested = "LogoutRequested";
	/**
	 * Request code passed to startActivityForResult when sign-in is requested;
	 * handleActivityResult ignores any result that carries a different code.
	 */
	static public final int LoginRequestCode = 7301;
	static public final String SBSForceLoginSuccessful = "SBSForceLoginSuccessful";
	static public final String ReplayMessageTypeChanged = "Tracker_ReplayMessageTypeChanged";
	static public final String GlobalReplayStarted = "Tracker_GlobalReplayStarted";
	static public final String GlobalReplayAdjusted = "Tracker_GlobalReplayAdjusted";
	static public final String GlobalReplayStopped = "Tracker_GlobalReplayStopped";
	static public final String OutsideSubscriptionExpired = "Tracker_OutsideSubscriptionExpired";
	static public final String NavigateToPath = "navigateToPath";

	/**
	 * Keys looked up in the parameter dictionaries. A Name_Default beside a key holds the same
	 * fallback that the lookups in this class pass as a literal, e.g.
	 * ShowUpdateStoppedMaxDelaySeconds_Default equals the 600 used in lookForServerIssues.
	 */
	static public final String JustShowVideoKey = "justShowVideo";
	static public final String AlertKey = "alert_android";
	static public final String InfoAlertKey = "info_alert_android";
	static public final String IncludeNewLiveRaceView = "includeNewLiveRaceView";
	static public final boolean IncludeNewLiveRaceView_Default = true;
	static public final String ShowMarkerNamesInNewLiveViewProfile = "showMarkerNamesInNewLiveViewProfile";
	static public final boolean ShowMarkerNamesInNewLiveViewProfile_Default = true;
	static public final String ShowForegroundNotificationsAsToast = "showForegroundNotificationsAsToast";
	static public final boolean ShowForegroundNotificationsAsToast_Default = false;
	static public final String ShowUpdateStartedAlert = "show_updates_started_alert";
	static public final boolean ShowUpdateStartedAlert_Default = false;
	static public final String ShowUpdateStoppedAlert = "show_updates_stopped_alert";
	static public final boolean ShowUpdateStoppedAlert_Default = false;
	static public final String ShowUpdateStoppedMaxDelaySeconds = "show_updates_stopped_max_delay_seconds";
	/**
	 * 10 * 60 = 600. lookForServerIssues multiplies the parameter by 1000 before comparing it with
	 * millisecond times, so the value is read as seconds.
	 */
	static public final int ShowUpdateStoppedMaxDelaySeconds_Default = 10 * 60;
	static public final String CheckForSharedJerseyImagesAtLaunch = "checkForSharedJerseyImagesAtLaunch";
	static public final String ShowVideosInLiveTabs = "showVideosInLiveTabs";
	static public final boolean ShowVideosInLiveTabs_Default = false;

	// Serverside Params
	static public final String ForceReloadTimestampKey = "forceReloadTimestamp";
	/**
	 * Stored in UserDefaults by loadCommonCode at every load; checkForReloadRequest compares it
	 * with the forceReloadTimestamp parameter to decide whether the server wants a reload.
	 */
	static public final String LastReloadTimestampKey = "lastReloadTimestamp";
	static public final String ServerImagesTimestamp = "serverImagesTimestamp";
	/**
	 * KEYNUMBER in these templates is replaced with stage.getKeyNumber(); e.g. a stage with key
	 * number 4 reads finishTime_stage_4.
	 */
	static public final String CurrentWeatherTemplate = "current_weather_stage_KEYNUMBER";
	static public final String FinishTimeTemplate = "finishTime_stage_KEYNUMBER";
	/**
	 * General live asset key. getGoogleDaiLiveAssetKey lets the per-stage pattern below replace it
	 * for today's stage, but only when the per-stage value is non-empty.
	 */
	static public final String GoogleDaiLiveAssetKey = "google_dai_live_asset_key";
	static public final String GoogleDaiLiveAssetKey_Pattern = "google_dai_live_asset_key_stage_KEYNUMBER";
	static public final String GoogleDaiCmsID = "google_dai_cms_id";
	static public final String GoogleDaiLiveIuValue = "google_dai_live_iu_value";
	static public final String GoogleDaiIuValue = "google_dai_iu_value";
	static public final String GoogleAdServicesConversionID = "googleAdServicesConversionID";
	static public final String GoogleAdServicesConversionLabel = "googleAdServicesConversionLabel";
	static public final String DfpAdUnitKey = "dfpAdUnit";
	static public final String DfpAdDurationKey = "dfpAdDuration";
	static public final String DfpWaitBetweenAdsKey = "dfpWaitBetweenAds";
	static public final String DfpWaitAfterFailKey = "dfpWaitAfterFail";
	static public final String DfpAdKeywords = "dfpAdKeywords";
	static public final String DfpAdContentURL = "dfpAdContentURL";
	static public final String DfpShowOnActivate = "dfpShowOnActivate";
	static public final String DfpHideOnClick = "dfpHideOnClick";
	static public final String DfpWaitAfterClick = "dfpWaitAfterClick";
	static public final String MobileImageAdvertInfoKey = "mobile_image_advert_info";
	static public final String MobileImageAdvertDoubleClickURLKey = "mobile_image_advert_doubleclick_url";
	static public final String MobileImageAdvertShowOnActivate = "mobile_image_advert_show_on_activate";
	static public final String MobileImageAdvertHideOnClick = "mobile_image_advert_hide_on_click";
	static public final String MobileImageAdvertWaitForRepeatKey = "mobile_image_advert_wait_for_repeat";
	static public final String MobileImageAdvertWaitToShowKey = "mobile_image_advert_wait_to_show";
	static public final String MobileImageAdvertWaitToHideKey = "mobile_image_advert_wait_to_hide";
	static public final String MobileImageAdvertWaitAfterLaunchKey = "mobile_image_advert_wait_after_launch";
	static public final String MobileImageAdvertWaitToShowOnClickKey = "mobile_image_advert_wait_to_show_after_click";
	static public final String GoogleVastUrlKey = "google_ima_url";
	static public final String GoogleVastUrlVideoClipsKey = "video_clips_google_ima_url";
	static public final String PrerollInfoKey = "preroll_info_mobile";
	static public final String PrerollFrequencyKey = "preroll_frequency_mobile";
	static public final String PrerollFrequencyVideoClipsKey = "preroll_frequency_video_clips_mobile";
	static public final String PrerollUrlKey = "preroll_url_mobile";
	static public final String LaunchUrlKey = "launch_url";
	static public final String LaunchUrlDelayHoursKey = "launchScreenDelayHours";
	static public final String LaunchUrlDelayTypeKey = "launchScreenDelayType";
	static public final String ExtrasNewsItemURL = "extras_atom_url";
	static public final String ExtrasNewsItemDelay = "extras_tab_atom_delay";
	static public final int ExtrasNewsItemDelay_Default = 300;
	static public final String ShowCloseButtonOnAdverts = "showCloseButtonOnAdverts";
	static public final String KillVideoKey = "killVideo";
	static public final String KillVideoMessageKey = "killVideoMessage";
	static public final String EnableAdvertising = "EnableAdvertising";
	static public final String ShowTipButton = "showTipButton";
	static public final boolean ShowTipButton_Default = false;
	static public final String AdjustRiderGroupsFromTimestamp = "adjustRiderGroupsFromTimestamp";
	static public final boolean AdjustRiderGroupsFromTimestamp_Default = true;
	static public final String PromptUserToSwitchTourFromNotification = "promptUserToSwitchTourFromNotification";
	static public final boolean PromptUserToSwitchTourFromNotification_Default = true;
	static public final String ForceUserToSwitchTourFromNotification = "forceUserToSwitchTourFromNotification";
	static public final boolean ForceUserToSwitchTourFromNotification_Default = false;
	static public final String EnableVideoWithoutStage = "enableVideoWithoutStage";
	static public final String DisableAdvertising = "Tracker_DisableAdvertising";
	static public final String LaunchVideoUrlKey = "launch_video_url";
	static public final String LeftButtonURL = "left_button_url_android";
	static public final String LeftButtonTitle = "left_button_title_android";
	static public final String LeftButtonLoadExternal = "left_button_load_external";
	static public final String RightButtonURL = "right_button_url_android";
	static public final String RightButtonTitle = "right_button_title_android";
	static public final String RightButtonLoadExternal = "right_button_load_external";
	static public final String LastTimeLaunchUrlShown = "lastTimeLaunchUrlShown";
	static public final String OverrideVideoTimesKey = "overrideVideoTimes";
	static public final String ReplayEnabled = "replayEnabled";
	static public final String IncludeVirtualStandings = "includeVirtualStandings";
	static public final boolean IncludeVirtualStandings_Default = true;
	static public final String LookOnServerForIcons = "lookOnServerForIcons";
	static public final String LookOnServerForRaceJerseys = "lookOnServerForRaceJerseys";
	static public final String LookOnServerForTeamJerseys = "lookOnServerForTeamJerseys";
	static public final String LookOnServerForFlags = "LookOnServerForFlags";
	static public final String LookOnServerForSponsorImages = "lookOnServerForSponsorImages";
	static public final String AlwaysUseFlagsForJerseys = "alwaysUseFlagsForJerseys";
	static public final boolean AlwaysUseFlagsForJerseys_Default = false;
	static public final String ShowRecentTimeTrialResults = "showRecentTimeTrialResults";
	static public final boolean ShowRecentTimeTrialResults_Default = true;
	static public final String RaceSituationMessageOverride = "race_situation_message";
	static public final String AdjustUpdateRateForLive = "adjustUpdateRateForLive";
	static public final String PrerollBlackoutDistanceToGo = "prerollBlackoutDistanceToGo";
	static public final long PrerollBlackoutDistanceToGo_Default = 2;
	static public final String ShowStartTimes = "show_start_times";
	static public final String LoadLatestToursAtLaunch = "loadLatestToursAtLaunch";
	static public final boolean LoadLatestToursAtLaunch_Default = false;
	static public final String IncludeSwitchStageAtMidnight = "includeSwitchStageAtMidnight";
	static public final boolean IncludeSwitchStageAtMidnight_Default = true;
	static public final String IncludeUseTabsKey = "includeUseTabsKey";
	static public final boolean IncludeUseTabsKey_Default = false;
	static public final String ShowSimulateGpsOnClient = "showSimulateGpsOnClient";
	static public final boolean ShowSimulateGpsOnClient_Default = true;

	/**
	 * Not final, unlike most keys here, so other code can reassign these key names at run time;
	 * the subscription methods read the field on every call, so a new name takes effect at the
	 * next lookup.
	 */
	static public String ProToMegaSubscriptionPurchaseID = "proToMegaSubscriptionPurchaseID";
	static public String MegaSubscriptionPurchaseID = "megaSubscriptionPurchaseID";
	static public String ExtraPurchaseIDs = "extraPurchaseIDs";
	/**
	 * Trial rules that updateTrialStatus applies only on the first free day: the stage counts only
	 * within freeHoursOnFirstDay hours of its start unless completeDayCountsTowardTrial is true,
	 * and the last stage of a multi-stage tour counts only when finalDayCountsTowardTrial is true.
	 */
	static public final String FreeHoursOnFirstDay = "freeHoursOnFirstDay";
	static public final long FreeHoursOnFirstDay_Default = 5;
	static public final String FinalDayCountsTowardTrial = "finalDayCountsTowardTrial";
	static public final boolean FinalDayCountsTowardTrial_Default = false;
	/**
	 * With false, updateTrialStatus never counts a bonus-race stage as a trial day.
	 */
	static public final String BonusRacesCountTowardTrial = "bonusRacesCountTowardTrial";
	static public final boolean BonusRacesCountTowardTrial_Default = true;
	static public final String CompleteDayCountsTowardTrial = "completeDayCountsTowardTrial";
	static public final boolean CompleteDayCountsTowardTrial_Default = false;

	static public final long LaunchUrlDelayHours_Default = 4;
	static public final String LaunchUrlDelayType_Default = "stage";
	static public final String MainTabNewsPageTitle = "main_tab_news_page_title";
	static public final String MainTabNewsTabTitle = "main_tab_news_tab_title";
	static public final String MainTabNewsURL = "main_tab_news_url";
	static public final String MainTabNewsItemURL = "main_tab_atom_url";
	static public final String MainTabNewsItemQueryString = "main_tab_atom_query_string";
	static public final String MainTabNewsItemDelay = "main_tab_atom_delay";
	static public final int MainTabNewsItemDelay_Default = 300;
	
	// Replay Time Messages
	static public final int ReplayMessageType_DistanceToGo = 0;
	/**
	 * Values stored under replay_message_type. DistanceToGo, declared just above, is 0, which is
	 * also ReplayMessageTypeKey_Default and the fallback in getReplayMessageType; NumValues is the
	 * count, one past the last valid value.
	 */
	static public final int ReplayMessageType_Distance = 1;
	static public final int ReplayMessageType_TimeEllapsed = 2;
	static public final int ReplayMessageType_TimeOfDay = 3;
	static public final int ReplayMessageType_NumValues = 4;
	
	static public final String ReplayMessageTypeKey = "replay_message_type";
	static public final int ReplayMessageTypeKey_Default = 0;
	static public final String ShowVirtualStandingsKey = "show_virtual_standings";
	static public final boolean ShowVirtualStandingsKey_Default = true;
	/**
	 * getHideTimeTrialStarters reads this same key with a literal default of true, matching
	 * HideStartersKey_Default.
	 */
	static public final String HideStartersKey = "hide_starters";
	static public final boolean HideStartersKey_Default = true;
	static public final String ShowSocialInLiveKey = "show_social_in_live";
	static public final boolean ShowSocialInLiveKey_Default = true;
	static public final String HighlightFavoriteRidersKey = "highlight_favorite_riders";
	static public final boolean HighlightFavoriteRidersKey_Default = true;
	static public final String HideMaps = "hide_maps";
	static public final boolean HideMaps_Default = false;
	static public final String ShowEstimatedArrivalsKey = "show_estimated_arrivals";
	static public final boolean ShowEstimatedArrivalsKey_Default = true;
	static public final String ShowOnlyLiveToursKey = "show_only_live_tours";
	static public final boolean ShowOnlyLiveToursKey_Default = false;
	static public final String ShowSameTimeIndicatorKey = "show_same_time_indicator";
	static public final boolean ShowSameTimeIndicatorKey_Default = true;
	static public final String ShowNotificationContentKey = "show_notification_content";
	static public final boolean ShowNotificationContentKey_Default = true;
	static public final String ForceEnglishKey = "force_english";
	static public final boolean ForceEnglishKey_Default = false;
	static public final String ConserveBatteryKey = "conserve_battery";
	static public final boolean ConserveBatteryKey_Default = false;
	static public final String DefineTodayInUserTimeZoneKey = "define_today_in_user_timezone";
	static public final boolean DefineTodayInUserTimeZoneKey_Default = false;
	static public final String PauseLiveStageOnLoadKey = "pauseLiveStageOnLoad";
	static public final boolean PauseLiveStageOnLoadKey_Default = false;
	static public final String DeactivateAppDuringVideo = "deactivate_app_during_video";
	static public final boolean DeactivateAppDuringVideo_Default = false;
	static public final String HideRiderPhotos = "hideRiderPhotos";
	static public final boolean HideRiderPhotos_Default = false;
	static public final String ShowHilightsInVideoTab = "showHighlightsInVideoTab";
	static public final String IgnoreGeoKey = "ignoreGeo";
	static public final String IncludeLanguagesMenu = "includeLanguagesMenu";
	static public final boolean IncludeLanguagesMenu_Default = false;
	static public final String IncludeHideStarters = "includeHideStarters";
	static public final boolean IncludeHideStarters_Default = true;
	static public final String ShowVideosTab = "show_videos_tab";
	static public final boolean ShowVideosTab_Default = false;
	static public final String ShowTourVideosInVideosTab = "show_tour_videos_in_videos_tab";
	static public final boolean ShowTourVideosInVideosTab_Default = false;
	static public final String ShowTourVideosInExtras = "show_tour_videos_in_extras";
	static public final boolean ShowTourVideosInExtras_Default = false;
	static public final String IncludePauseRaceWhenLoaded = "includePauseRaceWhenLoaded";
	static public final boolean IncludePauseRaceWhenLoaded_Default = true;

	// Display Flags
	static public final String ShowMaximumGradientsKey = "ProfileFragment.showMaximumGradients";
	/**
	 * These keys carry the profile fragment's name as a prefix; getDrawSegments and its siblings
	 * read the exact same strings as literals, with defaults equal to the _Default values here.
	 */
	static public final boolean ShowMaximumGradientsKey_Default = false;
	static public final String DrawSegmentsKey = "ProfileFragment.drawSegments";
	static public final boolean DrawSegmentsKey_Default = true;
	static public final String DrawGradientsKey = "ProfileFragment.drawGradients";
	static public final boolean DrawGradientsKey_Default = true;
	static public final String DrawDistanceBackwardsKey = "ProfileFragment.drawDistanceBackwards";
	static public final boolean DrawDistanceBackwardsKey_Default = true;
	static public final String IncludeDistanceOnProfileLabels = "includeDistanceOnProfileLabels";
	static public final boolean IncludeDistanceOnProfileLabels_Default = true;
	static public final String ShowEtaOnProfile = "showEtaOnProfile";
	static public final boolean ShowEtaOnProfile_Default = false;
	static public final String ShowReplayInVideoTab = "showReplayInVideoTab";
	static public final String NavigateToPath_PathKey = "path";

	// Fantasy
	static public final String Fantasy_Enabled = "fantasy_enabled";
	/**
	 * Fantasy parameter keys. In this class only fantasy_enabled_for_tour is read, by
	 * paramsChanged, which copies it to tour.fantasyCyclingEnabled.
	 */
	static public final String Fantasy_MaxGeneralRiders = "fantasy_max_gc_riders";
	static public final String Fantasy_MaxMountainsRiders = "fantasy_max_kom_riders";
	static public final String Fantasy_MaxSprintRiders = "fantasy_max_sprint_riders";
	static public final String Fantasy_ShowPickRiders = "fantasy_show_pick_riders";
	static public final boolean Fantasy_ShowPickRiders_Default = false;
	static public final String Fantasy_Terms_URL = "fantasy_terms_url";
	static public final String Fantasy_OfficialHours = "fantasy_official_hours";
	static public final long Fantasy_OfficialHours_Default = 1;
	static public final String Fantasy_OfficialDays = "fantasy_official_days";
	static public final long Fantasy_OfficialDays_Default = 0;
	static public final String Fantasy_AllowRegistrationBeforeUpgrade = "fantasy_allow_registration_before_upgrade";
	static public final boolean Fantasy_AllowRegistrationBeforeUpgrade_Default = true;
	static public final String Fantasy_TeamSize = "fantasy_team_size";
	static public final int Fantasy_TeamSize_Default = 7;
	static public final String Fantasy_RemoveRiderLimitsWhenRaceStarts = "fantasy_remove_limits_when_race_starts";
	static public final boolean Fantasy_RemoveRiderLimitsWhenRaceStarts_Default = true;
	static public final String Fantasy_Debug_Teams = "fantasy_debug_teams";
	static public final boolean Fantasy_Debug_Teams_Default = false;
	static public final String Fantasy_RequiresEmail = "fantasy_requires_email";
	static public final boolean Fantasy_RequiresEmail_Default = true;
	static public final String Fantasy_RequiresSpecialties = "fantasy_requires_specialities";
	static public final boolean Fantasy_RequiresSpecialties_Default = true;
	static public final String Fantasy_Enabled_For_Tour = "fantasy_enabled_for_tour";
	static public final boolean Fantasy_Enabled_For_Tour_Default = true;
	static public final String Fantasy_UseBibsForSelection = "fantasy_use_bibs_for_selection";
	static public final boolean Fantasy_UseBibsForSelection_Default = false;
	static public final String Fantasy_UseHashForSelection = "fantasy_use_hash_for_selection";
	static public final boolean Fantasy_UseHashForSelection_Default = false;
	static public final String Fantasy_ForceOpen = "fantasy_open";
	static public final boolean Fantasy_ForceOpen_Default = false;
	static public final String Fantasy_ForceClosed = "fantasy_closed";
	static public final boolean Fantasy_ForceClosed_Default = false;
	/**
	 * The delay constants in this group match the figures computed in updateVersionsDelay: 5 * 60
	 * = 300 for no stage today and for locked live data, 2 * 60 = 120 before the start window, 60
	 * * 60 in the background and 3 * 60 = 180 when conserving battery.
	 */
	static private final long PARAMS_INITIAL_TIMEOUT = 15;
    static private final long PARAMS_TIMEOUT = 0;
	static private final long APP_PARAMS_INITIAL_TIMEOUT = 15;
    static private final long APP_PARAMS_TIMEOUT = 0;
    static private final long NotLiveDelay = 5 * 60;
	static private final long NotRacingDelay = 2 * 60;
	static private final long NoLiveDataDelay = 5 * 60;
	static private final long DeactivatedDelay = 60 * 60;
	static private final long ConserveBatteryDelay = 3 * 60;

    static public final String ShowCustomizeTabsButton = "showCustomizeTabsButton";
    static public final boolean ShowCustomizeTabsButton_Default = false;
    public static final String RaceSituationShowRidersMinutesBeforeRace = "race_situation_show_riders_minutes_before_race";
    public static final long RaceSituationShowRidersMinutesBeforeRace_Default = 30;
    public static final String RaceSituationShowTimeTrialCountdown = "race_situation_show_time_trial_countdown";
    public static final String RaceSituationShowWelcomeBeforeStageStart = "race_situation_show_welcome_before_stage_start";
    public static final boolean RaceSituationShowWelcomeBeforeStageStart_Default = false;
    public static final String RaceSituationShowTimeTrialAfterResults = "race_situation_show_time_trial_after_results";
	public static final boolean RaceSituationShowTimeTrialAfterResults_Default = true;

	/**
	 * Overall standings go to the tour; stage standings go to the stage carried by the event. A
	 * stage standings event must be a StageEvent or the cast fails.
	 * The stage branch casts to StageEvent; the tour branch does not need one.
	 */
	class StandingsLoaderHandler implements IEventListener{
		public void handleEvent(Event event)	{
			// Both event types come from standingsLoader, which addListeners registers for exactly
			// these two types.
			if( event.type.equals("StandingsLoader_StandingsLoaded") ){ 
				tour.standingsLoaded( (Standings)event.data );
			}
			else if( event.type.equals("StandingsLoader_StageStandingsLoaded") ){ 
				((StageEvent)event).stage.standingsLoaded( (Standings)event.data );
			}
		}
	}

	/**
	 * Forwards provisional results to the tour. The handler is registered only on
	 * provisionalResultsLoader, and any other event type reaching it is ignored.
	 */
	class ProvisionalResultsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("ProvisionalResultsLoader_ProvisionalResultsLoaded")) {
				tour.provisionalResultsLoaded((ProvisionalResults)e.data);
			}
		}
	}

	/**
	 * Both FantasyStandingsLoader instances dispatch the same event type. This handler is attached
	 * only to fantasyStandingsLoader and the next one only to fantasySeasonStandingsLoader, and
	 * that pairing is the only thing that tells race standings from season standings.
	 */
	class FantasyStandingsLoaderHandler implements IEventListener{//does not do season standings
		public void handleEvent(Event event){
			if( event.type.equals("FantasyStandingsLoader_StandingsLoaded") ){
				tour.fantasyStandingsLoaded(((FantasyStandings)event.data));
			}
		}
	}

	class FantasySeasonStandingsLoaderHandler implements IEventListener{//does not do race standings
		public void handleEvent(Event event){
			if( event.type.equals("FantasyStandingsLoader_StandingsLoaded") ){
				tour.fantasySeasonStandingsLoaded((FantasyStandings)event.data);
			}
		}
	}

	/**
	 * A completed load and a load error both end in paramsLoaded, because paramsError forwards
	 * there, so a failed params download still lets the tour be announced. Later changes to the
	 * dictionary run paramsChanged.
	 */
	class ParamsListener implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("KeyValueLoader_Error") ){ 
				paramsError();
			}
			else if( event.type.equals("KeyValueLoader_Loaded") ){
				paramsLoaded();
			}
			else if( event.type.equals("KeyValueDictionary_Changed") ){ 
				paramsChanged();
			}
		}
	}

	/**
	 * Same routing for app params. It is attached in the constructor rather than in addListeners,
	 * so the removeListeners call in unloadTour does not detach it, and app params stay wired
	 * across tour reloads.
	 */
	class AppParamsListener implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("KeyValueLoader_Loaded") ){
				appParamsLoaded();
			}
			else if( event.type.equals("KeyValueDictionary_Changed") ){
				appParamsChanged();
			}
			else if( event.type.equals("KeyValueLoader_Error") ){
				appParamsError();
			}
		}
	}

	/**
	 * Casts every event to StageEvent before checking its type, so only StageEvents may be
	 * dispatched with these types. An empty route is reported through setRouteLoadedButEmpty
	 * rather than through setRoute with no points.
	 */
	class RouteLoaderHandler implements IEventListener{
		public void handleEvent(Event event){
			Stage stage = ((StageEvent)event).stage;
			if( event.type.equals("TourLoader_RouteLoaded") ){
				stage.course.setRoute( (CoursePoint[])event.data );
			}
			else if( event.type.equals("TourLoader_RouteEmpty") ){
				stage.course.setRouteLoadedButEmpty();
			}
		}
	}

	/**
	 * Both outcomes meet in geoLoaded, because geoError sets geoHadError and forwards there;
	 * downstream steps wait for either geoHasLoaded or geoHadError.
	 */
	class GeoListener implements IEventListener{
		public void handleEvent(Event event){
			if( event.type.equals("GeoChecker_Error") ){ 
				geoError();
			}
			else if( event.type.equals("GeoChecker_Loaded") ){
				geoLoaded();
			}
		}
	}

	/**
	 * Runs on each Tracker_TickTock. TickTockTask posts one every 60 s, and activated posts one
	 * straight away. The handler is registered in addListeners, so ticks are no longer handled
	 * once unloadTour has removed it.
	 */
	class TickTockHandler implements IEventListener {
		public void handleEvent(Event event){
			updateTodaysStage();
			updateVersionsDelay();
			updateFantasyRegistration();
			lookForServerIssues();
		}
	}

	/**
	 * Acts only on success: when purchaseOkay rejects a completed transaction, videoPurchaseStatus
	 * keeps its previous value.
	 */
	class VideoPurchaseListener implements IEventListener {
		public void handleEvent(Event event){
			if( videoPurchaseManager.purchaseOkay() ){
				setVideoPurchaseStatus(3);
			}
		}
	}

	class TourVideosLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("VideosLoader_VideosLoaded")) {
				// Raw cast. The element type is not checked here; a mismatch only shows up when
				// elements are read.
				// tour starts as null, so this handler and the tour handlers below throw
				// NullPointerException if an event arrives before tour is set.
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
			dispatchEvent(TipTransactionCompleted);
		}
	}

	/**
	 * Added lazily by initVideoPurchasing when purchase or free country lists exist but the
	 * country code is not known yet; on GeoChecker_Loaded it applies those lists.
	 */
	class GeoForVideoPurchaseHandler implements IEventListener{
		public void handleEvent(Event event){
			if( event.type.equals("GeoChecker_Loaded") ) {
				updateVideoPurchaseRules();
			}
		}
	}
	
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
	 * $REGION$ is replaced with the current region in getSponsorInfo; e.g. region eu reads
	 * sponsor_info_eu.
	 */
	public static final String SponsorInfoKey = "sponsor_info_$REGION$";
	/**
	 * Entry in the sponsor info; when its value is "true" in any case, initSubscriptionPurchasing
	 * dispatches EnableAdvertising.
	 */
	public static final String SponsorHasBanner = "banner";
	public static final String SponsorImageTemplate = "sponsor_$SIZE$_$REGION$@2x.png";
	public static final String SponsorImageShowTimeSeconds = "sponsor_image_show_time_seconds";
	public static final String SponsorImageHideOnTimerTimeSeconds = "sponsor_image_hide_on_timer_time_seconds";
	public static final String SponsorImageHideOnClick = "sponsor_image_hide_on_click";			// Hide the sponsor image when it's clicked
	public static final String SponsorImageHideOnClickTimeSeconds = "sponsor_image_hide_on_click_time_seconds";		// How long to hide the sponsor image after it's clicked
	public static final String SponsorRightButtonTitle = "rightButtonTitle";						// Right button text
	public static final String SponsorRightButtonURL = "rightButtonURL";
	/**
	 * UserDefaults key written by authorizeSubscriptionWithoutPurchase and read back by
	 * subscriptionAuthorizedWithoutPurchase, so a sponsor grant persists across launches.
	 */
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
	 * Package-private, unlike the other event names. TickTockTask and activated dispatch the same
	 * string, and addListeners hooks tickTockHandler to it.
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
	 * Not final. daysOfFreeCoverageOffered reads this key name on each call and falls back to
	 * config.subscriptionNumFreeDays.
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
	public static final Boolean UseServerImagesTimestamp_Default = false;
	public static final Boolean CheckForSharedJerseyImagesAtLaunch_Default = true;
	public static final String UseTranslatedLanguagesKey = "use_translated_languages";
	public static final boolean UseTranslatedLanguagesKey_Default = true;
	public static final String VideoAuthorizedWithoutPurchaseKey = "VideoAuthorizedWithoutPurchase";
	/**
	 * Comma-separated country codes that checkGeoChecker copies into geoChecker before each check,
	 * falling back to config.allowedCountries and config.blockedCountries.
	 */
	public static final String VideoAllowedCountriesKey = "video_allowed_countries";
	public static final String VideoBlockedCountriesKey = "video_blocked_countries";
	public static final String VideoBlockedMessageKey = "video_geo_blocked_message";
	public static final String VideoBlockedShowAlertKey = "video_geo_blocked_show_alert";
	public static final boolean VideoBlockedShowAlert_Default = false;
	public static final String VideoBlockedShowTabKey = "video_geo_blocked_show_tab";
	public static final boolean VideoBlockedShowTab_Default = false;
	/**
	 * Comma lists compared exactly against geoChecker.countryCode in updateVideoPurchaseRules,
	 * case-sensitive and without trimming; when both lists are set, the free list wins.
	 */
	public static final String VideoFreeCountriesKey = "video_free_countries";
	public static final String VideoProductIDKey = "video_productid_android";
	public static final String VideoPurchaseCompleted = "Tracker_VideoPurchaseCompleted";
	public static final String VideoPurchaseCountriesKey = "video_purchase_countries";
	public static final String VideoPurchaseUpdated = "Tracker_VideoPurchaseUpdated";
	public static final String VideoStartTimeFudge = "videoStartTimeFudgeMinutes";
	public static final long VideoStartTimeFudge_Default = 15;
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
	 * Created on the first getInstance call, under the class lock.
	 */
	private static Tracker instance = null;
	/**
	 * Static logging switches: sDebug gates the error logs and sDebugLoad gates the trace of load
	 * steps.
	 */
	public static boolean sDebug = false;
	public static boolean sDebugLoad = false;

    //region Description
    /**
     * VARIABLE - whether the config has loaded.
     */
    //endregion
    public boolean configLoaded = false,
            replayEnabled;
	/**
	 * Event names. They are not final, unlike the Tracker_ names, and setReplayTime and
	 * setReplayPaused dispatch through these fields, so any reassignment changes what listeners
	 * must register for.
	 */
	public static String ReplayActiveChanged		= "replayActiveChanged";
	public static String ReplayPausedChanged		= "replayPaused";
	public static String ReplayTimeChanged			= "replayTimeChanged";
	
	/**
	 * Parameter key checked by setReplayTimeFromUserAction and userClickedAtDistance, with
	 * config.userCanStartDataReplay as fallback; when it is false, the user cannot start data
	 * replay.
	 */
	public static String UserReplayEnabledKey = "userReplayEnabled";
	
	public static final String TimeTrialLastRidersCount = "timeTrialLastRidersCount";
	public static final int TimeTrialLastRidersCount_Default = 3;

  /**
   * Entries are bare names with no path separators.
   * These are relative to the versions manager's local root and are removed by reloadRaceData.
   */
  public static String[] filesToDelete = {
    "versions.xml"
  };
  /**
   * Directory names under the same root. reloadRaceData deletes each one recursively and ignores
   * an IOException for any single directory.
   */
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
	
	/**
	 * KEYNUMBER is replaced by the stage's key number: checkForCancellations reads
	 * stage_N_cancelled and checkForStageFinishTimes reads startTime_stage_N.
	 */
	public static final String StageCancelledTemplate = "stage_KEYNUMBER_cancelled";
	public static final String StageMapImageUrlPattern = "stage_KEYNUMBER_map_image_url";
	public static final String StageProfileImageUrlPattern = "stage_KEYNUMBER_profile_image_url";
	public static final String StageResultsIncludesFantasyPointsStartTimeUTC = "stageResultsIncludesFantasyPointsStartTimeUTC";
	public static final long StageResultsIncludesFantasyPointsStartTimeUTC_Default = 1692541424000L;
	public static final String StartTimeTemplate = "startTime_stage_KEYNUMBER";

	/**
	 * Not final. subscriptionProductID and getSubscriptionYear look up whatever key name these
	 * fields hold at call time.
	 */
	public static String SubscriptionPurchaseID = "subscriptionPurchaseID";
	public static final String SubscriptionTransactionCompleted = "Tracker_SubscriptionTransactionCompleted";
	public static String SubscriptionYear = "subscriptionYear";
	/**
	 * Private and not final; only this class can change these keys.
	 * These strings are keys for values kept in UserDefaults across runs; changing them makes
	 * saved values unreadable under the new key.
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
	/**
	 * Not assigned anywhere in this class. Whatever it holds when initVideoPurchasing,
	 * initSubscriptionPurchasing or initTipPurchasing runs is what PurchaseManager.init receives.
	 */
	public Context context;
	//region Description
	/**
	 * The current tour - defines the stages and riders.
	 */
	//endregion
	public Tour tour = null;
	
	/**
	 * Set when configLoaded starts the app params load; later configLoaded calls do not start
	 * another load while it stays true.
	 */
	boolean appParamsStarted;

	/**
	 * Starts true, and unloadTour sets it back to true. checkGeoChecker replaces it with the geo
	 * check result (or with true when forceGeoOkay is set) and publishes it to
	 * Stage.includeVideoReplay.
	 */
	public boolean geoOkay = false;
	/**
	 * Set true the first time checkGeoChecker publishes a result; unloadTour does not clear it.
	 */
	public boolean geoOkayReady = false;

	/**
	 * When true, checkGeoChecker treats the geo check as passed whatever the checker found.
	 */
	public boolean forceGeoOkay = false;
	private boolean analyticsSetUp;				// Set to true if analytics has been set up
	private String appName;
	private String fantasyNationalityCode;
	private GeoForVideoPurchaseHandler geoForVideoPurchaseHandler;
	/**
	 * geoHadError and geoHasLoaded make geoError and geoLoaded run their bodies at most once while
	 * the flags stay set; the purchase and region steps test them to know that geo is settled.
	 */
	boolean geoHadError;
	boolean geoHasLoaded;
	/**
	 * Sponsor region. It stays null until checkForSponsorRegion restores a saved region or
	 * computes one, and it is used as a suffix in parameter lookups.
	 */
	private String region;
	private boolean regionLoaded;
	/**
	 * Repeating main-thread task from TaskUtils that advances the replay time. It is non-null only
	 * while a replay started with startTimer is running.
	 */
	private Timer replayTimer;
	private UciTeams uciTeams;
	private TourLoader uciTourLoader;
	private VersionsManager uciVersionsManager;
	/**
	 * Timer for the 60-second tick. It is null when stopped, which startUpdateTimer tests so that
	 * it never creates a second timer.
	 */
	Timer updateTimer;
	boolean versionsHasLoaded;
	boolean waitForParamsAtLaunch;
	/**
	 * When non-null, geoLoaded writes this over the detected country code before anything reads
	 * the code.
	 */
	public String geoOverride = null;

    //region Description
    /**
     * VARIABLE - default for whether the update rate is adjusted around today's stage;
     * the adjustUpdateRateForLive param overrides it.
     */
    //endregion
    public boolean adjustUpdateRateForLive = true,
            haveInitializedSubscriptionPurchase,
            disableDataReplay = false;
	/**
	 * Skips subscription handling: initSubscriptionPurchasing grants status 3 at once, and
	 * updateTrialStatus and initializeLiveUpdateStatus leave the state alone.
	 */
	public boolean ignoreSubscriptions = false;
	public boolean hideUseEnglishMenus = false;
	public boolean hideUseTranslatedLanguages = false;
	public String castMediaReceiverApplicationID = null;
	public boolean castMediaReceiverSupportsDAI = false;
	
	/**
	 * When true, a tour whose isOver flag is set is visible without a subscription; see
	 * userCanSeeLiveData and cases 0 and 1 of setSubscriptionPurchaseStatus.
	 */
	public boolean userCanSeeOldTours = true;

	/**
	 * Local fallbacks for the userCanSee...Free parameters. For each basic feature,
	 * updateLiveUpdatesEnabled ORs the parameter value with liveUpdatesEnabled.
	 */
	public boolean userCanSeeStandingsFree = false;
	public boolean userCanSeeResultsFree = false;
	public boolean userCanSeeSummaryFree = false;
	public boolean userCanSeeInterviewsFree = false;
	public boolean userCanSeeVideosFree = false;
	public boolean userCanSeeTourVideosFree = false;
	public boolean userCanSeePhotosFree = false;
	public boolean userCanSeeCommentaryFree = false;

	/**
	 * Same pattern for features that may need the top tier; the matching ...RequiresMega flag
	 * below decides whether a plain subscription is enough.
	 */
	public boolean userCanSeeRiderDataFree = false;
	public boolean userCanSeeTimeInBreaksFree = false;
	public boolean userCanSeeVideoReplayFree = false;
	public boolean userCanSeeLiveVideoFree = false;
	public boolean userCanSeeTimeTrialResultsFree = false;
	public boolean userCanSeeGpsFree = false;
	public boolean userCanSeeDataReplayFree = false;
	public boolean userCanSeeAnalysisFree = false;

	public boolean userCanSeeFantasyFree = false;
	public boolean userCanSeeStageWinsFree = false;
	public boolean userCanSeeSpecialtiesFree = false;
	public boolean userCanSeeVirtualStandingsFree = false;
	public boolean userCanSeeProvisionalResultsFree = false;
	public boolean userCanSeeNotificationsFree = false;
	/**
	 * Used by the visibility formulas in updateLiveUpdatesEnabled; seven of these flags are also
	 * copied onto the tour there.
	 */
	public boolean analysisRequiresMega = true;
	public boolean dataReplayRequiresMega = true;
	public boolean virtualStandingsRequiresMega = true;
	public boolean provisionalResultsRequiresMega = false;
	public boolean riderDataRequiresMega = true;
	public boolean timeInBreaksRequiresMega = true;
	public boolean fantasyRequiresMega = true;
	public boolean stageWinsRequiresMega = true;
	public boolean specialtiesRequiresMega = false;

	/**
	 * Set true by reloadKeepMoreTabActive just before it reloads.
	 */
	public boolean hackToPreventResettingMoreTabDuringReload = false;

	/**
	 * getNextTour scans this list from the front and returns the first entry that qualifies, so
	 * the list order decides the result.
	 */
	public ArrayList<Tour> toursOldToNew = new ArrayList<>();

	/**
	 * Switches the access rules from subscriptions to sign-in. userCanSeeLiveData,
	 * userCanSeeMegaFeature, initSubscriptionPurchasing and initializeLiveUpdateStatus test it
	 * first, and liveUpdatesRequireLogin then decides whether live data needs sign-in at all.
	 */
	public boolean loginRequired = false;
	public boolean loginRequiredForVideos;
	public boolean loginRequiredForVideoReplay;
	public boolean liveUpdatesRequireLogin = false;

	/**
	 * Starts at 0. VideoPurchaseListener moves it to 3 through setVideoPurchaseStatus after a
	 * successful purchase.
	 * Purchase states are plain ints. The subscription code shown here only ever moves between 1
	 * and 3, both set alongside a purchaseOkay check or a login result.
	 */
	public int videoPurchaseStatus = 0;  // 0 uninitialized, 1 no, 3 yes
	// SUBSCRIPTION
	private int subscriptionPurchaseStatus = 0;  // 0 uninitialized, 1 no, 3 yes, 4 trial

	//region Description
	/**
	 * The current config.
	 */
	//endregion
	public Config config = null;
	private Config uciConfig;
	/**
	 * Copied from the geo checker in geoLoaded; used as lookup suffixes and for sponsor matching.
	 */
	public String countryCode;
	public String stateCode;
	
	public String languageOverride = "";
	public String appLanguagesString = "";
	/**
	 * When true, tryToAnnounceTourLoaded copies the tour id into Analytics.tour_id.
	 */
	public boolean includeTourInAnalyticsReports				= false;
	
	public boolean fantasyCyclingEnabled = true;
	/**
	 * Edge flag for lookForServerIssues, so that UpdatesHaveStopped and UpdatesHaveStarted each
	 * fire once per change of state.
	 */
	private boolean updatesStoppedReported = false;
	boolean stageOverride;
	/**
	 * simulateTrialDays makes updateTrialStatus add one trial day on every call, and activated
	 * calls it on each return. simulateTrialExpired makes most subscription checks answer as if
	 * the trial were over and nothing had been bought.
	 */
	public boolean simulateTrialDays = false;

	public boolean simulateTrialExpired = false;

    //region Description
    /**
     * VARIABLES - load and lifecycle state flags.
     */
    //endregion
    boolean everythingHasLoaded,
            hasBeenDeactivated,
            paramsHasLoaded,
            appParamsHasLoaded,
            reloadHasBeenRequested;

	/**
	 * Video purchase setup runs once per tour: unloadTour clears this flag so that the next tour
	 * runs it again.
	 */
	private boolean haveInitializedVideoPurchase;
	/**
	 * Set on the first initTipPurchasing call after params load. Unlike the video and subscription
	 * flags, unloadTour does not clear it.
	 */
	public boolean haveInitializedTipPurchase;

	/**
	 * Each handler is created once and reused, so every remove call in removeListeners and
	 * unloadTour passes the same object that was added.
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

	/**
	 * Kept so that getUciTeams can pass the setting on to the separate config it builds.
	 */
	private boolean useLocalHostForData = false;
	private String[] appLanguages = new String[0];
	/**
	 * Device or app language, "en" by default. It is used as a lookup suffix and as the base
	 * choice in getLanguageToUseEnglishRequired.
	 */
	private String language = "en";
	/**
	 * Makes checkGeoChecker announce GeoLoaded the first time it has a result, even when geoOkay
	 * did not change.
	 */
	private boolean geoLoadedAnnounced = false;
	/**
	 * metric is cached from UserDefaults on the first getMetric call; metricDefaultValue only
	 * matters before that first read.
	 */
	private boolean metric = true;
	private boolean metricLoaded = false;
	private boolean metricDefaultValue = true;
	private String forcedLanguage = "";
	/**
	 * Captured from config.versionsDelay by updateVersionsDelay while this is still 0; it is the
	 * lowest delay any later calculation can settle on, except for the halving near the finish.
	 */
	private long originalVersionsDelay = 0L;
	private boolean lastFantasyRegistrationValue = false;
	private boolean lastOfficialFantasyRegistrationValue = false;
	private boolean haveInitializedFantasyRegistrationValue = false;
	/**
	 * Created eagerly, so it is never null before the first assignment.
	 * Highest-priority parameter source, checked last at each step.
	 */
	private KeyValueDictionary debugParams = new KeyValueDictionary();
	/**
	 * Time of the last reset of the server-issue clock; lookForServerIssues does nothing while it
	 * is 0.
	 */
	private long lastUpdateTime = 0L;
	/**
	 * Set once any product list has been handed to a PurchaseManager; hasPurchases returns it.
	 */
	private boolean hasInAppPurchases = false;
	private final String FreeTrial_DaysUsed_Key;
	private final String FreeTrial_DaysReported_Key;
	private final String FreeTrial_LastStageDate_Key;
	private IEventListener subscriptionDetailsListener;

    /**
     * Only relays product details from the subscription manager; no state changes here.
     */
    private class SubscriptionDetailsListener implements IEventListener {
        public void handleEvent(Event event) {
            dispatchEvent("Tracker_SubscriptionDetailsAvailable");
        }
    }

	/**
	 * When a returned purchase no longer checks out, the status drops to 1 before the event fires,
	 * so listeners see the new status. Any exception from the check is swallowed.
	 */
	private class SubscriptionReturnedListener implements IEventListener{
		public void handleEvent(Event event){
			try{
				if( subscriptionPurchaseManager.purchaseOkay() == false ){
					setSubscriptionPurchaseStatus(1);
					dispatchEvent("Tracker_SubscriptionReturned");
				}
			}catch(Exception e){}
		}
	}

	/**
	 * Dispatches before lowering the status, so SubscriptionExpired listeners still read the old
	 * status. Exceptions are swallowed.
	 */
	private class SubscriptionExpiredListener implements IEventListener{
		public void handleEvent(Event event)	{
			try{
				if( subscriptionPurchaseManager.purchaseOkay() == false ){
					dispatchEvent("Tracker_SubscriptionExpired");
					setSubscriptionPurchaseStatus(1);
				}
			}catch(Exception e){}
		}
	}

	/**
	 * Completion is announced in every case, but the status moves to 3 only when purchaseOkay
	 * confirms the purchase.
	 */
	private class SubscriptionTransactionCompletedListener implements IEventListener{
		public void handleEvent(Event event)	{
			if( subscriptionPurchaseManager.purchaseOkay() )
				setSubscriptionPurchaseStatus(3);
			dispatchEvent("Tracker_SubscriptionTransactionCompleted");
		}
	}

	/**
	 * Records a purchase for the current subscription year, after which daysOfFreeCoverageOffered
	 * returns 0 for that year.
	 */
	private class SubscriptionPurchaseSuccessfulListener implements IEventListener{
		public void handleEvent(Event event)	{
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
     * A successful restore also records a purchase for the year, which ends trial days just as a
     * new purchase does.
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

    /**
     * Added to the tour at the end of tryToAnnounceTourLoaded and removed in unloadTour.
     */
    private class TodaysStageChangedListener implements IEventListener {
        public void handleEvent(Event event) {
            todaysStageChanged();
        }
    }
    private IEventListener subscriptionReturnedListener;
    private IEventListener subscriptionExpiredListener;
    private IEventListener subscriptionTransactionCompletedListener;
    private IEventListener subscriptionPurchaseSuccessfulListener;
    private IEventListener subscriptionPurchaseFailedListener;
    private IEventListener subscriptionRestoreSuccessfulListener;
    private IEventListener subscriptionRestoreFailedListener;
    private IEventListener todaysStageChangedListener;

    /**
     * Master switch that updateLiveUpdatesEnabled ORs into each feature flag. It starts true, and
     * unloadTour resets it to true.
     */
    private boolean liveUpdatesEnabled;
    /**
     * Replay limits in milliseconds, set in the constructor to 5000 and 15000: a requested time
     * within 5 s of now ends replay, and a change smaller than 15 s is ignored unless limits are
     * bypassed.
     */
    private long minimumReplayLiveWindow;
    private long minimumReplayTimeChange;
    /**
     * Replayed UTC time in milliseconds, or 0 when not replaying; replayActive mirrors replayTime
     * > 0 after each accepted change.
     */
    private long replayTime;
    private boolean replayActive;
    private boolean userReplayActive;
    /**
     * Source of the last accepted replay change; this class sets "user" and "timer". While it is
     * "video", timer ticks are refused unless limits are bypassed.
     */
    private String whatIsInControlOfReplay;
    /**
     * Multiplier applied to the elapsed wall time in replayTickTock; 1.0 replays in real time.
     */
    private double replaySpeed;
    /**
     * Wall time that the replay timer last advanced from. It is reset on each accepted tick and
     * when replay is unpaused.
     */
    private long replayTimerStartTime;
    private long replayTimerDelay;
    /**
     * A distance click waiting for its stage's replay data; cleared after replayAvailableListener
     * repeats the click.
     */
    private double _userClickedAtDistanceReplayAvailablePendingDistance;
    private Stage _userClickedAtDistanceReplayAvailablePendingStage;
    private boolean _replayPaused;

    IEventListener replayAvailableListener;

    /**
     * Loaders owned by this object. Most are reset in unloadTour, configured from the config in
     * configLoaded and given the tour in tryToAnnounceTourLoaded.
     */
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
    //region Description
    /**
     * Parameter sources; lookups also try the key with appName, region, country,
     * state, language and platform suffixes.
     */
    //endregion
    KeyValueDictionary params;
    /**
     * paramsLoader fills params for each tour and is reset along with it. appParamsLoader fills
     * appParams from config.appParamsURL and keeps its cache under app_params.
     */
    KeyValueLoader paramsLoader;
    KeyValueDictionary appParams;
    KeyValueLoader appParamsLoader;
    GeoChecker geoChecker;
    /**
     * Last state given to setNetworkConnected, so that only real changes act.
     */
    boolean networkConnected;
    /**
     * Copied from config.useVersions in configLoaded. It decides whether the loaders get the
     * versions manager and whether versions load before params and the tour.
     */
    boolean useVersionManager;
    /**
     * Copied to tour.shouldPreloadData right after the TourLoaded dispatch; the tour's own flag is
     * held false until then.
     */
    boolean shouldPreloadData;

    /**
     * Marks the tour file as done; the tour is adopted only later, once tryToAnnounceTourLoaded
     * also sees params and app params.
     */
    boolean tourHasLoaded;

    /**
     * True from loadCommonCode until the tour is announced or a config or tour error occurs. While
     * it is true, a second load and unloadTour both return early.
     */
    boolean tourLoading;

    /**
     * Separate managers for the video pass, subscriptions and tips; only the tip manager allows
     * repeat purchases.
     */
    private PurchaseManager videoPurchaseManager;
    private PurchaseManager subscriptionPurchaseManager;
    private PurchaseManager tipPurchaseManager;

    /**
     * Creates the single instance lazily under the class lock; every call takes the lock,
     * including calls after creation.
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
     * Wires only what must outlive tour reloads: login handling and the app-params listeners are
     * added here, while loader listeners wait for addListeners at each load. appParamsHasLoaded
     * starts true, so the announce gate waits on app params only when configLoaded actually starts
     * their load.
     */
    private Tracker() {
        addEventListener(LoginRequested, loginRequestHandler);
        addEventListener(LogoutRequested, loginRequestHandler);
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
                // Removes itself first, so a later availability change on the same stage cannot
                // repeat the click.
                _userClickedAtDistanceReplayAvailablePendingStage.removeEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
                userClickedAtDistance(_userClickedAtDistanceReplayAvailablePendingDistance, _userClickedAtDistanceReplayAvailablePendingStage);
                _userClickedAtDistanceReplayAvailablePendingStage = null;
                _userClickedAtDistanceReplayAvailablePendingDistance = 0.0;
            }
        };
        // Shared config used for the main tour; getUciTeams builds its own separate Config.
        config = Config.getInstance();
        versionsManager = new VersionsManager();
        tourLoader = new TourLoader();
        standingsLoader = new StandingsLoader();
        provisionalResultsLoader = new ProvisionalResultsLoader();
        fantasyStandingsLoader = new FantasyStandingsLoader();
        fantasySeasonStandingsLoader = new FantasyStandingsLoader();
        resultsLoader = new ResultsLoader();
        playsLoader = new PlaysLoader();
        reportsLoader = new ReportsLoader();
        photosLoader = new PhotosLoader();
        videosLoader = new VideosLoader();
        tourVideosLoader = new TourVideosLoader();
        breakInfosLoader = new BreakInfosLoader();
        gpsLoader = new GpsLoader();
        timeTrialResultsLoader = new TimeTrialResultsLoader();
        twitterLoader = new TweetsLoader();
        params = new KeyValueDictionary();
        paramsLoader = new KeyValueLoader();
        appParams = new KeyValueDictionary();
        appParams.addEventListener("KeyValueDictionary_Changed", appParamsListener);
        appParamsLoader = new KeyValueLoader();
        appParamsLoader.addEventListener("KeyValueLoader_Loaded", appParamsListener);
        appParamsLoader.addEventListener("KeyValueLoader_Error", appParamsListener);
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
        tipPurchaseManager.multiplePurchasesOkay = true;
        appParamsHasLoaded = true;
    }

    /**
     * Login state is kept in UserDefaults, so it survives restarts; it reads false when never set.
     */
    public boolean getLoginSuccessful() {
        return(UserDefaults.getInstance().getBoolean("loginSuccessful", false));
    }

    /**
     * The flag is stored before setLiveUpdatesEnabled and setSubscriptionPurchaseStatus run. Both
     * can reach getLoginSuccessful through userCanSeeLiveData, so they see the new value. The
     * status becomes 3 on login and 1 on logout.
     */
    public void setLoginSuccessful(boolean loginSuccessful) {
        UserDefaults.getInstance().setBoolean("loginSuccessful", loginSuccessful);
        setLiveUpdatesEnabled(loginSuccessful);
        setSubscriptionPurchaseStatus(loginSuccessful ? 3 : 1);
        dispatchEvent("LoginChanged");
    }
    
    /**
     * Only raises the event; loginRequestHandler, registered in the constructor, does the work.
     */
    public void loginRequested() {
        dispatchEvent("LoginRequested");
    }

    public void logoutRequested() {
        dispatchEvent("LogoutRequested");
    }

    /**
     * LoginRequested opens the sign-in screens from the current activity (their result comes back
     * through handleActivityResult); LogoutRequested forgets the session.
     */
    private final IEventListener loginRequestHandler = new IEventListener() {
        // Logout clears the session id before storing the logged-out state. Login needs a current
        // activity from BaseApplication; with a null activity, startActivityForResult throws
        // NullPointerException.
        public void handleEvent(Event event) {
            if (event.type.equals(LogoutRequested)) {
                SbsVideoHelper.sbsSessionID = "";
                setLoginSuccessful(false);
                return;
            }
            Activity activity = BaseApplication.getInstance().getActivity();
            activity.startActivityForResult(LoginActivity.loginIntent(activity), LoginRequestCode);
        }
    };

    /**
     * Attaches the loader listeners for one load. loadCommonCode calls it right after unloadTour
     * has detached the previous set, so each listener is added once per load. The last line hooks
     * the tick handler to this object's own event.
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
        addEventListener("Tracker_TickTock", tickTockHandler);
    }

    /**
     * Runs early in unloadTour, before the loaders are reset and before tour is cleared. Several
     * of these handlers dereference tour, which is null after unloadTour, so a result forwarded
     * after that point would throw.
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
     * Needs tour to be set, since each entry is compared with tour.tour_id. Among tours with live
     * coverage it returns the first in list order that is live now or has not started yet; e.g.
     * with A (started, not live), B (live) and C (future), B is returned. Tours without live
     * coverage are skipped, and null means none qualify.
     */
    public Tour getNextTour() {
        long epochTimeMilliseconds = System.currentTimeMillis();
        for(Tour tour_ : toursOldToNew) {
            if(tour_.tour_id == tour.tour_id) {
                continue;
            }
            if(tour_.hasLiveCoverage) {
                if(tour_.isLive) {
                    return(tour_);
                }
                if(tour_.startTime < epochTimeMilliseconds) {
                    continue;
                }
                return(tour_);
            }
        }
        return(null);
    }

  /**
   * Also forwarded to config at once; the stored copy lets getUciTeams apply the same setting to
   * the config it creates later.
   */
  public void setUseLocalHostForData(boolean useLocal) {
    useLocalHostForData = useLocal;
    config.setUseLocalHostForData(useLocal);
  }

  public boolean getParamsHasLoaded() {
    return paramsHasLoaded;
  }

  /**
   * Once the tour has started, start times always show. Before that, the show_start_times
   * parameter decides, falling back to whether the tour's stored stage times look usable.
   */
  public boolean getShowStartTimes() {
    // See if we have already transitioned
    if (tour == null || tour.hasStarted)
      return true;
    
    // See if times have been stored on the server
    boolean fallback = tour.stageTimesSeemOkay();
    return getParamBooleanForKey("show_start_times", fallback);
  }

  public String[] getAppLanguages() {
    return appLanguages;
  }

  public void setAppLanguages(String[] langs) {
    appLanguages = langs;
  }

  /**
   * Sets the language used as a parameter suffix and in the language choice; it does not reload
   * the tour by itself.
   */
  public void setLanguage(String lang) {
    this.language = lang;
  }

  public String getLanguage() {
    return language;
  }
  
  /**
   * Posts the request to the main thread, with the id boxed as a Long in the event data; the
   * actual loading is left to whoever listens.
   */
  public void requestTourLoad(long tourID ) {
    dispatchEventOnMainThread("Tracker_LoadTourRequested", new Long(tourID));
  }
  
  /**
   * Does nothing without a current tour; otherwise it flags the reload and runs load with the
   * bundled config.
   */
  private void reloadKeepMoreTabActive() {
    if (this.tour != null) {
      hackToPreventResettingMoreTabDuringReload = true;
      this.load();
    }
  }

  public void reload() {
    if (this.tour != null) {
      this.load();
    }
  }

  /**
   * Full load: loadCommonCode clears the old tour and arms the listeners, then the bundled config
   * is requested. Everything after that continues from the Config_Loaded or Config_Error event.
   */
  public void load() {
    if (sDebugLoad)
      LogUtils.log("Tracker.load");
    if (!loadCommonCode())
      return;
    if (sDebugLoad)
      LogUtils.log("Tracker.loadConfig");
    this.config.loadString(getConfigURL());
  }
  
  /**
   * Passes a null config URL, leaving the choice of source to Config.loadWithTourID.
   */
  public void loadWithJustTourID (long tourID) {
    loadWithTourID(tourID, null);
  }
  
  public void loadWithConfigAndTourID(long tourID) {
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
  
  /**
   * Skips the versions file. configLoaded is called directly instead of waiting for Config_Loaded,
   * so whatever loadWithTourID sets up must be usable at once; useVersions is cleared first
   * because configLoaded copies it.
   */
  public void loadWithTourIDNoVersions(long tourID) {
    if (sDebugLoad)
      LogUtils.log("Tracker.loadWithTourID");
    if (!loadCommonCode())
      return;
    this.config.loadWithTourID(tourID);
    this.config.useVersions = false;
    configLoaded();
  }
  
  /**
   * Shared start of every load. It refuses (returns false) while a load is in progress; otherwise
   * it unloads, re-adds the listeners, marks loading, records the reload time that
   * checkForReloadRequest compares against, and allows a new reload request.
   */
  private boolean loadCommonCode() {
    if (tourLoading)
      return false;
    // Must come before tourLoading is set, because unloadTour returns immediately while
    // tourLoading is true.
    unloadTour();
    addListeners();
    tourLoading = true;
    UserDefaults.getInstance().setLong("lastReloadTimestamp", System.currentTimeMillis());
    reloadHasBeenRequested = false;
    return true;
  }

  /**
   * Returns at once during a load. Otherwise it stops replay while tour is still set, announces
   * TourUnloading, detaches and resets the loaders, and waits briefly for pending XML loads before
   * clearing per-tour state. The tour reference is cleared last, and TourUnloaded carries the old
   * tour.
   */
  public void unloadTour() {
    if (tourLoading)
      return;

    // Runs first, so that when replay is enabled the outgoing tour also receives replay time 0 and
    // any replay timer is cancelled.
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

    // Stops the 60-second tick; startUpdateTimer creates a new one when the next tour is
    // announced.
    if (this.updateTimer != null) {
      this.updateTimer.cancel();
      this.updateTimer = null;
    }

    // wait up to 3 seconds for pending loads to finish
    long waitInterval = 5;
    // Polls every 5 ms for at most 3000 ms, up to 600 sleeps, blocking the calling thread
    // meanwhile. Interruptions are swallowed and the loop just continues.
    long waitTime = 3000;
    while (XMLLoader.loadingCount > 0 && waitTime > 0) {
      waitTime -= waitInterval;
      try {
        Thread.sleep(waitInterval);
      } catch (Exception e) {
      }
    }

    // A second reset after the wait also drops any values that loads still running during the wait
    // may have stored.
    params.reset();
    paramsHasLoaded = false;
    tourHasLoaded = false;
    everythingHasLoaded = false;

    tourLoading = false;

    // Geo goes back to permissive; checkGeoChecker sets the real value again once geo and params
    // are in.
    geoOkay = true;
    
    versionsHasLoaded = false;
    
    // Purchase flags are reset so that initPurchases runs again against the next tour's
    // parameters.
    this.haveInitializedVideoPurchase = false;
    this.videoPurchaseStatus = 0;

    this.haveInitializedSubscriptionPurchase = false;
    this.subscriptionPurchaseStatus = 0;

    // Re-enables live updates; since tour is still set at this point, this also re-applies the
    // feature flags and loader enabling for it.
    setLiveUpdatesEnabled(true);
    
    // Detaches the same listeners that tryToAnnounceTourLoaded added to the tour, its stages and
    // their courses.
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
    
    // tour is nulled before TourUnloaded fires, so listeners find no current tour and must use the
    // tour carried by the event.
    Tour oldTour = this.tour;
    this.tour = null;
    
    if (oldTour != null) {
      dispatchEvent(new TourEvent(oldTour, "Tracker_TourUnloaded"));
      
      oldTour.unloading();
      System.out.println("Tracker.TourUnloaded");
    }
  }
  
  /**
   * Ends the load attempt; clearing tourLoading lets a later load start.
   */
  private void configError() {
    if (Tracker.sDebug)
      LogUtils.log("config error");
    this.tourLoading = false;
    this.dispatchEvent("Tracker_ConfigError");
  }

  /**
   * Runs once the config arrives, or directly from loadWithTourIDNoVersions. It starts the geo
   * lookup, points the image cache and the loaders at the config's roots and templates, sets up
   * analytics once per instance, starts app params, then either loads versions or goes straight to
   * versionsManagerLoaded. Geo and params are not awaited here.
   */
  private void configLoaded() {
    if (sDebugLoad)
      LogUtils.log("Tracker.configLoaded");

    this.configLoaded = true;

    if (sDebugLoad)
      LogUtils.log("Tracker.loadGeo");
    if (Tracker.sDebug)
      LogUtils.log("loading geo");
    this.geoChecker.loadCountryCode();

    // Placed after configLoaded is set to true, because updateVersionsDelay does nothing before
    // that.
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
    // Stage standings use the results template, not the standings template.
    standingsLoader.stageTemplate = this.config.resultsTemplate;
    standingsLoader.template = this.config.standingsTemplate;
    standingsLoader.delay = this.config.standingsDelay;
    provisionalResultsLoader.template = this.config.provisionalResultsTemplate;
    // Provisional results reuse the standings delay.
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
    // The user's chosen language wins over the device language. Translated languages are requested
    // whenever the user chose a language, even with use_translated_languages off.
    this.tourLoader.setLanguage(getUserSelectedLanguage() != null ? getUserSelectedLanguage() : this.language);
    this.tourLoader.useTranslatedLanguages = getUseTranslatedLanguages() || getUserSelectedLanguage() != null;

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
      // The load retries forever. appParamsHasLoaded is cleared right here, so the announce gate
      // waits for this load or its error.
      if (sDebugLoad)
        LogUtils.log("Tracker.loadAppParams");
      appParamsStarted = true;
      appParamsHasLoaded = false;
      appParamsLoader.loadString(config.appParamsURL, appParams, XMLLoader.RetryForever, config.appParamsDelay,
          config.appParamsDelay, null, 0, config.appParamsDelay, 15);
    }

    // load versions...
    // The versions load is started here when the config uses versions. Params and the tour follow from
    // versionsManagerLoaded.
    if (useVersionManager)
      loadVersions();

    // Announced before versions finish. When versions are off, versionsManagerLoaded runs right
    // after this event is dispatched.
    this.dispatchEvent("Tracker_ConfigLoaded");

    // note, we don't wait for geo and params to load.
    if (!useVersionManager)
      this.versionsManagerLoaded();
  }

  /**
   * Handled once. An error still goes through geoLoaded, so the steps waiting on geo are not left
   * hanging.
   */
  private void geoError() {
    if (geoHadError)
      return;

    geoHadError = true;
    if (Tracker.sDebug)
      LogUtils.log("Tracker.geoError");
    geoLoaded();
  }

  /**
   * Copies the country (or geoOverride) into config and this object, then runs the three
   * geo-dependent steps. Each step checks its own other preconditions, so some may do nothing yet
   * and run again when params arrive.
   */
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

    checkGeoChecker();
    checkForSponsorRegion();
    initPurchases();
  }

  /**
   * Needs geo settled, params loaded and a known country; otherwise it returns and waits for the
   * next caller. The parameter lists override the config's lists before the check. GeoLoaded fires
   * the first time and again whenever the result flips, e.g. false after true.
   */
  private void checkGeoChecker() {
    if (!geoHasLoaded && !geoHadError)
      return;
    if (!paramsHasLoaded)
      return;
    if (geoChecker.countryCode == null)
      return;

    this.geoChecker.allowedCountries = getParamStringForKey("video_allowed_countries", config.allowedCountries);
    this.geoChecker.blockedCountries = getParamStringForKey("video_blocked_countries", config.blockedCountries);
    
    this.geoChecker.checkGeoOkay();

    boolean newGeoOkay = forceGeoOkay ? true : this.geoChecker.geoOkay;

    if (newGeoOkay != geoOkay || !geoLoadedAnnounced) {
      geoOkay = newGeoOkay;
      geoOkayReady = true;
      dispatchEvent(new Event("Tracker_GeoLoaded"));
      geoLoadedAnnounced = true;
      applyGeoOkay();
    }
  }
  
  /**
   * Publishes the geo result to all stages through a static flag.
   */
  private void applyGeoOkay () {
    Stage.includeVideoReplay = geoOkay;
  }
  
  /**
   * Works in two phases. First, a region saved on an earlier run is applied at once, so
   * region-suffixed parameters work early. Then, once params, app params and geo are all in, the
   * sponsor matching the country is computed and saved for next time; it becomes the live region
   * only when none was set, so a restored region stays in force for this session.
   */
  private void checkForSponsorRegion() {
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
    setRegionToDefaults(regionKey);

    if (region == null) {
      setRegion(regionKey);
      dispatchEvent(new Event("Tracker_RegionReady"));
    }
  }
  
  /**
   * Each init step returns early until its own conditions hold; the video and tip steps, and the
   * subscription step once it completes, do nothing on later calls while their once-flags stay
   * set.
   */
  private void initPurchases() {
    initVideoPurchasing();
    initSubscriptionPurchasing();
    initTipPurchasing();
  }

  /**
   * Deletes the cached race files below the documents directory plus the versions root, resets the
   * versions manager and reloads. With no current tour the files are still removed, but no reload
   * happens.
   */
  public void reloadRaceData() {
    String root = NetUtils.PLATFORM_DOCUMENTS.concat(versionsManager.localRoot);
    for (String f: filesToDelete) {
      // File.delete returns false rather than throwing when the file does not exist; the result is
      // not checked.
      new File(root.concat(f)).delete();
    }
    for (String d: dirsToDelete) {
      try {
        FileUtils.deleteDirectory(root.concat(d));
      } catch (IOException ioe) {
      }
    }
    versionsManager.reset();
    reload();
  }

  /**
   * Versions are stored locally under config.localRoot + "xml/" and fetched from config.dataRoot;
   * the file name is the versions template turned into a relative path.
   */
  private void loadVersions() {
    if (Tracker.sDebugLoad)
      LogUtils.log("Tracker.loadVersions");

    versionsManager.localRoot = config.localRoot + "xml/";
    versionsManager.remoteRoot = config.dataRoot;
    versionsManager.setDelay(config.versionsDelay);
    versionsManager.fileName = config.getRelativePathForPath(config.versionsTemplate);
    versionsManager.load();
  }

  /**
   * A versions failure is handled like success, so params and the tour still start loading.
   */
  private void versionsManagerError() {
    if (Tracker.sDebug)
      LogUtils.log("Tracker.versionsError");
    versionsManagerLoaded();
  }

  /**
   * Starts params, retrying forever, and the tour in parallel; whichever finishes last triggers
   * the announcement in tryToAnnounceTourLoaded.
   */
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

  /**
   * Ignored during a load. Otherwise a versions update counts as server activity: the issue clock
   * is reset, stalled updates are re-checked, and the new versions are tested for a required full
   * reload.
   */
  private void versionsManagerUpdated() {
    if (this.tourLoading)
      return;
    resetServerIssues();
    lookForServerIssues();

    // look for versions that force an app reload
    checkForReloadRequests();
  }

  /**
   * A reload is requested only once. After the first request later mismatches are ignored until
   * loadCommonCode clears reloadHasBeenRequested.
   */
  private void checkForReloadRequests() {
    if (tourLoader.memoryVersionsCurrent()) {
      // everything matches what we have in memory, all is well
      return;
    }
    if (reloadHasBeenRequested) {
      // we've already made the request, stop checking
      return;
    }

    // versions on server have been updated to require a full reload
    reloadHasBeenRequested = true;
    dispatchEvent(new Event("Tracker_ReloadRequired")); 
  }

	/**
	 * Runs on the java.util.Timer thread, so it only posts the tick to the main thread rather than
	 * touching state itself.
	 */
	class TickTockTask extends TimerTask {
	    public void run() {
	    	dispatchEventOnMainThread(new Event("Tracker_TickTock"));
	    }
	}
	
	private void versionsManagerUpdatingFile() {
		dispatchEvent(new Event("Tracker_VersionsUpdatingFile"));		
	}
	

	/**
	 * Clears tourLoading so that another load can start.
	 */
	private void tourError() {
		if (sDebug) {
			LogUtils.log("Tracker.tourError");
		}
		
		tourLoading = false;
		dispatchEvent("Tracker_TourError");
	}	
	
	/**
	 * Marks the tour file as done, once; the tour itself is adopted in tryToAnnounceTourLoaded
	 * when the other loads are in.
	 */
	private void tourLoaded() {
		if (tourHasLoaded) {
			return;
		}
		
		tourHasLoaded = true;
		tryToAnnounceTourLoaded();	
	}
		
	/**
	 * Gate called from tourLoaded, paramsLoaded and appParamsLoaded. It proceeds only when all
	 * three flags are set, and only the first time, then adopts tourLoader.tour and wires
	 * everything to it. E.g. tour first: returns; params next: returns while app params are
	 * pending; app params last: runs.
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
		
		if (includeTourInAnalyticsReports)
			Analytics.tour_id = tour.tour_id;
		
		// Needs tour assigned above, since getLanguageToUse reads the tour's language lists.
		String language = getLanguageToUse();
		playsLoader.setLanguage(language);
		reportsLoader.setLanguage(language);
		
		updateRiderPhotosURLs(tour, config);
		
		// The loaders get the tour before the Tour and Stage request listeners below are added, so
		// no request can reach a loader that has no tour.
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
			
			// If today really has a stage, it is moved exactly one day later, so only the
			// simulated stage matches today.
			Stage stageForToday = tour.getStageByDate(new Date());
			
			if (stageForToday != null) {
				// Make the current day's stage happen tomorrow
				stageForToday.date = new Date(stageForToday.date.getTime() + (24L * 60L * 60L * 1000L));
				stageForToday.startTime = stageForToday.date.getTime();
			}
			
			// Make the stage to simulate into today's stage
			stageToSimulate.date = new Date();
			// startTime becomes now, so the simulated stage counts as already started.
			stageToSimulate.startTime = stageToSimulate.date.getTime();
			stageToSimulate.isSimulated = true;
			
			stageToSimulate.tour.isOver = false;
		}
		
		// Applies the stored user preferences to every stage of the new tour.
		for (Stage stage : tour.stages) {
			stage.setHideTimeTrialStarters(getHideTimeTrialStarters());
			stage.setSortRiderGroupsByTeam(getSortRiderGroupsByTeam());
		}
		
		// Live-update state is settled before updateTodaysStage and the TourLoaded event, so
		// listeners already see the final feature flags.
		initializeLiveUpdateStatus();
		updateLiveUpdatesEnabled();

		tour.shouldPreloadData = false;
		
		updateTodaysStage();
		
		recordFirstLiveTourID();
		
		updateVersionsDelay();
		
		// The params-dependent steps run here, before TourLoaded, so the event's listeners see
		// cancellations, region and purchase state already applied.
		thingsThatOriginalParamsLoadedDid();
		
		dispatchEvent(new TourEvent(tour, "Tracker_TourLoaded"));
		
		tour.shouldPreloadData = shouldPreloadData;
		tour.preloadData();

		gpsLoader.start();
		
		Analytics.reportPageView("Launch");

		startUpdateTimer();
		
		// Load finished; from here unloadTour and new loads are allowed again.
		tourLoading = false;
		
		tour.addEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
		
		checkGeoChecker();
		
		// Runs the params-dependent steps a second time, now with tourLoading false and the tick
		// and today's-stage listeners in place; its paramsChanged dispatches ParamsChanged once
		// more.
		thingsThatOriginalParamsLoadedDid();
		
		// Starts the server-issue clock for the new tour.
		resetServerIssues();
	}
	
	/**
	 * Builds each rider's photo URL list from config.riderPhotoURL: placeholders are filled from
	 * the rider and the result is split on "||" into alternatives, e.g.
	 * "a/$RIDER_UCI$.jpg||b/$RIDER_BIB$.png" gives two URLs. For a women's tour the template in
	 * config is changed in place, so later calls with the same config see the changed template.
	 * String.replace throws if any rider field used is null.
	 */
	private static void updateRiderPhotosURLs(Tour tour, Config config) {
		
		if (tour.gender.equalsIgnoreCase("women")) {
			config.riderPhotoURL = config.riderPhotoURL.replaceAll("riders_men", "riders_women");
		}
		
		for (Rider rider : tour.riders) {

			rider.photosURLs = config.riderPhotoURL.replace("$RIDER_UCI$", rider.uci).replace("$RIDER_BIB$", rider.bib).replace("$RIDER_UCI_DATARIDE$", rider.uciDataRide).split("\\|\\|");			
			
		}
		
		
	}
		
	/**
	 * One-minute tick with a one-minute first delay; does nothing if a timer already exists.
	 */
	private void startUpdateTimer() {
		if (null == updateTimer) {
			updateTimer = new Timer();
			updateTimer.schedule(new TickTockTask(), 60 * 1000L, 60 * 1000L);
		}
	}
	
	private void stopUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}
	
	/**
	 * Acts only on changes. On reconnect, versions are refreshed at once instead of at the next
	 * scheduled check.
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
	
	/**
	 * Passes memory pressure on to the tour; does nothing without one.
	 */
	public void memoryLow() {
		if (tour != null) {
			tour.unloadData();
		}
	}
	
	/**
	 * Backs off in the background: hasBeenDeactivated gives the versions delay a floor of 60*60,
	 * app params slow to 60*60, the tick stops, and the tour is told.
	 */
	public void deactivated() {
		hasBeenDeactivated = true;
		updateVersionsDelay();
		appParamsLoader.setUpdateDelay(60 * 60);
		if (tour != null) {
			tour.deactivated();
		}
		stopUpdateTimer();
		dispatchEvent(new Event("Tracker_Deactivated"));
		
	}
	
	
	/**
	 * Does anything only after a deactivated call. It restores the delays and the tick, runs one
	 * tick at once so the checks do not wait a minute, and forces immediate versions and
	 * app-params refreshes. updateVersionsDelay runs after hasBeenDeactivated is cleared, so the
	 * background floor is dropped.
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
			dispatchEventOnMainThread(new Event("Tracker_TickTock"));
			dispatchEvent(new Event("Tracker_Activated"));
			Analytics.reportPageView("Launch");
			updateVersionsDelay();
			versionsManager.updateNow();
			appParamsLoader.updateNow();
			
			// With simulated trial days, every return to the foreground counts as another trial
			// day.
			if (simulateTrialDays) {
				updateTrialStatus();
			}
			
			if (subscriptionPurchaseManager != null) {
				subscriptionPurchaseManager.activated();
			}
			
		}
		
	}
	
	/**
	 * Forgets the first live tour recorded for the current subscription year and records the
	 * current tour instead, provided it has a stage today.
	 */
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

	/**
	 * 0 means no first live tour is recorded for the year.
	 */
	long getFirstLiveTourID() {
		return UserDefaults.getInstance().getLong(getLiveTourKey(), 0);
	}
	
	/**
	 * One key per subscription year ("first_live_tour_" plus the year), so a new year starts with
	 * no first tour recorded.
	 */
	String getLiveTourKey() {
		int subscriptionYear = getSubscriptionYear();
		return "first_live_tour_" + subscriptionYear;
	}
			
	public String getRegionFromDefaults() {
		return UserDefaults.getInstance().getString("region", null);
	}
	
	/**
	 * Null and empty both delete the saved region, so getRegionFromDefaults then returns null.
	 */
	public void setRegionToDefaults(String region) {
		
		if (region != null && region.length() > 0) {
			UserDefaults.getInstance().setDefault("region", region);
		} else {
			UserDefaults.getInstance().deleteKey("region");
		}
		
		
	}
		
	public String getRegion() {
		return region;
	}
	
	/**
	 * Also pushes the region into config and into the plays loader. It does not dispatch
	 * RegionReady; checkForSponsorRegion does that after calling this.
	 */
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
	
	/**
	 * Applied to both fantasy standings loaders, so race and season standings use the same
	 * nationalityCode.
	 */
	public void setFantasyNationalityCode(String fantasyNationalityCode) {
		this.fantasyNationalityCode = fantasyNationalityCode;
		
		fantasyStandingsLoader.nationalityCode = this.fantasyNationalityCode;
		fantasySeasonStandingsLoader.nationalityCode = this.fantasyNationalityCode;
		
	}	
		
	/**
	 * Reads UserDefaults once and then caches; changes written straight to UserDefaults afterwards
	 * are not seen.
	 */
	public boolean getMetric() {
		
		if (!metricLoaded) {
						
			metric = UserDefaults.getInstance().getBoolean("metric", metricDefaultValue);
			StringUtils.metric = metric;
			metricLoaded = true;
		}
		
		return metric;
	}
	
	/**
	 * Compares with getMetric, which loads the stored value first, so a change is measured against
	 * the saved setting; StringUtils.metric is kept in step.
	 */
	public void setMetric(boolean metricSetting) {
		
		if (metricSetting == getMetric()) {
			return;
		}
		
		metric = metricSetting;
		StringUtils.metric = metric;
		
		UserDefaults.getInstance().setBoolean("metric", metric);
		
		dispatchEvent(new Event("Tracker_MetricChanged"));
		
	}
	
	/**
	 * Changes the outcome only if getMetric has not read yet; the getMetric call here then fixes
	 * the value for the rest of the session.
	 */
	public void setMetricDefaultValue(boolean metricDefaultValue) {
		this.metricDefaultValue = metricDefaultValue;
		getMetric();
	}
	
	
	/**
	 * Stores the server's versions_manager_delay in UserDefaults, where updateVersionsDelay reads
	 * it as a floor, and sets the XML loader's delay when that parameter is positive. A
	 * non-numeric value makes parseLong throw, and the catch then skips the remaining steps.
	 */
	private void updateVersionsManagerDelayFromParams() {
		try {
			long delay = getParamLongForKey("versions_manager_delay", 0L);
			
			UserDefaults.getInstance().setLong("versions_manager_delay", delay);
			
			updateVersionsDelay();	
			
			long xmlLoaderVersionsManagerUpdatedDelay = getParamLongForKey("xmlLoaderVersionsManagerUpdatedDelay", 0L);
			
			if (xmlLoaderVersionsManagerUpdatedDelay > 0) {
				XMLLoader.sVersionManagerUpdatedDelay = xmlLoaderVersionsManagerUpdatedDelay;
			}
			
			
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Tab toggles: each setter writes and dispatches UpdateMainTabs only when the stored value
	 * changes. Defaults are on for fantasy and news, and off for the map, social and uci tabs.
	 */
	public boolean getIncludeFantasyTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_fantasy", true);
	}
	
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
	
	/**
	 * Stored under simulateGpsOnClient, the same name as the server parameter. The stage-level
	 * flag is true only when both the user setting and the parameter are true.
	 */
	public boolean getAnimateRiderGroups() {
		return UserDefaults.getInstance().getBoolean("simulateGpsOnClient", true);
	}
	
	public void setAnimateRiderGroups(boolean animateRiderGroups) {
		UserDefaults.getInstance().setBoolean("simulateGpsOnClient", animateRiderGroups);
		
		boolean stageAnimateRiderGroups = animateRiderGroups && getParamBooleanForKey("simulateGpsOnClient", true);
		Stage.animateRiderGroups = stageAnimateRiderGroups;
		
	}
	
	public boolean getHideTimeTrialStarters() {
		return UserDefaults.getInstance().getBoolean("hide_starters", true);
	}
	
	/**
	 * Dispatches HideStartersChanged before updating the stages, so listeners that react to it
	 * straight away still read the old stage state.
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
	
	/**
	 * Unlike the tab setters, this one and the ones after it store and dispatch even when the
	 * value did not change.
	 */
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
	
	/**
	 * Values follow the ReplayMessageType_ constants; the setter does no range check.
	 */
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
	 * Stages are updated before the event fires, the reverse of the order in
	 * setHideTimeTrialStarters.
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
	
	/**
	 * The setting affects both profile and map drawing, so both change events fire.
	 */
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

    public void setShowMaximumGradients(boolean show) {
        UserDefaults.getInstance().setBoolean("ProfileFragment.showMaximumGradients", show);
        dispatchEvent("Tracker_ProfileSettingsChanged");
    }

    public boolean getDrawDistanceBackwards() {
        return UserDefaults.getInstance().getBoolean("ProfileFragment.drawDistanceBackwards", true);
    }

    public void setDrawDistanceBackwards(boolean drawDistanceBackwards) {
        UserDefaults.getInstance().setBoolean("ProfileFragment.drawDistanceBackwards", drawDistanceBackwards);
        dispatchEvent("Tracker_ProfileSettingsChanged");
    }

    public boolean getShowEtaOnProfile() {
        return UserDefaults.getInstance().getBoolean("showEtaOnProfile", false);
    }

    public void setShowEtaOnProfile(boolean show) {
        UserDefaults.getInstance().setBoolean("showEtaOnProfile", show);
        dispatchEvent("Tracker_ProfileSettingsChanged");
    }

    public boolean getShowNotificationContent() {
        return UserDefaults.getInstance().getBoolean("show_notification_content", true);
    }

    public void setShowNotificationContent(boolean show) {
        UserDefaults.getInstance().setBoolean("show_notification_content", show);
    }

    /**
     * Without a stored choice, the default comes from the useNewLivePageLayoutApps parameter,
     * which reads true when absent.
     */
    public boolean getUseNewLivePage() {
        return UserDefaults.getInstance().getBoolean("use_new_live_page", Tracker.getInstance().getParamBooleanForKey("useNewLivePageLayoutApps", true));
    }

    public void setUseNewLivePage(boolean use) {
        UserDefaults.getInstance().setBoolean("use_new_live_page", use);
        dispatchEvent("Tracker_UseNewLivePageChanged");
    }

    public boolean getPauseLiveStageOnLoad() {
        return UserDefaults.getInstance().getBoolean("pauseLiveStageOnLoad", false);
    }

    public void setPauseLiveStageOnLoad(boolean pause) {
        UserDefaults.getInstance().setBoolean("pauseLiveStageOnLoad", pause);
    }

    public boolean getShowOnlyLiveTours() {
        return UserDefaults.getInstance().getBoolean("show_only_live_tours", false);
    }

    public void setShowOnlyLiveTours(boolean value) {
        UserDefaults.getInstance().setBoolean("show_only_live_tours", value);
    }

    /**
     * force_english overrides any forced language with "en".
     */
    public String getForcedLanguage() {
        return (getForceEnglish()) ? "en" : forcedLanguage;
    }

    public void setForcedLanguage(String value) {
        forcedLanguage = value;
    }

    public boolean getForceEnglish() {
        return UserDefaults.getInstance().getBoolean("force_english", false);
    }

    public void setForceEnglish(boolean value) {
        UserDefaults.getInstance().setBoolean("force_english", value);
        dispatchEvent("FoceEnglishChanged");
    }

    public boolean getUseDrawer() {
        return UserDefaults.getInstance().getBoolean("use_drawer", false);
    }

    public void setUseDrawer(boolean value) {
        UserDefaults.getInstance().setBoolean("use_drawer", value);
    }

    public boolean getConserveBattery() {
        return UserDefaults.getInstance().getBoolean("conserve_battery", false);
    }

    /**
     * Takes effect at once: updateVersionsDelay applies the 180 floor while this setting is on.
     */
    public void setConserveBattery(boolean value) {
        UserDefaults.getInstance().setBoolean("conserve_battery", value);
        updateVersionsDelay();
    }

    public boolean getDefineTodayInUserTimeZone() {
        return UserDefaults.getInstance().getBoolean("define_today_in_user_timezone", false);
    }

    /**
     * Also sets the static Tour flag and recomputes today's stage for the current tour.
     */
    public void setDefineTodayInUserTimeZone(boolean value) {
        UserDefaults.getInstance().setBoolean("define_today_in_user_timezone", value);
        Tour.sDefineTodayInUserTimeZone = value;
        if (tour != null) {
            tour.updateTodaysStage();
        }
    }

    /**
     * An empty stored string counts as no selection and yields null.
     */
    public String getUserSelectedLanguage() {
        String value = UserDefaults.getInstance().getString("userSelectedLanguage", "");
        return (value.length() <= 0) ? null : value;
    }

    /**
     * Null or empty clears the choice. Any call reloads the tour when one is loaded, even if the
     * value did not change.
     */
    public void setUserSelectedLanguage(String value) {
        if (value == null || value.length() == 0) {
            UserDefaults.getInstance().deleteKey("userSelectedLanguage");
        } else {
            UserDefaults.getInstance().setString("userSelectedLanguage", value);
        }
        reloadKeepMoreTabActive();
    }

    public boolean getUseTranslatedLanguages() {
        return UserDefaults.getInstance().getBoolean("use_translated_languages", true);
    }

    /**
     * Reloads only when the language the tour should now use differs from the one the plays loader
     * was given at load time. The comparison ignores case, and null against non-null counts as
     * different.
     */
    public void setUseTranslatedLanguages(boolean value) {
        UserDefaults.getInstance().setBoolean("use_translated_languages", value);
        if (tour == null) {
            return;
        }
        String oldLanguage = getLanguageToUse();
        String newLanguage = playsLoader.language;
        if (newLanguage != null && oldLanguage == null || newLanguage == null && oldLanguage != null ||
                newLanguage != null && oldLanguage != null && !newLanguage.equalsIgnoreCase(oldLanguage)) {
            reloadKeepMoreTabActive();
        }
    }

    public String getLanguageToUse() {
        return getLanguageToUseEnglishRequired();
    }

    /**
     * Returns the tour's own spelling of the device language when the tour translates into it,
     * e.g. device "FR" with translated ["fr"] returns "fr". It returns null for English, with no
     * tour, or when nothing matches.
     */
    public String getTranslatedLanguage() {
        if (tour != null && language != null && !language.equalsIgnoreCase("en")) {
            for (String testLanguage : tour.translatedLanguages) {
                if (testLanguage.equalsIgnoreCase(language)) {
                    return testLanguage;
                }
            }
        }
        return null;
    }

    public String getReporterLanguage() {
        if (tour != null && language != null && !language.equalsIgnoreCase("en")) {
            for (String testLanguage : tour.reporterLanguages) {
                if (testLanguage.equalsIgnoreCase(language)) {
                    return testLanguage;
                }
            }
        }
        return null;
    }

    /**
     * Reporter languages first, then translated ones; needs tour set.
     */
    private String[] getTourLanguages() {
        String[] ret = new String[tour.reporterLanguages.length + tour.translatedLanguages.length];
        for (int i = 0; i < tour.reporterLanguages.length; i++) {
            ret[i] = tour.reporterLanguages[i];
        }
        for (int i = 0; i < tour.translatedLanguages.length; i++) {
            ret[tour.reporterLanguages.length + i] = tour.translatedLanguages[i];
        }
        return ret;
    }

    /**
     * Choice order: a user-selected language the tour offers in either list, then the device
     * language if reporters use it, then the device language if translated and translations are
     * allowed, then the first reporter language, then "en". E.g. reporters ["en","fr"], translated
     * ["de"], device "de": "de" with translations on, "en" with them off. Matching here is
     * case-sensitive.
     */
    public String getLanguageToUseEnglishRequired() {
        String[] languages = getTourLanguages();
        if (getUserSelectedLanguage() != null && Arrays.asList(languages).contains(getUserSelectedLanguage())) {
            return getUserSelectedLanguage();
        }
        if (Arrays.asList(tour.reporterLanguages).contains(language)) {
            return language;
        }
        if (getUseTranslatedLanguages() && Arrays.asList(tour.translatedLanguages).contains(language)) {
            return language;
        }
        if (tour.reporterLanguages.length > 0) {
            return tour.reporterLanguages[0];
        }
        return "en";
    }

    /**
     * Raises the delay through maxima: the stored server delay, 180 when conserving battery, 60*60
     * in the background, and the captured starting delay. When adjusting for live racing it also
     * applies 300 with no stage today, 120 unless today's stage is within an hour of its start and
     * has no results, and 300 when live data is locked.
     */
    private void updateVersionsDelay() {
        if (!configLoaded) return;

        if (originalVersionsDelay == 0) {
            originalVersionsDelay = config.versionsDelay;
        }
        // E.g. captured delay 30, stored 0, battery saving on, in the foreground: max(0, 180) =
        // 180, then max(30, 180) = 180.
        long delay = UserDefaults.getInstance().getLong("versions_manager_delay", 0);
        delay = Math.max(delay, (getConserveBattery() ? 180 : 0));
        delay = Math.max(delay, (hasBeenDeactivated ? 60 * 60 : 0));
        delay = Math.max(originalVersionsDelay, delay);
        boolean adjust = getParamBooleanForKey("adjustUpdateRateForLive", adjustUpdateRateForLive);
        if (tour != null && adjust) {
            long timeDelay = 60 * 5;
            if (tour.todaysStage != null) {
                timeDelay = 0;
            }
            Stage stage = tour.todaysStage;
            // Near start runs from one hour before startTime until results arrive; e.g. start at
            // T, now T minus 30 minutes and no results: true, so startDelay is 0.
            boolean timeDelayToStart = stage != null &&
                    System.currentTimeMillis() > stage.startTime - 1000 * 60 * 60 &&
                    !stage.hasResults();
            long startDelay = timeDelayToStart ? 0 : 60 * 2;
            long liveDelay = userCanSeeLiveData() ? 0 : 60 * 5;
            delay = Math.max(delay, Math.max(timeDelay, Math.max(startDelay, liveDelay)));
            if (timeDelayToStart) {
                double distanceToGo = tour.todaysStage.distanceToGo;
                // E.g. a delay of 180 with 3 left to go becomes 90; at exactly 5 or 0 there is no
                // halving. The halved value can fall below the captured starting delay.
                if (distanceToGo < 5 && distanceToGo > 0) {
                    delay /= 2;
                }
            }
        }
        // 0 means no floor applied at all, so the captured delay is used, which is itself 0 if the
        // config had none.
        if (delay == 0) {
            delay = originalVersionsDelay;
        }
        // The manager is touched only when the value actually changes.
        if (delay != config.versionsDelay) {
            config.versionsDelay = delay;
            versionsManager.setDelay(delay);
        }
    }

    /**
     * An error counts as loaded, so app params cannot block the announce gate.
     */
    private void appParamsError() {
        if (sDebug) LogUtils.log("Tracker.appParamsError");
        appParamsLoaded();
    }

    private void appParamsLoaded() {
        if (sDebugLoad) LogUtils.log("Tracker.appParamsLoaded");
        // Later Loaded events return here at once; only the first one feeds the gate.
        if (appParamsHasLoaded) return;
        appParamsHasLoaded = true;
        tryToAnnounceTourLoaded();
    }

    /**
     * Before the tour is announced app-param changes are ignored; after it, they run the full
     * params pass.
     */
    private void appParamsChanged() {
        if (!everythingHasLoaded) return;
        paramsChanged();
    }

    /**
     * An error counts as loaded, so params cannot block the announce gate.
     */
    private void paramsError() {
        if (sDebug) LogUtils.log("paramsError");
        paramsLoaded();
    }

    private void paramsLoaded() {
        if (sDebugLoad) LogUtils.log("Tracker.paramsLoaded");
        if (paramsHasLoaded) return;
        paramsHasLoaded = true;
        tryToAnnounceTourLoaded();
    }

    /**
     * Steps that need both a tour and loaded params; tryToAnnounceTourLoaded calls them at the
     * point where both first hold.
     */
    private void thingsThatOriginalParamsLoadedDid() {
        checkForCancellations();
        checkGeoChecker();
        checkForSponsorRegion();
        initPurchases();
        paramsChanged();
    }

    /**
     * Applied on every params change after the tour is announced, which also guarantees tour is
     * set. Cancellations and stage times are applied before live-update state and intermediate
     * results are recomputed, and ParamsChanged fires last, so listeners see the finished state.
     */
    private void paramsChanged() {
        if (!everythingHasLoaded) return;

        checkForCancellations();

        copyConfigParamsToDefaults();
        checkForStageFinishTimes();
        updateVersionsManagerDelayFromParams();
        checkParamsForDNF();
        // Data replay needs both the local switch off and the parameter true.
        replayEnabled = !disableDataReplay && getParamBooleanForKey("replayEnabled", true);
        tour.fantasyCyclingEnabled = getParamBooleanForKey("fantasy_enabled_for_tour", true);
        updateSbsStreamID();
        lookForIntermediateResults();
        updateLiveUpdatesEnabled();
        updateFantasyRegistration();
        // Re-applied here because the parameter can change after setAnimateRiderGroups last ran.
        Stage.animateRiderGroups = getAnimateRiderGroups() && getParamBooleanForKey("simulateGpsOnClient", true);
        Stage.adjustRiderGroupsFromTimestamp = getParamBooleanForKey("adjustRiderGroupsFromTimestamp", true);
        checkForReloadRequest();
        dispatchEvent("Tracker_ParamsChanged");
    }

    /**
     * Server-triggered reload: fires when forceReloadTimestamp is newer than the last local
     * reload. E.g. last reload 1000 and parameter 1500: reload required and the stored time
     * becomes now; parameter 900, or either value 0: nothing. The stored time is updated even when
     * a reload was already requested, so one parameter value triggers only once.
     */
    private void checkForReloadRequest() {
        long forceReloadTimestamp = getParamLongForKey("forceReloadTimestamp", 0);
        long lastReloadTimestamp = UserDefaults.getInstance().getLong("lastReloadTimestamp", 0);
        if (forceReloadTimestamp <= 0 || lastReloadTimestamp <= 0 || forceReloadTimestamp <= lastReloadTimestamp) return;
        UserDefaults.getInstance().setLong("lastReloadTimestamp", System.currentTimeMillis());
        if (reloadHasBeenRequested) return;
        reloadHasBeenRequested = true;
        dispatchEvent(new Event("Tracker_ReloadRequired"));
    }

    /**
     * Dispatches when either registration value differs from the last one recorded here, or while
     * haveInitializedFantasyRegistrationValue is still false.
     */
    private void updateFantasyRegistration() {
        // The first call with a tour always dispatches, giving listeners an initial state; after
        // that only changes do.
        if (tour == null) return;
        if (!haveInitializedFantasyRegistrationValue ||
                tour.fantasyInfo.getRegistrationIsOpen() != lastFantasyRegistrationValue ||
                tour.fantasyInfo.getOfficialRegistrationIsOpen() != lastOfficialFantasyRegistrationValue) {
            lastFantasyRegistrationValue = tour.fantasyInfo.getRegistrationIsOpen();
            lastOfficialFantasyRegistrationValue = tour.fantasyInfo.getOfficialRegistrationIsOpen();
            tour.dispatchEventOnMainThread("Tour_FantasyRegistrationChanged");
            haveInitializedFantasyRegistrationValue = true;
        }
    }

    /**
     * Mirrors every params key containing "Config_" into UserDefaults and deletes UserDefaults
     * keys containing it that params no longer has. E.g. stored Config_a and Config_b, params only
     * Config_a: Config_a is overwritten and Config_b is deleted.
     */
    private void copyConfigParamsToDefaults() {
        ArrayList<String> keysToProcess = new ArrayList<String>();
        for (String key : UserDefaults.getInstance().keysInOrderAdded()) {
            if (key.contains("Config_")) {
                keysToProcess.add(key);
            }
        }
        for (String key : params.keysInOrderAdded()) {
            if (key.contains("Config_")) {
                UserDefaults.getInstance().setString(key, params.valueForKey(key));
                keysToProcess.remove(key);
            }
        }
        for (String keyToDelete : keysToProcess) {
            UserDefaults.getInstance().deleteKey(keyToDelete);
        }
    }

    public String getGoogleDaiLiveAssetKey() {
        String ret = getParamStringForKey("google_dai_live_asset_key", "");
        if (tour == null || tour.todaysStage == null) {
            return ret;
        }
        // E.g. today's stage with key number 4 reads google_dai_live_asset_key_stage_4; an empty
        // or absent value keeps the general key.
        String check = getParamStringForKey("google_dai_live_asset_key_stage_KEYNUMBER".replace("KEYNUMBER", "" + tour.todaysStage.getKeyNumber()), null);
        if (check != null && check.length() > 0) {
            ret = check;
        }
        return ret;
    }
    
    private void updateSbsStreamID() {
        String key = getGoogleDaiLiveAssetKey();
        Analytics.initSBS(key);
    }

    public KeyValueDictionary getDebugParams() { return debugParams; }

    /**
     * Empty or absent gives the default; any other text must parse as a long, or parseLong throws
     * NumberFormatException to the caller.
     */
    public long getParamLongForKey(String key, long defaultVal) {
        String paramStringForKey = getParamStringForKey(key, null);
        return (paramStringForKey == null || paramStringForKey.length() == 0) ? defaultVal : Long.parseLong(paramStringForKey);
    }

    public int getParamIntForKey(String key, int defaultVal) {
        String paramStringForKey = getParamStringForKey(key, null);
        return (paramStringForKey == null || paramStringForKey.length() == 0) ? defaultVal : Integer.parseInt(paramStringForKey);
    }

    /**
     * Only "true", in any case, gives true; other non-empty text such as "1" or "yes" gives false
     * rather than the default.
     */
    public boolean getParamBooleanForKey(String key, boolean defaultVal) {
        String retVal = getParamStringForKey(key, null);
        if (retVal == null || retVal.length() == 0) return defaultVal;
        return retVal.equalsIgnoreCase("true");
    }

    /**
     * Each step tries app params, then tour params, then debug params, each passing on the value
     * found so far, so later sources and more specific suffixes replace earlier ones. The order is
     * plain key, _appname_, _region_, _country_, _state_, _language_, then _platform_android. E.g.
     * replayEnabled=true in app params and replayEnabled_country_FR=false in params give false for
     * country FR.
     */
    public String getParamStringForKey(String key, String defaultText) {
        String ret = defaultText;
        ret = appParams.valueForKeyWithDefault(key, ret);
        ret = params.valueForKeyWithDefault(key, ret);
        ret = debugParams.valueForKeyWithDefault(key, ret);

        String tempKey;

        if (appName != null && appName.length() > 0) {
            tempKey = key + "_appname_" + appName;
            ret = appParams.valueForKeyWithDefault(tempKey, ret);
            ret = params.valueForKeyWithDefault(tempKey, ret);
            ret = debugParams.valueForKeyWithDefault(tempKey, ret);
        }

        if (region != null && region.length() > 0) {
            tempKey = key + "_region_" + region;
            ret = appParams.valueForKeyWithDefault(tempKey, ret);
            ret = params.valueForKeyWithDefault(tempKey, ret);
            ret = debugParams.valueForKeyWithDefault(tempKey, ret);
        }

        if (countryCode != null && countryCode.length() > 0) {
            tempKey = key + "_country_" + countryCode;
            ret = appParams.valueForKeyWithDefault(tempKey, ret);
            ret = params.valueForKeyWithDefault(tempKey, ret);
            ret = debugParams.valueForKeyWithDefault(tempKey, ret);
        }

        if (stateCode != null && stateCode.length() > 0) {
            tempKey = key + "_state_" + stateCode;
            ret = appParams.valueForKeyWithDefault(tempKey, ret);
            ret = params.valueForKeyWithDefault(tempKey, ret);
            ret = debugParams.valueForKeyWithDefault(tempKey, ret);
        }

        if (language != null && language.length() > 0) {
            tempKey = key + "_language_" + language;
            ret = appParams.valueForKeyWithDefault(tempKey, ret);
            ret = params.valueForKeyWithDefault(tempKey, ret);
            ret = debugParams.valueForKeyWithDefault(tempKey, ret);
        }

        // The platform suffix has no condition and is checked last, so an android-specific value
        // beats every other variant.
        tempKey = key + "_platform_android";
        ret = appParams.valueForKeyWithDefault(tempKey, ret);
        ret = params.valueForKeyWithDefault(tempKey, ret);
        ret = debugParams.valueForKeyWithDefault(tempKey, ret);

        return ret;
    }

    private void updateTodaysStage() {
        if (tour != null) {
            tour.updateTodaysStage();
        }
    }

    /**
     * E.g. stage key number 3, type kom and index 0 give stage_3_kom_0.
     */
    private String getIntermediateKey(Stage stage, String type, int index) {
        return "stage_" + stage.getKeyNumber() + "_" + type + "_" + index;
    }

    /**
     * Builds provisional points from parameters for today's stage, only while it has no real
     * results and live data is visible. Markers are numbered per kind in course order: climbs as
     * kom, sprints and the finish as sprint, and other points markers as points.
     */
    private void lookForIntermediateResults() {
        if (!userCanSeeLiveData()) return;
        Stage stage = (tour == null) ? null : tour.todaysStage;
        if (stage == null || stage.hasResults()) return;
        Boolean shouldUpdateVirtualStandings = false;
        {
            int pointsIndex = 0;
            int sprintIndex = 0;
            int klmIndex = 0;
            for (CourseMarker marker : stage.course.markers) {
                String key = null;
                if (marker.isClimb()) {
                    key = getIntermediateKey(stage, "kom", klmIndex);
                    klmIndex++;
                }
                else if (marker.isSprint() || marker.isFinish()) {
                    key = getIntermediateKey(stage, "sprint", sprintIndex);
                    sprintIndex++;
                }
                else if (marker.isPoints()) {
                    key = getIntermediateKey(stage, "points", pointsIndex);
                    pointsIndex++;
                }
                if (key == null) continue;
                String val = params.valueForKey(key);
                if (val == null || val.length() <= 0) continue;
                ArrayList<Integer> points = new ArrayList<Integer>();
                if (marker.pointsAvailable != null && marker.pointsAvailable.length() > 0) {
                    // pointsAvailable is a comma list of integers by position; a non-numeric entry
                    // throws NumberFormatException.
                    for (String string : marker.pointsAvailable.split(",")) {
                        points.add(Integer.parseInt(string));
                    }
                }
                int position = 1;
                // Entries are bib or bib=value in finishing order. E.g. "12,45=6,7" with
                // pointsAvailable "10,6,3": bib 12 gets position 1 and 10 points, bib 45 gets its
                // own 6, and bib 7 gets position 3 and 3 points. An unknown bib is skipped without
                // using up a position.
                for (String string : val.split(",")) {
                    String[] splits = string.split("=");
                    Rider rider = null;
                    final String bib = splits[0];
                    rider = tour.getRiderByBib(bib);
                    if (rider == null) continue;
                    // Old results are cleared only when the first known rider is found, so a value
                    // naming no known bibs leaves them untouched.
                    if (position == 1) {
                        marker.results.clear();
                    }
                    long headStart = 0;
                    if (splits.length == 2) {
                        headStart = Long.parseLong(splits[1]);
                    }
                    long value = headStart;
                    // An explicit =0 counts as no value and falls back to the marker's table;
                    // positions beyond the table get 0.
                    if (value == 0) {
                        int pointsIndex2 = position - 1;
                        if (pointsIndex2 < points.size()) {
                            value = points.get(pointsIndex2);
                        }
                    }
                    Result result = new Result();
                    result.type = Result.Type_Points;
                    result.rider = rider;
                    result.position = position;
                    result.value = value;
                    marker.results.add(result);
                    position++;
                    shouldUpdateVirtualStandings = true;
                }
            }
        }
        if (shouldUpdateVirtualStandings) {
            tour.dispatchEvent("Tour_ProvisionalResultsLoaded");
            tour.updateVirtualStandings();
        }
    }


    /**
     * One parameter per rider, e.g. dnf_reported_bib_7 for bibWithoutZeros 7. Standings are
     * recomputed only when some rider's flag changed.
     */
    private void checkParamsForDNF(){
        if (this.tour == null) return;

        boolean changed = false;
        for (Rider rider : this.tour.riders) {
            boolean paramVal = getParamBooleanForKey("dnf_reported_bib_" + rider.bibWithoutZeros, false);
            if (rider.dnfReported != paramVal) {
                rider.dnfReported = paramVal;
                changed = true;
            }
        }

        if (changed) {
            this.tour.updateRidersStillRacing();
            this.tour.updateVirtualStandings();
        }
    }


    /**
     * An absent parameter means not cancelled, so removing it on the server lifts a cancellation.
     */
    private void checkForCancellations() {
        if (this.tour == null) return;

        this.tour.setCancelled(getParamBooleanForKey("tour_cancelled", false));

        for (Stage stage : this.tour.stages) {
            String key = "stage_KEYNUMBER_cancelled".replace("KEYNUMBER", "" + stage.getKeyNumber());
            stage.setCancelled(getParamBooleanForKey(key, false));
        }
    }

    /**
     * Finish times are filled only when the stage has none (0), while a positive start-time
     * parameter always replaces zeroStartTime and is read as epoch milliseconds by new Date.
     */
    private void checkForStageFinishTimes() {
        if (this.tour == null) return;

        for (Stage stage : this.tour.stages) {
            if (stage.finishTime == 0) {
                long ts = getParamLongForKey("finishTime_stage_KEYNUMBER".replace("KEYNUMBER", "" + stage.getKeyNumber()),0);
                if (ts > 0)
                    stage.finishTime = ts;
            }
            long ts = getParamLongForKey("startTime_stage_KEYNUMBER".replace("KEYNUMBER", "" + stage.getKeyNumber()), 0);
            if (ts > 0) {
                stage.zeroStartTime = ts;
                stage.zeroStartDate = new Date(stage.zeroStartTime);
            }
        }
    }


    /**
     * Copies a non-empty parameter into UserDefaults under the same key, and deletes the key when
     * the parameter is empty or absent.
     */
    public void setNonEmptyDefaultFromParam(String key) {
        String s = this.getParamStringForKey(key, "");
        if (s.length() > 0)
            UserDefaults.getInstance().setDefault(key, s);
        else
            UserDefaults.getInstance().deleteKey(key);
    }
    public String getNonEmptyUserDefault(String key, String defaultVal) {
        String s = UserDefaults.getInstance().getString(key, "");
        if (s.length() > 0) return s;
        return defaultVal;
    }

    /**
     * Marks now as the last known good moment; lookForServerIssues needs this to be non-zero.
     */
    private void resetServerIssues() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Runs on each tick. Only while today's stage has started and is plainly unfinished (a time
     * trial without results, or a road stage with more than 1 to go) does it compare the versions
     * manager's last update against the allowed gap. E.g. a 600 s gap: 11 minutes without an
     * update fires UpdatesHaveStopped once, and a later tick within 10 minutes of an update fires
     * UpdatesHaveStarted once.
     */
    private void lookForServerIssues() {
        if (hasBeenDeactivated)
            return;
        if (lastUpdateTime == 0)
            return;

        long now = System.currentTimeMillis();

        boolean issues = false;

        if (this.tour != null) {
            Stage stage = this.tour.todaysStage;
            if (stage != null) {
                if (now > stage.startTime) {
                    if ((stage.isTimeTrial() && !this.tour.todaysStage.hasResults()) ||
                            (!stage.isTimeTrial() && this.tour.todaysStage.distanceToGo > 1.0))
                        issues = true;
                }
            }
        }

        if (!issues)
            return;

        long maxElapsedSinceUpdate = getParamLongForKey("show_updates_stopped_max_delay_seconds", 600L) * 1000L;

        if (now > versionsManager.lastUpdateTime + maxElapsedSinceUpdate) {
            if (!updatesStoppedReported) {
                dispatchEvent("UpdatesHaveStopped");
                updatesStoppedReported = true;
            }
        } else {
            if (updatesStoppedReported) {
                dispatchEvent("UpdatesHaveStarted");
                updatesStoppedReported = false;
            }
        }
    }

    /**
     * The grant is persisted, so initVideoPurchasing grants access again on later loads.
     */
    public void videoAuthorizedWithoutPurchase() {
        UserDefaults.getInstance().setBoolean("VideoAuthorizedWithoutPurchase", true);
        setVideoPurchaseStatus(3);
        dispatchEvent(new Event ("Tracker_VideoPurchaseCompleted"));
    }


    /*******
     * in-app purchases
     */

    public boolean hasPurchases() {
        return hasInAppPurchases;
    }

    public void restorePurchases() {
        this.videoPurchaseManager.restorePurchases();
        this.subscriptionPurchaseManager.restorePurchases();
    }

    public void setVideoPurchaseStatus(int s) {

        if (sDebug) LogUtils.log("Tracker.videoPurchaseStatus: " + s);

        this.videoPurchaseStatus = s;
        dispatchEvent(new Event("Tracker_VideoPurchaseUpdated"));
    }

    /**
     * Starts no purchase flow when access is already granted or when no product id is configured.
     */
    public void purchaseVideo() {
        if (this.videoPurchaseStatus == 3)
            return;

        String productID = getParamStringForKey("video_productid_android", config.videoPurchaseID);
        if (productID == null || productID.length() == 0) return;

        Activity activity = BaseApplication.getInstance().getRootActivity();
        this.videoPurchaseManager.makePurchaseForProductID(activity, productID);
    }

    /**
     * Runs once per tour, once params and geo are settled. A failed geo check, no purchase check
     * in config, or an empty product id all give status 3; otherwise the manager is set up, and an
     * existing purchase or stored grant gives 3. With country lists, the rules apply now or once
     * the country is known (3 at once after a geo error); with no lists the status is 1.
     */
    private void initVideoPurchasing() {
        String productID;

        if (!paramsHasLoaded) return;
        if (!geoHasLoaded && !geoHadError) return;

        if (haveInitializedVideoPurchase) return;
        haveInitializedVideoPurchase = true;

        if (!this.geoOkay) {
            setVideoPurchaseStatus(3);
            return;
        }

        if (!config.checkForVideoPurchase) {
            setVideoPurchaseStatus(3);
            return;
        }
        String defaultProductID = config.videoPurchaseID;
        productID = getParamStringForKey("video_productid_android", defaultProductID);

        if (productID.length() == 0) {
            setVideoPurchaseStatus(3);
            return;
        }

        ArrayList<String> list = new ArrayList<String>();
        list.add(productID);
        this.videoPurchaseManager.init(context, list);

        hasInAppPurchases = true;

        if (this.videoPurchaseManager.purchaseOkay()) {
            setVideoPurchaseStatus(3);
            return;
        }

        boolean paths = (UserDefaults.getInstance().getBoolean("VideoAuthorizedWithoutPurchase", false));
        if (paths) {
            setVideoPurchaseStatus(3);
            return;
        }

        String purchaseCountries = getParamStringForKey("video_purchase_countries", config.videoPurchaseCountries);
        String freeCountries = getParamStringForKey("video_free_countries", config.videoFreeCountries);

        if (purchaseCountries.length() > 0 || freeCountries.length() > 0) {
            if (geoChecker.countryCode != null)
                this.updateVideoPurchaseRules();
            else {
                if (this.geoForVideoPurchaseHandler == null) {
                    this.geoForVideoPurchaseHandler = new GeoForVideoPurchaseHandler();
                    geoChecker.addEventListener("GeoChecker_Loaded" , this.geoForVideoPurchaseHandler);
                }

                if (geoHadError) setVideoPurchaseStatus(3);
            }
            return;
        }

        setVideoPurchaseStatus(1);
    }


    /**
     * The free list takes precedence: when set, a listed country gets 3 and every other 1.
     * Otherwise, with a purchase list, a listed country gets 1 and every other 3. E.g. free
     * "DK,NO" and country "SE": 1. With neither list, the status is left unchanged.
     */
    private void updateVideoPurchaseRules() {
        String purchaseCountries = getParamStringForKey("video_purchase_countries", config.videoPurchaseCountries);
        String freeCountries = getParamStringForKey("video_free_countries", config.videoFreeCountries);

        if (freeCountries.length() > 0) {
            String[] ss = freeCountries.split(",");
            for (int i= 0; i < ss.length; ++i) {
                if (ss[i].equals(this.geoChecker.countryCode)) {
                    this.setVideoPurchaseStatus(3);
                    return;
                }
            }
            this.setVideoPurchaseStatus(1);

        } else if (purchaseCountries.length() > 0) {
            String[] ss = purchaseCountries.split(",");
            for (int i= 0; i < ss.length; ++i) {
                if (ss[i].equals(this.geoChecker.countryCode)) {
                    this.setVideoPurchaseStatus(1);
                    return;
                }
            }
            this.setVideoPurchaseStatus(3);
        }

    }


    /*******
     * sponsors
     */

    public String getSponsorInfoValueForKey(String key) {
        KeyValueDictionary req = getSponsorInfo();
        if (req != null)
            return req.valueForKey(key);
        return null;
    }

    /**
     * Needs a region; the info string is parsed into a dictionary by StringUtils.
     */
    public KeyValueDictionary getSponsorInfo() {
        if (region == null) return null;

        String propertyName = "sponsor_info_$REGION$".replace("$REGION$", region);
        String infoString = getParamStringForKey(propertyName, "");

        return StringUtils.dictionaryFromInfoString(infoString);
    }


    /**
     * Returns the first entry in order whose codes hold the country (any case) or "*", so a "*"
     * entry listed first shadows later country-specific ones. With a null country only "*" can
     * match.
     */
    public KeyValueDictionary getSponsorForRegion() {
        ArrayList<KeyValueDictionary> sponsorInfos = this.getSponsorRegions();

        if (sponsorInfos == null) return null;

        for (KeyValueDictionary sponsorInfo : sponsorInfos) {
            String codeString = sponsorInfo.valueForKey("codes");
            if (codeString == null) continue;

            String[] ss = codeString.split(",");
            for (String s : ss) {
                if (s.equalsIgnoreCase(countryCode))
                    return sponsorInfo;
                if (s.equalsIgnoreCase("*"))
                    return sponsorInfo;
            }
        }
        return null;
    }


    /**
     * The parameter replaces config.regions whenever it is present; an empty parameter then yields
     * null instead of falling back to the config.
     */
    public ArrayList<KeyValueDictionary> getSponsorRegions() {
        String infoString = getParamStringForKey("sponsors_info", null);
        if (infoString == null)
            infoString = config.regions;
        if (infoString == null || infoString.length() == 0)
            return null;

        return StringUtils.arrayOfDictionariesFromInfoString(infoString);
    }



    /*******
     * tips
     */

    public String getTipProductID() {
        return getParamStringForKey("tip_productid_android", config.tipPurchaseID);
    }

    public boolean canPurchaseTip() {
        return this.tipPurchaseManager.canMakePurchasesForProductID(getTipProductID());
    }

    public boolean purchaseTip(Activity activity) {
        return this.tipPurchaseManager.makePurchaseForProductID(activity, getTipProductID());
    }

    /**
     * Runs after params load and before the flag is set; a later unloadTour does not clear the
     * flag. No product id means no setup.
     */
    private void initTipPurchasing() {
        if (!paramsHasLoaded) return;

        if (haveInitializedTipPurchase) return;
        haveInitializedTipPurchase = true;


        String productID = getTipProductID();
        if (productID.length() == 0) return;

        ArrayList<String> list = new ArrayList<String>();
        list.add(productID);
        this.tipPurchaseManager.init(context, list);
    }


    /*******
     * subscriptions
     */

    public int getSubscriptionYear() {
        // Uses the parameter first, then config.subscriptionYear when positive, then the current
        // calendar year; Date.getYear counts from 1900.
        int subscriptionYear = getParamIntForKey(SubscriptionYear,
                (config.subscriptionYear > 0 ? config.subscriptionYear : 1900 + (new Date()).getYear()));
        return subscriptionYear;
    }

    public boolean canPurchaseSubscriptions() {
        return this.subscriptionPurchaseManager.canMakePurchases();
    }
    public boolean canPurchaseSubscriptionForProductID(String productID) {
        return this.subscriptionPurchaseManager.canMakePurchasesForProductID(productID);
    }

    public boolean canPurchaseProSubscription() {
        return this.canPurchaseSubscriptionForProductID(this.subscriptionProductID());
    }

    public boolean purchaseProSubscription() {
        return this.purchaseSubscription();
    }

    public boolean purchaseSubscription() {
        return this.purchaseSubscriptionForProductID(this.subscriptionProductID());
    }

    public boolean purchaseSubscriptionForProductID(String productID) {
        return this.purchaseSubscriptionForProductID(productID, null);
    }

    /**
     * Returns false without starting a purchase when the product is already owned; a given old SKU
     * is passed on to the manager.
     */
    public boolean purchaseSubscriptionForProductID(String productID, String oldSKU) {
        if (this.subscriptionPurchaseManager.purchaseOkayForProductID(productID))
            return false;

        Activity activity = BaseApplication.getInstance().getRootActivity();
        return this.subscriptionPurchaseManager.makePurchaseForProductID(activity, productID, oldSKU);
    }

    public boolean restorePurchase() {
        return this.subscriptionPurchaseManager.restorePurchases();
    }

    /**
     * Starts redemption for the top-tier product when one is enabled, else for the base product,
     * then sets status 3 and announces success without reading any outcome from the manager.
     */
    public void redeemCode() {
        if (megaSubscriptionEnabled())
            this.subscriptionPurchaseManager.redeemCodeForProductID(megaSubscriptionProductID());
        else
            this.subscriptionPurchaseManager.redeemCodeForProductID(subscriptionProductID());

        this.setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }

    /**
     * Persisted, so subscriptionCoveredBySponsor keeps granting access on later launches.
     */
    public void authorizeSubscriptionWithoutPurchase() {
        UserDefaults.getInstance().setBoolean("SubscriptionAuthorizedWithoutPurchase", true);

        this.setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }

    public boolean subscriptionAuthorizedWithoutPurchase() {
        return (UserDefaults.getInstance().getBoolean("SubscriptionAuthorizedWithoutPurchase", false));
    }

    public int getSubscriptionPurchaseStatus() {
        return subscriptionPurchaseStatus;
    }
    /**
     * Sets the status and recomputes live updates. A bonus race that is not over, seen with only
     * the base subscription while a top tier exists, is live only during a trial or when it is the
     * year's first live tour. A free race is always live. Otherwise 3 and 4 enable, and 0 and 1
     * enable only finished tours when old tours are visible. SubscriptionPurchaseUpdated fires at
     * the end in every case.
     */
    public void setSubscriptionPurchaseStatus(int s) {
        subscriptionPurchaseStatus = s;

        if (this.tour != null && !this.tour.isOver && this.tour.isBonusRace() &&
                this.subscriptionPurchased() &&
                this.megaSubscriptionEnabled() && !this.megaSubscriptionPurchased()) {
            setLiveUpdatesEnabled(this.userUsingFreeTrial() || this.tour.tour_id == getFirstLiveTourID());
        }
        else if (this.tour != null && this.tour.isFreeRace()) {
            setLiveUpdatesEnabled(true);
        } else switch (subscriptionPurchaseStatus) {
            case 3:
                setLiveUpdatesEnabled(true);
                if (this.tour != null && !this.userCanSeeFantasyFree) {

                    boolean canUpdateFantasy = false;

                    // Fantasy resumes with the top tier when fantasy needs it, and with any
                    // subscription otherwise.
                    if (fantasyRequiresMega && megaSubscriptionPurchased()) canUpdateFantasy = true;
                    if (!fantasyRequiresMega && subscriptionPurchased()) canUpdateFantasy = true;

                    if (canUpdateFantasy)
                        this.tour.fantasyInfo.unsuspendTeam();
                }

                if (!userCanSeeNotificationsFree)
                    dispatchEvent("Tracker_UnsuspendNotifications");
                break;
            case 4:
                setLiveUpdatesEnabled(true);
                break;
            case 1:
                setLiveUpdatesEnabled(this.tour != null && this.tour.isOver && userCanSeeOldTours);
                break;
            case 0:
                setLiveUpdatesEnabled(this.tour != null && this.tour.isOver && userCanSeeOldTours);
                break;
        }

        dispatchEvent(new Event("Tracker_SubscriptionPurchaseUpdated"));
    }

    /**
     * Clears local purchases and outside coverage, then re-runs setup; storing expiration 0 also
     * sets status 1 and announces expiry.
     */
    public void deletePurchases() {
        this.subscriptionPurchaseManager.deletePurchases();
        this.videoPurchaseManager.deletePurchases();
        this.haveInitializedSubscriptionPurchase = false;
        this.setSubscriptionCoveredByOutsideExpirationTime(0);
        this.initSubscriptionPurchasing();
    }

    /**
     * Checked in order, first true wins. With loginRequired nothing else matters: sign-in counts
     * only when live updates require it. Otherwise no requirement, a purchase, a sponsor grant,
     * outside coverage or a trial each allow access; failing all of these, only a finished tour
     * with old tours allowed is visible.
     */
    public boolean userCanSeeLiveData() {
        if (this.loginRequired) {
            if (!liveUpdatesRequireLogin) return true;
            if (getLoginSuccessful()) return true;
            return false;
        }

        if (!subscriptionRequired()) return true;
        if (subscriptionPurchased()) return true;
        if (subscriptionCoveredBySponsor()) return true;
        if (subscriptionCoveredByOutside()) return true;
        if (userUsingFreeTrial()) return true;

        return (this.tour != null && this.tour.isOver && userCanSeeOldTours);
    }


    /**
     * Base product first, then top tier, upgrade and comma-separated extras. All are skipped when
     * the base id is empty, which initSubscriptionPurchasing treats as nothing to buy.
     */
    public ArrayList<String> subscriptionProductIDs() {
        ArrayList<String> ret = new ArrayList<String>();
        if (subscriptionProductID().length() > 0) {
            ret.add(subscriptionProductID());
            if (megaSubscriptionProductID().length() > 0)
                ret.add(megaSubscriptionProductID());
            if (proToMegaSubscriptionProductID().length() > 0)
                ret.add(proToMegaSubscriptionProductID());

            String extraIDs = getParamStringForKey(ExtraPurchaseIDs, config.extraPurchaseIDs);
            if (extraIDs.length() > 0) {
                String[] ss = extraIDs.split(",");
                for (String extra : ss)
                    ret.add(extra);
            }
        }
        return ret;
    }

    /**
     * A subscription is required when config asks for purchase checks and a product id exists, or
     * when sign-in is required.
     */
    public boolean subscriptionRequired() {
        if (simulateTrialExpired)
            return true;
        return ((config.checkForSubscriptionPurchase && subscriptionProductID().length() > 0) || this.loginRequired);
    }
    public String subscriptionProductID() {
        String productID = getParamStringForKey(SubscriptionPurchaseID, config.subscriptionPurchaseID);
        return productID;
    }
    /**
     * Outside coverage counts as purchased without asking the manager.
     */
    public boolean subscriptionPurchased() {
        if (simulateTrialExpired)
            return false;

        if (subscriptionCoveredByOutside())
            return true;

        return this.subscriptionPurchaseManager.purchaseOkay();
    }

    /**
     * Under outside coverage this counts as owning the base tier only when no top tier is
     * configured.
     */
    public boolean proSubscriptionPurchased() {
        if (this.subscriptionCoveredByOutside())
            return this.megaSubscriptionEnabled() ? false : true;
        return this.subscriptionPurchaseManager.purchaseOkayForProductID(subscriptionProductID());
    }
    public boolean subscriptionCoveredBySponsor() {
        if (simulateTrialExpired)
            return false;

        return subscriptionAuthorizedWithoutPurchase();
    }
    /**
     * Based on the stored status, so a trial (4) or an uninitialized (0) status still reads as
     * needing to buy.
     */
    public boolean userNeedsToBuySubscription() {
        if (simulateTrialExpired)
            return true;

        if (!subscriptionRequired()) return false;

        if (subscriptionPurchaseStatus == 3) return false;

        return true;
    }
    public boolean userNeedsToBuyMegaSubscription() {
        if (simulateTrialExpired)
            return true;

        if (!subscriptionRequired()) return false;
        if (!this.megaSubscriptionEnabled()) return false;

        if (this.megaSubscriptionPurchased()) return false;

        return true;
    }
    public boolean userUsingFreeTrial() {
        if (simulateTrialExpired)
            return false;

        return (subscriptionPurchaseStatus == 4);
    }

    public boolean canPurchaseProToMegaSubscription() {
        return (this.proToMegaSubscriptionEnabled() && this.canPurchaseSubscriptionForProductID(proToMegaSubscriptionProductID()));

    }

	public boolean proToMegaSubscriptionEnabled() {
		if (subscriptionCoveredByOutside()) {
			return false;
		} else {
			return (proToMegaSubscriptionProductID() != null) && (proToMegaSubscriptionProductID().length() > 0);
		}
	}
	
	public boolean proToMegaSubscriptionPurchased() {
		if (subscriptionCoveredByOutside()) {
			return false;
		} else {
			return (proToMegaSubscriptionEnabled() && subscriptionPurchaseManager.purchaseOkayForProductID(proToMegaSubscriptionProductID()));
		}
	}	
	
	public String proToMegaSubscriptionProductID() {
		return getParamStringForKey(ProToMegaSubscriptionPurchaseID, config.proToMegaSubscriptionPurchaseID);
	}	
		
	public boolean canPurchaseMegaSubscription() {
		return megaSubscriptionEnabled() && canPurchaseSubscriptionForProductID(megaSubscriptionProductID());
	}
	
	/**
	 * Owners of the base product buy the upgrade product when one exists; others buy the top tier
	 * directly. Returns false without a purchase when the top tier is off or already owned.
	 */
	public boolean purchaseMegaSubscription() {
		if (!megaSubscriptionEnabled()) return false;
		if (megaSubscriptionPurchased()) return false;
		if (proToMegaSubscriptionEnabled() && proSubscriptionPurchased()) {
			return purchaseSubscriptionForProductID(proToMegaSubscriptionProductID());
		} else {
			return purchaseSubscriptionForProductID(megaSubscriptionProductID());
		}
	}
	
	public boolean megaSubscriptionEnabled() {
		return (megaSubscriptionProductID() != null) && (megaSubscriptionProductID().length() > 0);
	}
	
	/**
	 * Outside coverage counts as the top tier whenever one is configured.
	 */
	public boolean megaSubscriptionPurchased() {
		if (subscriptionCoveredByOutside()) {
			return megaSubscriptionEnabled();
		} 
        else {
    		return (megaSubscriptionEnabled() && subscriptionPurchaseManager.megaPurchaseOkay());
		}
	}	
	
	public String megaSubscriptionProductID() {
		return getParamStringForKey(MegaSubscriptionPurchaseID, config.megaSubscriptionPurchaseID);
	}	
	
	
     
	/**
	 * Same order as userCanSeeLiveData up to finished tours; after that the top tier decides if
	 * one exists, else any subscription. With loginRequired only sign-in counts, whatever
	 * liveUpdatesRequireLogin says.
	 */
	public boolean userCanSeeMegaFeature(){
		if (loginRequired) return getLoginSuccessful();
    	if (!subscriptionRequired()) return true;
    	if (subscriptionCoveredBySponsor()) return true;
    	if (subscriptionCoveredByOutside()) return true;
    	if (userUsingFreeTrial()) return true;
    	if ((tour != null) && (tour.isOver) && (userCanSeeOldTours)) return true;
    	if (megaSubscriptionEnabled()) {
    		return megaSubscriptionPurchased();
    	} else {
	    	return subscriptionPurchased();
    	}
    }
	
	/**
	 * One key per year, so a purchase in one subscription year does not remove trial days in the
	 * next.
	 */
	private String purchaseHasBeenMadeAtSomePointKey() {
		return "purchaseHasBeenMadeAtSomePoint" + getSubscriptionYear();
	}
	
	private boolean purchaseHasBeenMadeAtSomePoint() {
		if (simulateTrialExpired) return false;
		return UserDefaults.getInstance().getBoolean(purchaseHasBeenMadeAtSomePointKey(), false);
	}
	
	private void setPurchaseHasBeenMadeAtSomePoint(boolean state) {
		UserDefaults.getInstance().setBoolean(purchaseHasBeenMadeAtSomePointKey(), state);
	}
	
	/**
	 * No trial days for anyone whose outside coverage was ever stored (even if expired), under
	 * simulated expiry, or after a purchase this year; otherwise the parameter, falling back to
	 * the config.
	 */
	public int daysOfFreeCoverageOffered() {
		if (subscriptionCoveredByOutsideExpirationTime() > 0) return 0;
		if (simulateTrialExpired) return 0;
		if (purchaseHasBeenMadeAtSomePoint()) return 0;
		return getParamIntForKey(Subscription_FreeTrialLength_Key, config.subscriptionNumFreeDays);
	}
	
	/**
	 * Counted per product id, so a changed subscription product parameter starts a fresh count.
	 */
	public int daysOfFreeCoverageUsed() {
		if (simulateTrialExpired) return 0;
		String key = "FreeTrial_DaysUsed_" + subscriptionProductID();
		return UserDefaults.getInstance().getInt(key, 0);
	}
	
	void setDaysOfFreeCoverageUsed(int days) {
		String key = "FreeTrial_DaysUsed_" + subscriptionProductID();
		UserDefaults.getInstance().setInt(key, days);
	}
	
	
	/**
	 * E.g. 3 offered and 5 used gives 0; the result is never negative.
	 */
	public int daysOfFreeCoverageLeft() {
		if (simulateTrialExpired) return 0;
		return Math.max(0, daysOfFreeCoverageOffered() - daysOfFreeCoverageUsed());
	}

	
	
	public int daysOfFreeCoverageReported() {
		String key = "FreeTrial_DaysReported_" + subscriptionProductID();
		return UserDefaults.getInstance().getInt(key, 0);
	}
	
	public void setDaysOfFreeCoverageReported(int daysReported) {
		String key = "FreeTrial_DaysReported_" + subscriptionProductID();
		UserDefaults.getInstance().setInt(key, daysReported);
	}
	
	public boolean isSeasonUpgradeForProductID(String productID) {
		return subscriptionPurchaseManager.isSeasonUpgradeForProductID(productID);
	}
	
	public int subscriptionYearForProductID(String productID) {
		return subscriptionPurchaseManager.subscriptionYearForProductID(productID);
	}
	
	public boolean isRecurringSubscriptionForProductID(String productID) {
		return subscriptionPurchaseManager.isRecurringSubscriptionForProductID(productID);
	}
	
	public boolean isMonthlySubscriptionForProductID(String productID) {
		return subscriptionPurchaseManager.isMonthlySubscriptionForProductID(productID);
	}
	
	public boolean isYearlySubscriptionForProductID(String productID) {
		return subscriptionPurchaseManager.isYearlySubscriptionForProductID(productID);
	}
	
	
	public boolean isTeamUpgrade(String productID) {
		return subscriptionPurchaseManager.isTeamUpgrade(productID);
	}
	
	public boolean isProUpgrade(String productID) {
		return subscriptionPurchaseManager.isProUpgrade(productID);
	}
	
	public boolean isProToTeamUpgrade(String productID) {
		return subscriptionPurchaseManager.isProToTeamUpgrade(productID);
	}

	
	/**
	 * Looks in the subscription, video and tip managers in that order; null if none of them knows
	 * the product.
	 */
	public String getPriceForProductID(String productID) {
		String result = subscriptionPurchaseManager.getPriceForProductID(productID);
		if (result == null) result = videoPurchaseManager.getPriceForProductID(productID);
		if (result == null) result = tipPurchaseManager.getPriceForProductID(productID);
		return result;
	}
		
	public String getIntroductoryPriceForProductID(String productID) {
		return subscriptionPurchaseManager.getIntroductoryPriceForProductID(productID);
	}

	public String getTitleForProductID(String productID) {
		return subscriptionPurchaseManager.getTitleForProductID(productID);
	}

	public String getDescriptionForProductID(String productID) {
		return subscriptionPurchaseManager.getDescriptionForProductID(productID);
	}

	
	/**
	 * A new stage for today may count a trial day, change the stream key and bring new
	 * intermediate results.
	 */
	private void todaysStageChanged(){
		recordFirstLiveTourID();
		updateTrialStatus();
		updateSbsStreamID();
		lookForIntermediateResults();
	}
	
	/*********
	 * figure out whether to show live updates
	 *********/
	private void initializeLiveUpdateStatus() {
		if (loginRequired) {
			setLiveUpdatesEnabled( (!liveUpdatesRequireLogin) || getLoginSuccessful() );
		} else if (!config.checkForSubscriptionPurchase) {
			//leave live update status unchanged
		} else if (ignoreSubscriptions) {
			//leave live update status unchanged
		} else if (userCanSeeOldTours && (tour != null) && (tour.isOver)) {
			//leave live update status unchanged
		} else if ((tour != null) && (tour.isFreeRace())) {
			setLiveUpdatesEnabled(  true );
		} else if (haveInitializedSubscriptionPurchase) {
			if ((tour != null) && (!tour.isOver) && (tour.isBonusRace()) && subscriptionPurchased() && megaSubscriptionEnabled() && !megaSubscriptionPurchased()) {
				setLiveUpdatesEnabled( userUsingFreeTrial() || (tour.tour_id == getFirstLiveTourID()) );
		    } else if (userNeedsToBuySubscription()) {
		        setLiveUpdatesEnabled(  false );
		    }
		} else {
		    // With params in, the purchase decides only when a product id is configured.
		    if (paramsHasLoaded && appParamsHasLoaded) {
		        if (subscriptionProductID().length() > 0) {
		             setLiveUpdatesEnabled( subscriptionPurchased() );
		        }
		    } else {
		        setLiveUpdatesEnabled( subscriptionPurchased() );
		    }
		}
	}
	
	/**
	 * Every change re-applies the feature flags, the versions delay and the intermediate results;
	 * when disabled, the tour also unloads its subscription data.
	 */
	private void setLiveUpdatesEnabled(boolean state){
		liveUpdatesEnabled = state;
		updateLiveUpdatesEnabled();
		updateVersionsDelay();
		lookForIntermediateResults();
		if((tour != null) && !liveUpdatesEnabled){
			tour.unloadSubscriptionData();
		}
	}	
	
	/**
	 * Basic features are on when live or when free by parameter. Top-tier features need live
	 * updates plus one of: a trial, no top-tier requirement, no top tier configured, or top-tier
	 * access, unless they are free by parameter. Loaders are then enabled from the tour's flags,
	 * or all of them when there is no tour.
	 */
	private void updateLiveUpdatesEnabled(){
		if(tour != null) {
			
			tour.userCanSeeStandings = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeStandingsFree", userCanSeeStandingsFree);
			tour.userCanSeeResults = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeResultsFree", userCanSeeResultsFree);
			tour.userCanSeeSummary = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeSummaryFree", userCanSeeSummaryFree);
			tour.userCanSeeInterviews = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeInterviewsFree", userCanSeeInterviewsFree);

			tour.userCanSeeVideos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeVideosFree", userCanSeeVideosFree);
			tour.userCanSeeTourVideos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeTourVideosFree", userCanSeeTourVideosFree);
			tour.userCanSeePhotos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeePhotosFree", userCanSeePhotosFree);
			tour.userCanSeeCommentary = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeCommentaryFree", userCanSeeCommentaryFree);

			tour.userCanSeeVideoReplay = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeVideoReplayFree", userCanSeeVideoReplayFree);			
			tour.userCanSeeLiveVideo = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeLiveVideoFree", userCanSeeLiveVideoFree);			
			tour.userCanSeeTimeTrialResults = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeTimeTrialResultsFree", userCanSeeTimeTrialResultsFree);			
			tour.userCanSeeGps = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeGpsFree", userCanSeeGpsFree);			
			
			tour.userCanSeeProvisionalResults = getParamBooleanForKey("userCanSeeProvisionalResultsFree", userCanSeeProvisionalResultsFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !provisionalResultsRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			// E.g. live, top tier configured, riderDataRequiresMega true, base tier only and no
			// trial: rider data stays hidden; with riderDataRequiresMega false it shows.
			tour.userCanSeeRiderData = getParamBooleanForKey("userCanSeeRiderDataFree", userCanSeeRiderDataFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !riderDataRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeTimeInBreaks = getParamBooleanForKey("userCanSeeTimeInBreaksFree", userCanSeeTimeInBreaksFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !timeInBreaksRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeDataReplay = getParamBooleanForKey("userCanSeeDataReplayFree", userCanSeeDataReplayFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !dataReplayRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeVirtualStandings = getParamBooleanForKey("userCanSeeVirtualStandingsFree", userCanSeeVirtualStandingsFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !virtualStandingsRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeAnalysis = getParamBooleanForKey("userCanSeeAnalysisFree", userCanSeeAnalysisFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !analysisRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeFantasy = getParamBooleanForKey("userCanSeeFantasyFree", userCanSeeFantasyFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !fantasyRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeStageWins = getParamBooleanForKey("userCanSeeStageWinsFree", userCanSeeStageWinsFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !stageWinsRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeSpecialties = getParamBooleanForKey("userCanSeeSpecialtiesFree", userCanSeeSpecialtiesFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !specialtiesRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			
			
			tour.analysisRequiresMega = analysisRequiresMega;
			tour.dataReplayRequiresMega = dataReplayRequiresMega;
			tour.virtualStandingsRequiresMega = virtualStandingsRequiresMega;
			tour.provisionalResultsRequiresMega = provisionalResultsRequiresMega;
			tour.riderDataRequiresMega = riderDataRequiresMega;
			tour.timeInBreaksRequiresMega = timeInBreaksRequiresMega;
			tour.fantasyRequiresMega = fantasyRequiresMega;
			
			
			tour.megaSubscriptionEnabled = megaSubscriptionEnabled();	
			tour.userCanSeeMegaFeature = userCanSeeMegaFeature();
				
			tour.setUserCanSeeLiveData(userCanSeeLiveData());
		}
		
		// Loaders serving two features stay enabled when either feature is visible.
		resultsLoader.setEnabled( (tour == null) || tour.userCanSeeResults || tour.userCanSeeTimeInBreaks );
		standingsLoader.setEnabled( (tour == null) || tour.userCanSeeStandings || tour.userCanSeeTimeInBreaks);  
		provisionalResultsLoader.setEnabled( (tour == null) || tour.userCanSeeProvisionalResults);  
		fantasyStandingsLoader.setEnabled( (tour == null) || tour.userCanSeeFantasy);  
		reportsLoader.setEnabled( (tour == null) || tour.userCanSeeSummary || tour.userCanSeeInterviews );
		playsLoader.setEnabled( (tour == null) || tour.userCanSeeCommentary || tour.userCanSeeDataReplay );
		photosLoader.setEnabled( (tour == null) || tour.userCanSeePhotos );
		videosLoader.setEnabled( (tour == null) || tour.userCanSeeVideos || tour.userCanSeeVideoReplay);
		tourVideosLoader.setEnabled( (tour == null) || tour.userCanSeeTourVideos);
		timeTrialResultsLoader.setEnabled( (tour == null) || tour.userCanSeeTimeTrialResults);
		gpsLoader.setEnabled( (tour == null) || tour.userCanSeeGps);
	}

    /**
     * Login, a disabled purchase check and ignored subscriptions settle the status at once.
     * Otherwise it waits for the tour and geo, dispatching DisableAdvertising on every waiting
     * call. Then: no products means free (3); a geo error with sponsor regions grants 3; a
     * purchase, a sponsor grant or outside coverage grant 3; a free sponsor authorizes; else a
     * trial starts or the status becomes 1.
     */
    private void initSubscriptionPurchasing() {

        if (haveInitializedSubscriptionPurchase)
            return;

        if (loginRequired) {
            if (!getLoginSuccessful())
                setSubscriptionPurchaseStatus(1);
            else
                setSubscriptionPurchaseStatus(3);
            haveInitializedSubscriptionPurchase = true;
            return;
        }

        if (!config.checkForSubscriptionPurchase) {
            setSubscriptionPurchaseStatus(3);
            haveInitializedSubscriptionPurchase = true;
            return;
        }

        if (ignoreSubscriptions){
            setSubscriptionPurchaseStatus(3);
            haveInitializedSubscriptionPurchase = true;
            return;
        }

        dispatchEvent("Tracker_DisableAdvertising");

        if (!everythingHasLoaded)
            return;

        if (!geoHasLoaded && !geoHadError)
            return;

        haveInitializedSubscriptionPurchase = true;

        ArrayList<String> productIDs = subscriptionProductIDs();
        if (productIDs.size() == 0){
            setSubscriptionPurchaseStatus(3);
            dispatchEvent("EnableAdvertising");
            return;
        }

        subscriptionPurchaseManager.init(context, productIDs);
        hasInAppPurchases = true;

        // A failed geo lookup with sponsor regions configured grants access rather than blocking
        // it.
        if (geoHadError && getSponsorRegions() != null) {
            setSubscriptionPurchaseStatus(3);
            return;
        }
        else {

            if (subscriptionPurchased()) {
                setSubscriptionPurchaseStatus(3);
            }
            else if (subscriptionAuthorizedWithoutPurchase()) {
                setSubscriptionPurchaseStatus(3);
            }
            else if (subscriptionCoveredByOutside()) {
                setSubscriptionPurchaseStatus(3);
                recordThatOutsideIsActive(true);
            }
            else {

                Boolean authSponsor = false;
                KeyValueDictionary sponsor = getSponsorForRegion();
                if (sponsor != null) {
                    // Only "true", in any case, marks the sponsor as free.
                    String sponsorFree = sponsor.valueForKey("free");
                    if (sponsorFree != null)
                        authSponsor = sponsorFree.equalsIgnoreCase("true");
                }

                if (authSponsor){
                    authorizeSubscriptionWithoutPurchase();
                }
                else {
                    // updateTrialStatus can run here because haveInitializedSubscriptionPurchase
                    // was set above; it returns early otherwise.
                    if (daysOfFreeCoverageOffered() > 0) {

                        // Start any free trial.
                        updateTrialStatus();
                        recordThatOutsideIsActive(false);
                    }
                    else {
                        setSubscriptionPurchaseStatus(1);
                        dispatchEvent("EnableAdvertising");
                        recordThatOutsideIsActive(false);
                    }
                }
            }
        }

        // Sponsors with banner=true turn advertising on even after a grant, except on the
        // geo-error path, which has already returned.
        if (getSponsorInfoValueForKey("banner") != null && getSponsorInfoValueForKey("banner").equalsIgnoreCase("true"))
            dispatchEvent("EnableAdvertising");

    }

    /**
     * Counts trial days, then sets status 4 while the days used do not exceed those offered, else
     * 1 with fantasy and notifications suspended. It only acts for an initialized, required,
     * unpaid and uncovered subscription with days offered. E.g. with 3 offered, counted days 1 to
     * 3 keep status 4 and the fourth sets 1. Status 4 is set even when today did not count.
     */
    void updateTrialStatus() {

        if (!haveInitializedSubscriptionPurchase)
            return;

        if (!subscriptionRequired())
            return;

        if (ignoreSubscriptions)
            return;

        if (daysOfFreeCoverageOffered() == 0)
            return;

        if (subscriptionPurchased())
            return;

        if (subscriptionCoveredBySponsor())
            return;

        if (subscriptionCoveredByOutside())
            return;

        if (simulateTrialDays) {
            setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
        }
        else {
            // A free day is used at most once per calendar day.
            // Make a day key.
            String today = StringUtils.formatDate(new Date(), "d/M/yy");

            // Figure out the stage that would count for today.
            Stage stage = tour.todaysStage;
            // Needs tour set. A day counts only for a real stage: cancelled stages, free races,
            // bonus races when they do not count, and active replays are all excluded.
            if (stage != null && (stage.getCancelled() || stage.tour.getCancelled()))
                stage = null;

            boolean includeBonusRaces = getParamBooleanForKey("bonusRacesCountTowardTrial", true);
            if (stage != null && (stage.tour.isFreeRace() || (stage.tour.isBonusRace() && !includeBonusRaces)))
                stage = null;

            if (stage != null && stage.replayActive)
                stage = null;

            // On the first free day, apply the extra rules from the tour parameters.
            if (stage != null && daysOfFreeCoverageUsed() == 0) {
                boolean completeDayCountsTowardTrial = getParamBooleanForKey("completeDayCountsTowardTrial", false);
                long freeHoursOnFirstDay = getParamLongForKey("freeHoursOnFirstDay", 5);
                // E.g. 5 free hours and a stage started 6 hours ago without results: today does
                // not count, so a late first visit does not use up a day.
                if (!completeDayCountsTowardTrial)
                    if (stage.hasResults() || System.currentTimeMillis() > stage.startTime + Conversions.hoursToMilliseconds(freeHoursOnFirstDay)) {
                        stage = null;
                    }

                boolean finalDayCountsTowardTrial = getParamBooleanForKey("finalDayCountsTowardTrial", false);
                // The final stage is excluded only for tours with more than one stage.
                if (stage != null && !finalDayCountsTowardTrial)
                    if (tour.numStages > 1)
                        if (stage == tour.getFinalStage())
                            stage = null;
            }

            // If this is the first stage touched on a given day, then it counts.
            String lastStageDate = UserDefaults.getInstance().getString("FreeTrial_LastStageDate");

            // The d/M/yy key in local time means one counted day per calendar day, however often
            // this runs.
            if (stage != null)
                if (lastStageDate == null || !lastStageDate.equals(today)) {
                    setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
                    UserDefaults.getInstance().setString("FreeTrial_LastStageDate", today);
                }
        }

        if (daysOfFreeCoverageUsed() <= daysOfFreeCoverageOffered()) {
            setSubscriptionPurchaseStatus(4);
        }
        else {
            setSubscriptionPurchaseStatus(1);

            if (tour != null && !userCanSeeFantasyFree){
                if (fantasyRequiresMega && !megaSubscriptionPurchased())
                    tour.fantasyInfo.suspendTeam();

                if (!fantasyRequiresMega && !subscriptionPurchased())
                    tour.fantasyInfo.suspendTeam();
            }

            if (!userCanSeeNotificationsFree)
                dispatchEvent("Tracker_SuspendNotifications");

            dispatchEvent("EnableAdvertising");
        }
    }

    /**
     * Restores a replay saved by setReplayTime for the same tour. An unpaused replay moves forward
     * by the time away, e.g. saved at T and 20 minutes away gives T plus 20 minutes; more than 5
     * hours away returns false, though the pause state has already been restored. Needs tour set.
     */
    public boolean restartTimeMachineAtLaunch() {

        long replayTourID = UserDefaults.getInstance().getLong("replayTourID", 0);
        long replayTime = UserDefaults.getInstance().getLong("replayTime", 0);
        if (replayTourID == this.tour.tour_id && replayTime > 0){
            Boolean replayPaused = UserDefaults.getInstance().getBoolean("replayPaused", false);
            setReplayPaused(replayPaused);
            if (!replayPaused){
                long replayTimeTime = UserDefaults.getInstance().getLong("replayTimeTime",0);
                long interval = System.currentTimeMillis() - replayTimeTime;

                if (interval > Conversions.hoursToMilliseconds(5.0))
                    return false;

                replayTime += interval;
            }
            setReplayTimeFromUserAction(replayTime, true);
            return true;
        }

        return false;
    }

    public boolean canPauseLiveCoverageAtStart(){
        if (this.tour != null && this.tour.todaysStage != null && this.tour.todaysStage.getIsLive() && !this.tour.todaysStage.isReplayStage)
            return true;
        return false;
    }

    /**
     * Freezes at the stage start; bypassing the limits stops a start time close to now from being
     * read as live.
     */
    public boolean pauseLiveCoverageAtStart(){
        if (canPauseLiveCoverageAtStart()){
            setReplayPaused(true);
            setReplayTimeFromUserAction(tour.todaysStage.startTime, true);
            return true;
        }
        return false;
    }

    public boolean canPauseLiveCoverage(){
        if (this.tour != null && this.tour.todaysStage != null && this.tour.todaysStage.getIsLive() && !this.tour.todaysStage.isReplayStage)
            return true;
        return false;
    }

    /**
     * Freezes at now, or at the stage start if it is still ahead.
     */
    public boolean pauseLiveCoverage(){
        if (canPauseLiveCoverage()){
            long replayTime = Math.max(System.currentTimeMillis(), tour.todaysStage.startTime);
            setReplayPaused(true);
            setReplayTimeFromUserAction(replayTime, true);
            return true;
        }
        return false;
    }
    public boolean getReplayPaused() { return _replayPaused; }
    /**
     * Unpausing resets the timer base, so the paused interval is not added on the next tick. The
     * state is saved for restartTimeMachineAtLaunch.
     */
    public void setReplayPaused(boolean replayPaused) {
        if (_replayPaused == replayPaused)
            return;

        _replayPaused = replayPaused;

        if (!replayPaused)
            replayTimerStartTime = System.currentTimeMillis();

        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);

        dispatchEvent(ReplayPausedChanged);
    }
    public boolean getReplayActive() {
        return replayActive;
    }
    public void stopReplay() { setReplayTime(0, "user", true, false); }
    public long getReplayTime() {
        return replayTime;
    }

    public void setReplayTimeFromUserAction(long replayTime) {
        setReplayTimeFromUserAction(replayTime, false);
    }
    /**
     * userReplayActive is true during the call and afterwards mirrors whether replay ended up
     * active.
     */
    public void setReplayTimeFromUserAction(long replayTime, boolean bypassLimits) {

        if (!replayEnabled)
            return;

        boolean userCanStartReplay = getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay);
        if (!userCanStartReplay)
            return;

        userReplayActive = true;
        setReplayTime(replayTime, "user", bypassLimits, true);
        userReplayActive = replayActive;
    }

    /**
     * Unlike user actions, limits apply here: a time within 5 s of now ends replay, and jumps
     * under 15 s are ignored.
     */
    public void setReplayTimeFromUserVideoPlayer(long replayTime) {

        if (!replayEnabled)
            return;

        boolean videoCanStartDataReplay = config.videoReplayCanStartDataReplay;
        if (!videoCanStartDataReplay)
            return;

        setReplayTime(replayTime, "user", false, true);
    }

    /**
     * Core replay setter; returns true when the change is applied. Without bypass, timer ticks
     * lose to video control, a time within minimumReplayLiveWindow of now becomes 0, and unchanged
     * or too-small moves are refused. Accepted changes go to the tour, are saved for relaunch and
     * are announced; startTimer starts or stops the tick, while false cancels any running timer.
     */
    boolean setReplayTime(long timeUTC, String source, boolean bypassLimits, boolean startTimer) {

        if (!replayEnabled)
            return false;

        if (!bypassLimits)
            if (this.whatIsInControlOfReplay.equalsIgnoreCase("video") && source.equalsIgnoreCase("timer"))
                return false;

        long actualMillisecondsUTCNow = System.currentTimeMillis();
        // E.g. now N and a request for N minus 3000: inside the 5000 window, so the request
        // becomes 0 and replay stops.
        if (!bypassLimits)
            if (timeUTC >= actualMillisecondsUTCNow - minimumReplayLiveWindow)
                timeUTC = 0;

        if (!bypassLimits)
            if (this.replayTime == timeUTC)
                return false;

        // E.g. current T and a request for T plus 10000: under 15000, so it is refused; a stop (0)
        // is never refused by this rule.
        if (!bypassLimits)
            if (timeUTC != 0)
                if (Math.abs(this.replayTime - timeUTC) < minimumReplayTimeChange)
                    return false;

        this.whatIsInControlOfReplay = source;

        // replayTime still holds the old value here, so wasActive describes the state before the
        // change.
        boolean wasActive = replayTime != 0;
        boolean nowActive = timeUTC != 0;
        boolean activeChanged = wasActive != nowActive;

        this.replayTime = timeUTC;

        if (tour != null)
            tour.setReplayTime(timeUTC);

        // Saving the wall time next to the replay time lets restartTimeMachineAtLaunch add the
        // time spent away.
        UserDefaults.getInstance().setLong("replayTimeTime",System.currentTimeMillis());
        UserDefaults.getInstance().setLong("replayTime",this.replayTime);
        UserDefaults.getInstance().setLong("replayTourID", tour != null ? tour.tour_id : 0);
        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);

        replayActive = replayTime > 0;
        if (!replayActive)
            userReplayActive = false;

        // Ending replay also clears the pause.
        if (replayTime == 0)
            _replayPaused = false;

        if (activeChanged) {
            dispatchEvent(ReplayActiveChanged);
            if (replayActive)
                dispatchEvent("Tracker_GlobalReplayStarted");
            else
                dispatchEvent("Tracker_GlobalReplayStopped");
        }
        dispatchEvent(ReplayTimeChanged);

        if (startTimer) {
            // A timer that is already running is left alone, so its cadence carries on across user
            // jumps.
            if (replayTime > 0 && this.replayTimer == null) {

                replayTimerStartTime = System.currentTimeMillis();
                this.replayTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                                                                     @Override
                                                                     public void run() {
                                                                         replayTickTock();
                                                                     }
                                                                 }, replayTimerDelay, replayTimerDelay
                );
            }
            else if (replayTime <= 0 && this.replayTimer != null) {
                this.replayTimer.cancel();
                this.replayTimer = null;
            }
        }
        else {
            if (this.replayTimer != null) {
                this.replayTimer.cancel();
                this.replayTimer = null;
            }
        }

        return true;
    }

    /**
     * Advances by the elapsed wall time times replaySpeed since the last accepted tick. With 5000
     * ms ticks and the 15000 minimum, the ticks at plus 5 s and plus 10 s are refused and the one
     * at plus 15 s applies, so replay moves in 15 s jumps; coming within 5 s of now ends replay.
     */
    private void replayTickTock() {

        if (_replayPaused)
            return;

        long actualNow = System.currentTimeMillis();
        long scaledInterval = (long) (this.replaySpeed * (double) (actualNow - replayTimerStartTime));
        long replayNow = replayTime + scaledInterval;
        if (setReplayTime(replayNow, "timer", false, true)){
            replayTimerStartTime = System.currentTimeMillis();
        }
    }
    /**
     * GlobalReplayAdjusted fires only when replay was already on before the click.
     */
    public void userEnteredDistance(double distance, Stage stage) {
        boolean replayAlreadyActive = replayActive;
        userClickedAtDistance(distance, stage);
        if (replayAlreadyActive)
            dispatchEvent("Tracker_GlobalReplayAdjusted");
    }

    /**
     * When the stage has no replay data yet, the click is remembered and repeated by
     * replayAvailableListener on the stage's ReplayAvailableChanged event; removing the listener
     * first keeps it from being added twice to this stage. A distance whose replay time is 0 or
     * less is ignored.
     */
    public void userClickedAtDistance(double distance, Stage stage) {

        if (!replayEnabled)
            return;

        boolean userCanStartReplay = getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay);
        if (!userCanStartReplay)
            return;

        if (!stage.getReplayAvailable()) {
            stage.removeEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
            _userClickedAtDistanceReplayAvailablePendingDistance = distance;
            _userClickedAtDistanceReplayAvailablePendingStage= stage;
            stage.addEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
            return;
        }
        long replayTime = stage.getReplayTimeForDistance(distance);

        if (replayTime > 0)
            setReplayTimeFromUserAction(replayTime);
    }


    private int getUciTeamsID() {
        int id = getParamIntForKey("uciTeamsID", 0);
        return id;
    }

    public boolean supportsUciTeams() {
        if (getUciTeamsID() > 0)
            return true;
        return false;
    }

    /**
     * The first call returns an empty UciTeams at once. When the uciTeamsID parameter is positive,
     * it loads a separate config, versions file and tour for that id in the background; the lists
     * fill when that tour loads, and then UciTeamsLoaded fires. Later calls return the same
     * object, even if the id has changed.
     */
    public UciTeams getUciTeams() {

        if (uciTeams == null){
            uciTeams = new UciTeams();

            if (supportsUciTeams()){

                uciConfig = new Config();
                uciConfig.loadWithTourID(getUciTeamsID());
                uciConfig.setUseLocalHostForData(useLocalHostForData);

                uciVersionsManager = new VersionsManager();
                uciVersionsManager.localRoot = uciConfig.localRoot + "xml/";
                uciVersionsManager.remoteRoot = uciConfig.dataRoot;
                // This list checks for new versions every 60 * 60.
                uciVersionsManager.setDelay(60 * 60);
                uciVersionsManager.fileName = uciConfig.getRelativePathForPath(uciConfig.versionsTemplate);
                uciVersionsManager.isFirstLaunch = false;

                uciVersionsManager.addEventListener("VersionsManager_Loaded", new IEventListener() {
                    @Override
                    public void handleEvent(Event e) {

                        uciTourLoader = new TourLoader();
                        uciTourLoader.setVersionsManager(uciVersionsManager);
                        uciTourLoader.tourTemplate = uciConfig.tourTemplate;
                        uciTourLoader.teamsTemplate = uciConfig.teamsTemplate;

                        uciTourLoader.addEventListener("TourLoader_Loaded", new IEventListener() {
                            @Override
                            public void handleEvent(Event t) {

                                updateRiderPhotosURLs(uciTourLoader.tour, uciConfig);

                                // Every rider added to allRiders is marked hideTourData.
                                uciTeams.allRiders.addAll(uciTourLoader.tour.riders);
                                for (Rider rider : uciTeams.allRiders)
                                    rider.hideTourData = true;
                                uciTeams.allTeams.addAll(uciTourLoader.tour.teams);

                                // Category codes WT, PT and CT sort teams and their riders into
                                // the three lists; teams in other categories appear only in
                                // allTeams, and their riders only in allRiders.
                                for (Team team : uciTourLoader.tour.teams){
                                    if (team.category.equalsIgnoreCase("WT")) {
                                        uciTeams.worldTourTeams.add(team);
                                        for (Rider rider : team.riders)
                                            uciTeams.worldTourRiders.add(rider);
                                    }
                                    if (team.category.equalsIgnoreCase("PT")) {
                                        uciTeams.proTourTeams.add(team);
                                        for (Rider rider : team.riders)
                                            uciTeams.proTourRiders.add(rider);
                                    }
                                    if (team.category.equalsIgnoreCase("CT")) {
                                        uciTeams.continentalTeams.add(team);
                                        for (Rider rider : team.riders)
                                            uciTeams.continentalRiders.add(rider);
                                    }
                                }

                                // All lists are sorted by name, with the Team and Rider
                                // comparators, before the event fires.
                                Collections.sort(uciTeams.allTeams, new Team.TeamNameCompare());
                                Collections.sort(uciTeams.worldTourTeams, new Team.TeamNameCompare());
                                Collections.sort(uciTeams.proTourTeams, new Team.TeamNameCompare());
                                Collections.sort(uciTeams.continentalTeams, new Team.TeamNameCompare());

                                Collections.sort(uciTeams.allRiders, new Rider.RiderNameCompare());
                                Collections.sort(uciTeams.worldTourRiders, new Rider.RiderNameCompare());
                                Collections.sort(uciTeams.proTourRiders, new Rider.RiderNameCompare());
                                Collections.sort(uciTeams.continentalRiders, new Rider.RiderNameCompare());

                                dispatchEvent("Tracker_UciTeamsLoaded");
                            }
                        });

                        uciTourLoader.loadWithTourID(getUciTeamsID());

                    }
                });

                uciVersionsManager.load();

            }
        }

        return uciTeams;
    }

    /**
     * True when an expiration was ever stored and it has now passed.
     */
    public boolean subscriptionWasCoveredByOutside() {
        return subscriptionCoveredByOutsideExpirationTime() > 0 && !subscriptionCoveredByOutside();
    }

    /**
     * The expiration is in epoch milliseconds; 0 or any past time means not covered.
     */
    public boolean subscriptionCoveredByOutside() {
        return (subscriptionCoveredByOutsideExpirationTime() > System.currentTimeMillis());
    }

    public long subscriptionCoveredByOutsideExpirationTime() {
        return UserDefaults.getInstance().getLong(SubscriptionCoveredByOutsideExpirationTimeKey, 0);
    }
	
	private String getConfigURL(){
		return "bundle://config.xml";
	}
	
	// only the sign-in screens' result (started on LoginRequested) is consumed by the tracker
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent){
		// Returns true for the sign-in request code whatever the result; only RESULT_OK stores the
		// access token and logs in, so a cancelled sign-in leaves the login state as it was.
		if (requestCode != LoginRequestCode) return false;
		if (resultCode == Activity.RESULT_OK) {
			SbsVideoHelper.sbsSessionID = intent.getStringExtra("com.raltalin.ondemand.login.LoginActivity.access_token");
			setLoginSuccessful(true);
		}
		return true;
	}
	
	//==============================================================================
	// Subscription things
	//==============================================================================
	public void setSubscriptionCoveredByOutsideExpirationTime(long expirationTime) {
		// Storing first matters, because subscriptionCoveredByOutside reads the stored value. A
		// future time grants 3 and announces success; 0 or a past time sets 1, announces expiry,
		// and may announce OutsideSubscriptionExpired.
		UserDefaults.getInstance().setLong(SubscriptionCoveredByOutsideExpirationTimeKey, expirationTime);
		if(subscriptionCoveredByOutside() == true ){ // active purchase
			setSubscriptionPurchaseStatus(3);
			dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
			recordThatOutsideIsActive(true);
		} else { // not a valid purchase
			setSubscriptionPurchaseStatus(1);
			dispatchEvent( new Event("Tracker_SubscriptionExpired") );
			recordThatOutsideIsActive(false);
		}
	}
	// remembers the outside coverage state and reports when it goes from active to inactive
	void recordThatOutsideIsActive(boolean active){
		// Only a change from active to inactive raises the event, e.g. true then false; repeated
		// false calls stay silent.
		boolean wasActive = UserDefaults.getInstance().getBoolean(SubscriptionCoveredByOutsideLastTimeKey, false);
		UserDefaults.getInstance().setBoolean(SubscriptionCoveredByOutsideLastTimeKey, active);
		if(wasActive == true && active==false){
			dispatchEventOnMainThread("Tracker_OutsideSubscriptionExpired");
		}
	}
	
	//==============================================================================
	// Stage Handlers
	//==============================================================================
	class StageDataHandler implements IEventListener{
		/**
		 * Every event is cast to StageEvent, so only StageEvents may be sent with these types;
		 * each request or unload goes to the matching loader for that stage.
		 */
		public void handleEvent(Event event){
			StageEvent stageEvent = (StageEvent)event;
			if( stageEvent.type.equals("Stage_PlaysRequested") ){ 
				playsLoader.loadPlays(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_PlaysUnloaded") ){ 
				playsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ReportsRequested") ){ 
				reportsLoader.loadReports(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ReportsUnloaded") ){ 
				reportsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_PhotosRequested") ){ 
				photosLoader.loadPhotos(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_PhotosUnloaded") ){ 
				photosLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_VideosRequested") ){ 
				videosLoader.loadVideos(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_VideosUnloaded") ){ 
				videosLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_BreakInfosRequested") ){ 
				breakInfosLoader.loadBreakInfos(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_TimeTrialResultsRequested") ){ 
				timeTrialResultsLoader.loadTimeTrialResults(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_TimeTrialResultsUnloaded") ){ 
				timeTrialResultsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ResultsRequested") ){ 
				resultsLoader.loadResults(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ResultsUnloaded") ){ 
				resultsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_StandingsRequested") ){ 
				standingsLoader.loadStandingsForStage(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_StandingsUnloaded") ){ 
				standingsLoader.standingsUnloadedForStage(stageEvent.stage);
			}
			else if(stageEvent.type.equals("Course_RouteRequested")){
				tourLoader.routeRequested(stageEvent.stage);
			}
			else if(stageEvent.type.equals("Course_RouteUnloaded")){
				tourLoader.routeUnloaded(stageEvent.stage);
			}
		}
	}
	/**
	 * Results come back as StageEvents naming their stage, and event.data is cast to the type each
	 * loader produces; a payload of another type throws ClassCastException.
	 */
	class StageLoaderHandler implements IEventListener{
		public void handleEvent(Event event)	{
			Stage stage = ((StageEvent)event).stage;
			// The type has a lowercase l and must match the loader's string exactly, since equals
			// is case-sensitive.
			if( event.type.equals("GpsLoader_Gpsloaded") ){ 
				stage.riderGroupsLoaded((ArrayList) event.data);
			}
			else if( event.type.equals("PhotosLoader_PhotosLoaded") ){ 
				stage.photosLoaded( (Photo.Photos)event.data );
			}
			else if( event.type.equals("PlaysLoader_PlaysLoaded") ){ 
				stage.playsLoaded( (Play.Plays)event.data );
			}
			else if( event.type.equals("ReportsLoader_ReportsLoaded") ){ 
				stage.reportsLoaded( (Report.Reports)event.data );
			}
			else if( event.type.equals("ResultsLoader_ResultsLoaded") ){ 
				stage.resultsLoaded( (Results)event.data );
			}
			else if( event.type.equals("TimeTrialResultsLoader_TimeTrialResultsLoaded") ){ 
				stage.timeTrialResultsLoaded( (TimeTrialResults)event.data );
			}
			else if( event.type.equals("VideosLoader_VideosLoaded") ){ 
				stage.videosLoaded( (Video.Videos)event.data );
			}
			else if( event.type.equals("BreakInfosLoader_BreakInfosLoaded") ){ 
				stage.breakInfosLoaded( (BreakInfo.BreakInfos)event.data );
			}
			else if(event.type.equals("TourLoader_RouteLoaded")){
				stage.course.setRoute((CoursePoint[])event.data);
			}
		}
	}
	
	//==============================================================================
	// Loading Handlers
	//==============================================================================
	class LoadingHandler implements IEventListener{
		/**
		 * Unlike the other handlers, this one matches event types ignoring case.
		 */
		public void handleEvent(Event event)	{
			if( event.type.equalsIgnoreCase("Config_Error") ){ 
				configError();
			}
			else if( event.type.equalsIgnoreCase("Config_Loaded") ){
				configLoaded();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_Error") ){
				versionsManagerError();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_Loaded") ){ 
				versionsManagerLoaded();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_Updated") ){ 
				versionsManagerUpdated();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_UpdatingFile") ){ 
				versionsManagerUpdatingFile();
			}
			else if( event.type.equalsIgnoreCase("TourLoader_Error") ){
				tourError();
			}
			else if( event.type.equalsIgnoreCase("TourLoader_Loaded") ){ 
				tourLoaded();
			}
		}
	}
	/**
	 * Tour-level requests; StandingsRequestedForStage carries its Stage in event.data.
	 */
	class TourDataHandler implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("Tour_StandingsRequested") ){ 
				standingsLoader.loadStandings();
			}
			else if( event.type.equals("Tour_StandingsRequestedForStage") ){ 
				standingsLoader.loadTourStandingsForStage((Stage)event.data);
			}
			else if( event.type.equals("Tour_StandingsUnloaded") ){ 
				standingsLoader.standingsUnloaded();
			}
			else if( event.type.equals("Tour_ProvisionalResultsRequested") ){ 
				provisionalResultsLoader.loadResults();
			}
			else if( event.type.equals("Tour_FantasyStandingsRequested") ){ 
				// A fantasy request loads both race and season standings.
				fantasyStandingsLoader.loadStandings();
				fantasySeasonStandingsLoader.loadSeasonStandings();
			}
			else if( event.type.equals("Tour_TweetsRequested") ){ 
				twitterLoader.loadHandle("tweets");//hard coded handle
			}
			else if( event.type.equals("Tour_TweetsUnloaded") ){ 
				twitterLoader.unloaded();
			}
			else if(event.type.equals("Tour_VideosRequested")){
				tourVideosLoader.loadVideos();
			}
		}
	}

}
