package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.EventDispatcher;

/*
 * Tracker setting keys, defaults, event names and status codes.
 */
public class Tracker extends EventDispatcher {

	// Tracker Status
	private static final long ReplayMinimumTimeChange = 30*1000;    // 30 seconds
    /**
     * The codes are 0, 1, 3 and 4, with no 2. They are not a dense range, so compare them by name
     * rather than by counting or by bounds.
     */
    static public final int PurchaseStatus_Investigating = 0;
    static public final int PurchaseStatus_NeedsPurchasing = 1;
    static public final int PurchaseStatus_Purchased = 3;
    static public final int PurchaseStatus_FreeTrial = 4;

	/**
	 * An event's identity is its string value, not the field name, so every value here must stay
	 * distinct from all other event names. The Tracker_ prefix is not on every event, so check
	 * plain values such as LoginChanged, LoginRequested and navigateToPath against the rest too.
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
	static public final String SBSForceLoginSuccessful = "SBSForceLoginSuccessful";
	static public final String ReplayMessageTypeChanged = "Tracker_ReplayMessageTypeChanged";
	static public final String GlobalReplayStarted = "Tracker_GlobalReplayStarted";
	static public final String GlobalReplayAdjusted = "Tracker_GlobalReplayAdjusted";
	static public final String GlobalReplayStopped = "Tracker_GlobalReplayStopped";
	static public final String OutsideSubscriptionExpired = "Tracker_OutsideSubscriptionExpired";
	static public final String NavigateToPath = "navigateToPath";

	/**
	 * These keys have no _Default here. Where a key has one, it is declared right after the key,
	 * with the same name plus _Default.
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
	 * 10 * 60 = 600, which the key name gives as seconds, so ten minutes.
	 */
	static public final int ShowUpdateStoppedMaxDelaySeconds_Default = 10 * 60;
	static public final String CheckForSharedJerseyImagesAtLaunch = "checkForSharedJerseyImagesAtLaunch";
	static public final String ShowVideosInLiveTabs = "showVideosInLiveTabs";
	static public final boolean ShowVideosInLiveTabs_Default = false;

	// Serverside Params
	static public final String ForceReloadTimestampKey = "forceReloadTimestamp";
	static public final String LastReloadTimestampKey = "lastReloadTimestamp";
	static public final String ServerImagesTimestamp = "serverImagesTimestamp";
	/**
	 * KEYNUMBER is literal text inside the key. Any code that builds a per-stage key from this
	 * template has to replace that exact upper-case token.
	 */
	static public final String CurrentWeatherTemplate = "current_weather_stage_KEYNUMBER";
	static public final String FinishTimeTemplate = "finishTime_stage_KEYNUMBER";
	static public final String GoogleDaiLiveAssetKey = "google_dai_live_asset_key";
	/**
	 * Uses the same KEYNUMBER token as the templates above. GoogleDaiLiveAssetKey is the plain key
	 * without a stage part.
	 */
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
	/**
	 * ExtrasNewsItemDelay_Default and MainTabNewsItemDelay_Default are both 300 and declared int,
	 * while the other numeric defaults here, apart from the fantasy team size, are long. Read each
	 * one with its declared type.
	 */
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
	/**
	 * This value carries the Tracker_ prefix used by the event names. It is a different string
	 * from EnableAdvertising, so the two are separate keys, not one flag read two ways.
	 */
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
	/**
	 * This value starts with an upper-case L, unlike the other LookOnServerFor keys. The key is
	 * this exact spelling.
	 */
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
	 * These three are not final, unlike the keys around them, so any code can assign a new key
	 * string at run time. They are also not compile-time constants, so they cannot be used as
	 * switch case labels.
	 */
	static public String ProToMegaSubscriptionPurchaseID = "proToMegaSubscriptionPurchaseID";
	static public String MegaSubscriptionPurchaseID = "megaSubscriptionPurchaseID";
	static public String ExtraPurchaseIDs = "extraPurchaseIDs";
	static public final String FreeHoursOnFirstDay = "freeHoursOnFirstDay";
	/**
	 * Declared long, as are the other count defaults in this group of purchase and trial settings.
	 */
	static public final long FreeHoursOnFirstDay_Default = 5;
	static public final String FinalDayCountsTowardTrial = "finalDayCountsTowardTrial";
	static public final boolean FinalDayCountsTowardTrial_Default = false;
	static public final String BonusRacesCountTowardTrial = "bonusRacesCountTowardTrial";
	static public final boolean BonusRacesCountTowardTrial_Default = true;
	static public final String CompleteDayCountsTowardTrial = "completeDayCountsTowardTrial";
	static public final boolean CompleteDayCountsTowardTrial_Default = false;

	/**
	 * These are the defaults for LaunchUrlDelayHoursKey and LaunchUrlDelayTypeKey, which are
	 * declared further up. "stage" here is a default value, not a key.
	 */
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
	static public final int ReplayMessageType_Distance = 1;
	static public final int ReplayMessageType_TimeEllapsed = 2;
	static public final int ReplayMessageType_TimeOfDay = 3;
	/**
	 * Equals the number of replay message types above, 0 through 3. A new type needs the value 4,
	 * and this count must then rise to 5 so the types stay dense from 0.
	 */
	static public final int ReplayMessageType_NumValues = 4;
	
