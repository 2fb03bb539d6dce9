package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.ArrayList;
import java.util.Arrays;

//region Description
/**
 * This is the main class for the model.
 * It is a singleton.
 */
//endregion
public class Tracker extends EventDispatcher {
    public static boolean sDebug,
            sDebugLoad;

    //region Description
    /**
     * The current config.
     */
    //endregion
    public Config config = null;

    //region Description
    /**
     * The current tour - defines the stages and riders.
     */
    //endregion
    public Tour tour = null;

    //region Description
    /**
     * VARIABLE - whether the config has loaded.
     */
    //endregion
    public boolean configLoaded = false,
            replayEnabled;

    //region Description
    /**
     * VARIABLE - default for whether the update rate is adjusted around today's stage;
     * the adjustUpdateRateForLive param overrides it.
     */
    //endregion
    public boolean adjustUpdateRateForLive = true,
            haveInitializedSubscriptionPurchase,
            disableDataReplay = false;

    VersionsManager versionsManager;
    PlaysLoader playsLoader;

    //region Description
    /**
     * Parameter sources; lookups also try the key with appName, region, country,
     * state, language and platform suffixes.
     */
    //endregion
    KeyValueDictionary params;
    KeyValueDictionary appParams;

    public String countryCode, stateCode;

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

    private String language = "en",
            forcedLanguage = "",
            appName,
            region;

    /**
     * Zero until the first config delay is captured.
     */
    private long originalVersionsDelay = 0;

    private boolean lastFantasyRegistrationValue = false,
                    lastOfficialFantasyRegistrationValue = false,
                    haveInitializedFantasyRegistrationValue = false;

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

    public boolean getUseNewLivePage() {
        // A stored user choice wins. Otherwise the useNewLivePageLayoutApps param decides.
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
     * force_english overrides any forced language.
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

    public void setConserveBattery(boolean value) {
        // The polling delay is recomputed at once so the battery floor applies immediately.
        UserDefaults.getInstance().setBoolean("conserve_battery", value);
        updateVersionsDelay();
    }

    public boolean getDefineTodayInUserTimeZone() {
        return UserDefaults.getInstance().getBoolean("define_today_in_user_timezone", false);
    }

    /**
     * Both the stored preference and the static Tour flag are set, then today's stage is
     * recomputed.
     */
    public void setDefineTodayInUserTimeZone(boolean value) {
        UserDefaults.getInstance().setBoolean("define_today_in_user_timezone", value);
        Tour.sDefineTodayInUserTimeZone = value;
        if (tour != null) {
            tour.updateTodaysStage();
        }
    }

    /**
     * An empty stored value reads as null.
     */
    public String getUserSelectedLanguage() {
        String value = UserDefaults.getInstance().getString("userSelectedLanguage", "");
        return (value.length() <= 0) ? null : value;
    }

    public void setUserSelectedLanguage(String value) {
        // Null or empty clears the stored choice instead of storing "".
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

    public void setUseTranslatedLanguages(boolean value) {
        UserDefaults.getInstance().setBoolean("use_translated_languages", value);
        if (tour == null) {
            return;
        }
        // Reloads only when the language that would be chosen now differs from the one playsLoader
        // holds. The comparison ignores case, and null versus non-null counts as different.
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
     * Returns the tour's own spelling of the device language. Returns null for English or when
     * there is no match.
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
     * Reporter languages come first, then translated ones. Duplicates are kept.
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
     * Requires a non-null tour. Order of preference is the user-selected language if the tour
     * offers it, then the device language among reporter languages, then among translated
     * languages if enabled, then the first reporter language, then "en". Matching here is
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
     * Sets the version polling delay, in config.versionsDelay's unit, to the largest of the stored
     * override, the battery and deactivated floors, the first config value and the live-stage
     * terms. setDelay is called only when the result changes.
     */
    private void updateVersionsDelay() {
        if (!configLoaded) return;

        // Zero means the first config value has not been captured yet, so a config delay of 0 is
        // read again on every call.
        if (originalVersionsDelay == 0) {
            originalVersionsDelay = config.versionsDelay;
        }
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
            // True from one hour before today's stage start until that stage has results. It is
            // only true when stage is non-null, which the todaysStage read below relies on.
            boolean timeDelayToStart = stage != null &&
                    System.currentTimeMillis() > stage.startTime - 1000 * 60 * 60 &&
                    !stage.hasResults();
            long startDelay = timeDelayToStart ? 0 : 60 * 2;
            long liveDelay = userCanSeeLiveData() ? 0 : 60 * 5;
            delay = Math.max(delay, Math.max(timeDelay, Math.max(startDelay, liveDelay)));
            if (timeDelayToStart) {
                double distanceToGo = tour.todaysStage.distanceToGo;
                // Near the finish the delay is halved, for example 120 to 60. This is the only
                // step that can drop below originalVersionsDelay.
                if (distanceToGo < 5 && distanceToGo > 0) {
                    delay /= 2;
                }
            }
        }
        // A computed zero falls back to the first config delay.
        if (delay == 0) {
            delay = originalVersionsDelay;
        }
        if (delay != config.versionsDelay) {
            config.versionsDelay = delay;
            versionsManager.setDelay(delay);
        }
    }

    private void appParamsError() {
        if (sDebug) LogUtils.log("Tracker.appParamsError");
        appParamsLoaded();
    }

    /**
     * Repeated calls do nothing after the first. appParamsError routes here, so a failed load
     * still lets loading finish.
     */
    private void appParamsLoaded() {
        if (sDebugLoad) LogUtils.log("Tracker.appParamsLoaded");
        if (appParamsHasLoaded) return;
        appParamsHasLoaded = true;
        tryToAnnounceTourLoaded();
    }

    /**
     * Changes that arrive before everything has loaded are ignored.
     */
    private void appParamsChanged() {
        if (!everythingHasLoaded) return;
        paramsChanged();
    }

    private void paramsError() {
        if (sDebug) LogUtils.log("paramsError");
        paramsLoaded();
    }

    /**
     * Repeated calls do nothing after the first. paramsError routes here, so a failed load still
     * lets loading finish.
     */
    private void paramsLoaded() {
        if (sDebugLoad) LogUtils.log("Tracker.paramsLoaded");
        if (paramsHasLoaded) return;
        paramsHasLoaded = true;
        tryToAnnounceTourLoaded();
    }

    private void thingsThatOriginalParamsLoadedDid() {
        checkForCancellations();
        checkGeoChecker();
        checkForSponsorRegion();
        initPurchases();
        paramsChanged();
    }

    /**
     * No-op until everything has loaded. After that it dereferences tour.
     */
    private void paramsChanged() {
        if (!everythingHasLoaded) return;

        checkForCancellations();

        copyConfigParamsToDefaults();
        checkForStageFinishTimes();
        updateVersionsManagerDelayFromParams();
        checkParamsForDNF();
        // disableDataReplay overrides the replayEnabled param.
        replayEnabled = !disableDataReplay && getParamBooleanForKey("replayEnabled", true);
        tour.fantasyCyclingEnabled = getParamBooleanForKey("fantasy_enabled_for_tour", true);
        updateSbsStreamID();
        lookForIntermediateResults();
        updateLiveUpdatesEnabled();
        updateFantasyRegistration();
        Stage.animateRiderGroups = getAnimateRiderGroups() && getParamBooleanForKey("simulateGpsOnClient", true);
        Stage.adjustRiderGroupsFromTimestamp = getParamBooleanForKey("adjustRiderGroupsFromTimestamp", true);
        checkForReloadRequest();
        dispatchEvent("Tracker_ParamsChanged");
    }

    /**
     * A reload is requested only when both timestamps are positive and the forced one is newer.
     * While no last reload time is stored, nothing fires.
     */
    private void checkForReloadRequest() {
        long forceReloadTimestamp = getParamLongForKey("forceReloadTimestamp", 0);
        long lastReloadTimestamp = UserDefaults.getInstance().getLong("lastReloadTimestamp", 0);
        if (forceReloadTimestamp <= 0 || lastReloadTimestamp <= 0 || forceReloadTimestamp <= lastReloadTimestamp) return;
        // The current time is stored before the guard below, so the same forceReloadTimestamp
        // cannot trigger again on a later params change.
        UserDefaults.getInstance().setLong("lastReloadTimestamp", System.currentTimeMillis());
        // At most one Tracker_ReloadRequired event is sent per Tracker instance.
        if (reloadHasBeenRequested) return;
        reloadHasBeenRequested = true;
        dispatchEvent(new Event("Tracker_ReloadRequired"));
    }

    /**
     * Dispatches when either registration value differs from the last one recorded here, or while
     * haveInitializedSubscriptionPurchase is still false.
     */
    private void updateFantasyRegistration() {
        if (tour == null) return;
        if (!haveInitializedSubscriptionPurchase ||
                tour.fantasyInfo.getRegistrationIsOpen() != lastFantasyRegistrationValue ||
                tour.fantasyInfo.getOfficialRegistrationIsOpen() != lastOfficialFantasyRegistrationValue) {
            lastFantasyRegistrationValue = tour.fantasyInfo.getRegistrationIsOpen();
            lastOfficialFantasyRegistrationValue = tour.fantasyInfo.getOfficialRegistrationIsOpen();
            tour.dispatchEventOnMainThread("Tour_FantasyRegistrationChanged");
            haveInitializedFantasyRegistrationValue = true;
        }
    }

    /**
     * After this runs, the "Config_" keys in UserDefaults match those in params exactly. Stored
     * keys that params no longer has are deleted. Matching uses contains, not a prefix check.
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

    /**
     * A non-empty per-stage key, such as "google_dai_live_asset_key_stage_7", replaces the general
     * one.
     */
    public String getGoogleDaiLiveAssetKey() {
        String ret = getParamStringForKey("google_dai_live_asset_key", "");
        if (tour == null || tour.todaysStage == null) {
            return ret;
        }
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
     * Highest-priority parameter source, checked last at each step.
     */
    private KeyValueDictionary debugParams = new KeyValueDictionary();

    /**
     * Missing or empty values give the default. Non-numeric values throw NumberFormatException.
     */
    public long getParamLongForKey(String key, long defaultVal) {
        String paramStringForKey = getParamStringForKey(key, null);
        return (paramStringForKey == null || paramStringForKey.length() == 0) ? defaultVal : Long.parseLong(paramStringForKey);
    }

    /**
     * Missing or empty values give the default. Non-numeric values throw NumberFormatException.
     */
    public int getParamIntForKey(String key, int defaultVal) {
        String paramStringForKey = getParamStringForKey(key, null);
        return (paramStringForKey == null || paramStringForKey.length() == 0) ? defaultVal : Integer.parseInt(paramStringForKey);
    }

    /**
     * Only "true", ignoring case, gives true. Any other non-empty value gives false, even when the
     * default is true.
     */
    public boolean getParamBooleanForKey(String key, boolean defaultVal) {
        String retVal = getParamStringForKey(key, null);
        if (retVal == null || retVal.length() == 0) return defaultVal;
        return retVal.equalsIgnoreCase("true");
    }

    /**
     * Each lookup overrides the one before, so the last source that has the key wins. Sources rank
     * appParams, then params, then debugParams. Suffixed keys rank appName, region, country,
     * state, language, then platform, and any suffixed hit beats the bare key. For example, with
     * countryCode "US", "foo_country_US" in appParams beats "foo" in debugParams.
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

    private String getIntermediateKey(Stage stage, String type, int index) {
        return "stage_" + stage.getKeyNumber() + "_" + type + "_" + index;
    }

    /**
     * Builds provisional point results for today's unfinished stage from params. Values are
     * comma-separated "bib" or "bib=value" entries in finishing order.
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
            // Climbs, sprints (finish markers included) and points markers each have their own
            // counter. For example, the second climb of the stage with key number 3 reads
            // "stage_3_kom_1".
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
                    // Any non-numeric entry throws NumberFormatException, which aborts the whole
                    // scan.
                    for (String string : marker.pointsAvailable.split(",")) {
                        points.add(Integer.parseInt(string));
                    }
                }
                int position = 1;
                for (String string : val.split(",")) {
                    String[] splits = string.split("=");
                    Rider rider = null;
                    final String bib = splits[0];
                    rider = tour.getRiderByBib(bib);
                    // Unknown bibs are skipped without using up a position.
                    if (rider == null) continue;
                    if (position == 1) {
                        // Old results are cleared only once a known rider is found, so a value
                        // with no known bibs leaves the previous results in place.
                        marker.results.clear();
                    }
                    long headStart = 0;
                    if (splits.length == 2) {
                        headStart = Long.parseLong(splits[1]);
                    }
                    long value = headStart;
                    // A nonzero explicit value wins. Otherwise points come from pointsAvailable by
                    // position, and positions past the list get 0. With "5,3,1" and "12,7=10,4",
                    // rider 12 gets 5, rider 7 gets 10 and rider 4 gets 1.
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
        // One event and one standings update cover all markers.
        if (shouldUpdateVirtualStandings) {
            tour.dispatchEvent("Tour_ProvisionalResultsLoaded");
            tour.updateVirtualStandings();
        }
    }

}