	static public final String ReplayMessageTypeKey = "replay_message_type";
	/**
	 * 0 is ReplayMessageType_DistanceToGo, so with no stored choice the replay message type is
	 * distance to go.
	 */
	static public final int ReplayMessageTypeKey_Default = 0;
	static public final String ShowVirtualStandingsKey = "show_virtual_standings";
	static public final boolean ShowVirtualStandingsKey_Default = true;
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
	/**
	 * The field name and the value are spelled differently. The value, showHighlightsInVideoTab,
	 * is the key string, not the field name.
	 */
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
	static public final boolean ShowMaximumGradientsKey_Default = false;
	/**
	 * This key and the other ProfileFragment. keys are single flat strings with the dot inside the
	 * key. Renaming a class leaves these values unchanged.
	 */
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
	/**
	 * This key string is "path". It is declared next to the display flags, away from the
	 * NavigateToPath event name it shares a prefix with.
	 */
	static public final String NavigateToPath_PathKey = "path";

	// Fantasy
	static public final String Fantasy_Enabled = "fantasy_enabled";
	static public final String Fantasy_MaxGeneralRiders = "fantasy_max_gc_riders";
	static public final String Fantasy_MaxMountainsRiders = "fantasy_max_kom_riders";
	static public final String Fantasy_MaxSprintRiders = "fantasy_max_sprint_riders";
	static public final String Fantasy_ShowPickRiders = "fantasy_show_pick_riders";
	static public final boolean Fantasy_ShowPickRiders_Default = false;
	static public final String Fantasy_Terms_URL = "fantasy_terms_url";
	static public final String Fantasy_OfficialHours = "fantasy_official_hours";
	/**
	 * The defaults give 1 hour and 0 days.
	 */
	static public final long Fantasy_OfficialHours_Default = 1;
	static public final String Fantasy_OfficialDays = "fantasy_official_days";
	static public final long Fantasy_OfficialDays_Default = 0;
	static public final String Fantasy_AllowRegistrationBeforeUpgrade = "fantasy_allow_registration_before_upgrade";
	static public final boolean Fantasy_AllowRegistrationBeforeUpgrade_Default = true;
	static public final String Fantasy_TeamSize = "fantasy_team_size";
	/**
	 * The default team size is 7.
	 */
	static public final int Fantasy_TeamSize_Default = 7;
	static public final String Fantasy_RemoveRiderLimitsWhenRaceStarts = "fantasy_remove_limits_when_race_starts";
	static public final boolean Fantasy_RemoveRiderLimitsWhenRaceStarts_Default = true;
	static public final String Fantasy_Debug_Teams = "fantasy_debug_teams";
	static public final boolean Fantasy_Debug_Teams_Default = false;
	static public final String Fantasy_RequiresEmail = "fantasy_requires_email";
	static public final boolean Fantasy_RequiresEmail_Default = true;
	/**
	 * The value spells specialities while the field says Specialties. The value is the key string.
	 */
	static public final String Fantasy_RequiresSpecialties = "fantasy_requires_specialities";
	static public final boolean Fantasy_RequiresSpecialties_Default = true;
	static public final String Fantasy_Enabled_For_Tour = "fantasy_enabled_for_tour";
	static public final boolean Fantasy_Enabled_For_Tour_Default = true;
	static public final String Fantasy_UseBibsForSelection = "fantasy_use_bibs_for_selection";
	static public final boolean Fantasy_UseBibsForSelection_Default = false;
	static public final String Fantasy_UseHashForSelection = "fantasy_use_hash_for_selection";
	static public final boolean Fantasy_UseHashForSelection_Default = false;
	/**
	 * Both default to false, so by default fantasy is neither forced open nor forced closed.
	 */
	static public final String Fantasy_ForceOpen = "fantasy_open";
	static public final boolean Fantasy_ForceOpen_Default = false;
	static public final String Fantasy_ForceClosed = "fantasy_closed";
	static public final boolean Fantasy_ForceClosed_Default = false;
	/**
	 * The initial value is 15 and the later one is 0, for both params and app params. Each pair
	 * can be changed on its own.
	 */
	static private final long PARAMS_INITIAL_TIMEOUT = 15;
    static private final long PARAMS_TIMEOUT = 0;
	static private final long APP_PARAMS_INITIAL_TIMEOUT = 15;
    static private final long APP_PARAMS_TIMEOUT = 0;
    /**
     * Worked values: NotLiveDelay and NoLiveDataDelay are 5 * 60 = 300, NotRacingDelay is 120,
     * ConserveBatteryDelay is 180 and DeactivatedDelay is 3600. That makes DeactivatedDelay twelve
     * times NotLiveDelay.
     */
    static private final long NotLiveDelay = 5 * 60;
	static private final long NotRacingDelay = 2 * 60;
	static private final long NoLiveDataDelay = 5 * 60;
	static private final long DeactivatedDelay = 60 * 60;
	static private final long ConserveBatteryDelay = 3 * 60;

    static public final String ShowCustomizeTabsButton = "showCustomizeTabsButton";
    static public final boolean ShowCustomizeTabsButton_Default = false;
    public static final String RaceSituationShowRidersMinutesBeforeRace = "race_situation_show_riders_minutes_before_race";
    /**
     * 30, in minutes by the key name.
     */
    public static final long RaceSituationShowRidersMinutesBeforeRace_Default = 30;
    public static final String RaceSituationShowTimeTrialCountdown = "race_situation_show_time_trial_countdown";
    public static final String RaceSituationShowWelcomeBeforeStageStart = "race_situation_show_welcome_before_stage_start";
    public static final boolean RaceSituationShowWelcomeBeforeStageStart_Default = false;
    public static final String RaceSituationShowTimeTrialAfterResults = "race_situation_show_time_trial_after_results";
	public static final boolean RaceSituationShowTimeTrialAfterResults_Default = true;

}
