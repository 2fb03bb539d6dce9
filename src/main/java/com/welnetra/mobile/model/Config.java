/*
 * Holds the app's data URLs, reload delays, purchase ids and feature flags in one lazily created
 * shared instance. reset fills every field with defaults, mostly relative templates with
 * placeholders. loadWithTourID then either expands those defaults against the tour's data root or
 * parses a config XML whose values replace them before the same expansion. Both load paths
 * dispatch Loaded on the main thread once the fields are final. The static server hosts and the
 * localhost switch only reach the instance fields when reset or a load runs afterwards, so they
 * must be set first.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.xml.XML;

import java.util.Date;

/**
 * Extends BaseLoader, which supplies reset, loadString, stringFromTemplateAndTourID and
 * dispatchEventOnMainThread used below; loading works on this one shared object, so a load
 * overwrites the fields any caller already reads.
 */
public class Config extends BaseLoader
{
    public long stage_id;
    /**
     * Once nonzero, this id is kept by loadFromXMLWithData over the XML TOUR_ID, and reset does
     * not clear it.
     */
    public long tour_id;
    /**
     * Recomputed from the localhost flag and the secure server whenever a load or
     * setUseLocalHostForData runs, so its host follows the latest setClusterName.
     */
    public String dataRootTemplate;
    /**
     * Starts as a template from reset and is filled with the tour id on load, but never prefixed
     * with dataRoot, unlike the remote templates.
     */
    public String localRoot;
    public String localImagesRoot;
    public boolean useVersions;
    public String versionsTemplate;
    /**
     * Paired with versionsTemplate; reset sets kDefaultVersionsDelay, and the XML or a stored
     * override can replace it.
     */
    public long versionsDelay;
    public String tourTemplate;
    public String stageTemplate;
    public String teamsTemplate;
    public String playsTemplate;
    public long playsDelay;
    public String reportsTemplate;
    public long timeTrialResultsDelay;
    public String timeTrialResultsTemplate;
    public long reportsDelay;
    public String resultsTemplate;
    public long resultsDelay;
    public String standingsTemplate;
    public long standingsDelay;
    public String provisionalResultsTemplate;
    public String fantasyStandingsTemplate;
    public String tipPurchaseID;
    public String fantasyRegistrationTemplate;
    public String couponURL;
    public String gpsTemplate;
    public long gpsDelay;
    public String videoStreamURL_RTSP;
    public String videoStreamURL_HLS;
    public String paramsURL;
    public long paramsDelay;
    public String extraTabsURL;
    public String allowedCountries;
    public String blockedCountries;
    public String srmURL;
    public long srmDelay;
    /**
     * Holds two alternatives joined by "||"; addTourAndRootToTemplate expands each side on its own
     * and joins them again.
     */
    public String riderPhotoURL;
    public String photosTemplate;
    public long photoDelay;
    public String videosTemplate;
    public long videoDelay;
    public String tourVideosTemplate;
    public String breakInfosTemplate;
    public long breakInfosDelay;
    public String prerollURL;
    /**
     * reset sets this to -1, and the XML read also falls back to -1 when STAGE_INDEX is absent,
     * while stage_id falls back to 0.
     */
    public long stage_index;
    /**
     * Set only by the two load paths; addTourAndRootToTemplate prefixes relative templates with
     * it, so it must be computed before any template is expanded.
     */
    public String dataRoot;
    public String remoteImagesURL;
    public String sharedImagesURL;
    public String twitterURL;
    public long twitterDelay;
    public String countryCode;
    public String analyticsProfile;
    public boolean checkForVideoPurchase;
    public String videoPurchaseCountries;
    public String videoPurchaseID;
    public String videoFreeCountries;
    public String regions;
    public String sbsStreamID;
    public String nielsenAccount;
    public String nielsenBaseURL;
    public String nielsenServer;
    public String flurryKey;
    public boolean checkForSubscriptionPurchase;
    public String subscriptionPurchaseID;
    public String megaSubscriptionPurchaseID;
    public String proToMegaSubscriptionPurchaseID;
    public String extraPurchaseIDs;
    public int subscriptionNumFreeDays;
    public String tv2mediaID;
    public String socialURL;
    public String appParamsURL;
    public long appParamsDelay;
    public String aeroGearVariantID;
    public String aeroGearSecret;
    public String dfpAdUnit;
    public boolean lookOnServerForIcons;
    public boolean lookOnServerForSponsorImages;
    public boolean lookOnServerForRaceJerseys;
    public boolean lookOnServerForTeamJerseys;
    public boolean lookOnServerForFlags;
    public String keyValuesTemplate;
    public boolean dataReplayIncludesStageMedia;
    public long timeAfterFinishToShowReplayResults;
    public boolean userCanStartDataReplay;
    public boolean videoReplayCanStartDataReplay;
    public int subscriptionYear;
    /**
     * Not touched by reset, so a value read from the XML survives a later reset.
     */
    public boolean useFirebaseAnalytics = true;

    public static boolean sCastEnabled = true;
    
    /**
     * Root for the extra tabs file; updateExtraTabsURL appends a slash when this lacks one.
     */
    public static String sExtraTabsRoot = "params/";
    public static String sExtraTabsFilename = "extra_tabs_android.xml";
    /**
     * "$REGION$" is replaced by a two-character region, giving for example
     * extra_tabs_android_fr.xml for "fr".
     */
    public static String sExtraTabsFilenameRegion = "extra_tabs_android_$REGION$.xml";
    
    /**
     * When non-null, this replaces remoteImagesURL on load outright and is not expanded;
     * sSharedImagesRoot does the same for sharedImagesURL.
     */
    public static String sRemoteImagesRoot;
    public static String sSharedImagesRoot;
    
    /**
     * Default delays copied into the instance fields by reset; they apply unless the XML or a
     * stored override gives another value.
     */
    public static long kDefaultVersionsDelay = 30L;
    public static long kDefaultVersionDataDelay = 86400L;
    public static long kDefaultMediaDelay = 86400L;
    public static long kDefaultParamsDelay = 86400L;
    
    /**
     * Mutable on purpose of setClusterName; reset and calculateDataRootTemplate read these at call
     * time, so earlier derived URLs keep the old host.
     */
    public static String HTTP_DATA_SERVER = "http://data.racefeed.example";
    public static String HTTPS_DATA_SERVER = "https://secure.racefeed.example";
    public static String COUPON_SERVER = "https://api.racefeed.example";
    public static String FANTASY_SERVER = "https://api.racefeed.example";

    /**
     * An empty template passes through addTourAndRootToTemplate unchanged, so by default
     * appParamsURL stays empty after a load.
     */
    public static String kDefaultAppParamsURL = "";
    public static long kDefaultAppParamsDelay = 600L;

    /**
     * Stays empty until setClusterName accepts a non-empty name.
     */
    private static String sClusterName = "";

    /**
     * Only a value of exactly two characters selects the regional extra tabs file.
     */
    private String region;
    /**
     * Read by calculateDataRootTemplate and reset; switching it affects only what they build
     * afterwards.
     */
    private boolean _setUseLocalHostForData = false;

    /**
     * Event names passed to dispatchEventOnMainThread on success and on an error response.
     */
    public static final String Loaded = "Config_Loaded";
    public static final String Error = "Config_Error";

    /**
     * Rebuilds all four server hosts from the fixed prefix, the name and a fixed suffix; null or
     * empty names are ignored and leave hosts and sClusterName unchanged.
     */
    public static void setClusterName(String name) {
        if (name == null || name.length() <= 0) return;
        HTTP_DATA_SERVER = "http://data." + name + "data.com";
        HTTPS_DATA_SERVER = "https://secure." + name + "data.com";
        FANTASY_SERVER = "https://api." + name + "data.com";
        COUPON_SERVER = "https://api." + name + "data.com";
        // Only existing instance fields keep the old hosts; call reset or a load afterwards so
        // derived URLs pick up the new ones.
        sClusterName = name;
    }

    public static String getClusterName() {
        return sClusterName;
    }

    /**
     * Built on each call, so it follows the current HTTPS_DATA_SERVER.
     */
    public static String getAppsRoot() { return (HTTPS_DATA_SERVER + "/apps"); };
    public static String getHttpDataServer() { return HTTP_DATA_SERVER; }

    /**
     * Lazily creates the single instance while holding the class lock, so concurrent first calls
     * still get one object; the constructor runs reset.
     */
    private static Config instance = null; public static Config getInstance() { synchronized (Config.class) { if (instance == null) instance = new Config(); return instance; } }

    /**
     * Only dataRootTemplate is recomputed here; the fantasy, coupon and image URLs that also
     * depend on this flag change on the next reset.
     */
    public void setUseLocalHostForData(boolean localHost) {
        _setUseLocalHostForData = localHost;
        dataRootTemplate = calculateDataRootTemplate();
    }
    
    /**
     * Package-private so code elsewhere goes through getInstance; reset gives every field a
     * defined default before first use.
     */
    Config() { reset(); }


    /**
     * Rebuilds extraTabsURL at once; after a tour is loaded the new value is expanded immediately,
     * otherwise the next load expands it.
     */
    public void setRegion(String region) {
        this.region = region; updateExtraTabsURL();
    }
    
    private void updateExtraTabsURL() {
        String r = Config.sExtraTabsRoot;
        // Guards against a root configured without a trailing slash, so "params" still yields
        // "params/extra_tabs_android.xml".
        if (!r.endsWith("/")) r+= "/";
        if (region != null && region.length() == 2)
            extraTabsURL = r + Config.sExtraTabsFilenameRegion.replace("$REGION$",region);
        else
            extraTabsURL = r + Config.sExtraTabsFilename;
        // Expansion needs a tour, so before one is set the URL stays relative and loadWithTourID
        // expands it later with the other templates.
        if (tour_id > 0) extraTabsURL = addTourAndRootToTemplate(extraTabsURL);
    }

    /**
     * Returns a template, not a final root; the $TOUR_ID$ placeholder is filled by the load paths.
     */
    private String calculateDataRootTemplate() {
        if (_setUseLocalHostForData)
            return "http://10.0.2.2/tours/$TOUR_ID$/xml/";  // for Android emulator, host machine is 10.0.2.2 (named localhost in browser running on emulator)
        return (HTTPS_DATA_SERVER + "/tours/$TOUR_ID$/xml/");
    }

    /**
     * Restores every default, but leaves tour_id, dataRoot, region, the geo country lists and
     * useFirebaseAnalytics as they are. Templates are left relative and unexpanded, so a load must
     * follow before they are usable as full URLs.
     */
    @Override
    public void reset() {
        dataRootTemplate = calculateDataRootTemplate();
        localRoot = "tours/$TOUR_ID$/";
        localImagesRoot = "tours_images/$TOUR_ID$/";
        
        useVersions = true;
        versionsTemplate = "versions.xml"; versionsDelay = kDefaultVersionsDelay;
        tourTemplate = "tour_noteams_noroutes.xml";
        stageTemplate = "stages/stage$STAGE_NUMBER$.xml";
        teamsTemplate = "teams.xml";
        playsTemplate = "plays/stage$STAGE_NUMBER$plays.xml"; playsDelay = kDefaultVersionDataDelay;
        reportsTemplate = "reports/stage$STAGE_NUMBER$reports.xml"; reportsDelay = kDefaultVersionDataDelay;
        timeTrialResultsTemplate = "live/stage$STAGE_NUMBER$timetrialresults.xml"; timeTrialResultsDelay = kDefaultVersionDataDelay;
        resultsTemplate = "results/stage$STAGE_NUMBER$results.xml"; resultsDelay = kDefaultVersionDataDelay;
        standingsTemplate = "results/standings.xml"; standingsDelay = kDefaultVersionDataDelay;
        provisionalResultsTemplate = "results/provisional.xml";
        fantasyStandingsTemplate = "results/fantasy.xml";
        // These absolute URLs pass through addTourAndRootToTemplate without the dataRoot prefix,
        // since they already start with http or https.
        fantasyRegistrationTemplate = _setUseLocalHostForData ? "http://10.0.2.2:8080/welnetra/fantasy" : FANTASY_SERVER + "/welnetra/fantasy";
        couponURL = _setUseLocalHostForData ? "http://10.0.2.2:8080/welnetra/coupons" : COUPON_SERVER + "/welnetra/coupons";
        gpsTemplate = "live/gps.xml"; gpsDelay = kDefaultVersionDataDelay;
        videoStreamURL_RTSP = "";
        videoStreamURL_HLS = "";
        paramsURL = "params/params.xml"; paramsDelay = kDefaultParamsDelay;
        // Runs with whatever tour_id is current; if a tour was loaded before, extraTabsURL is
        // expanded here already.
        updateExtraTabsURL();
        srmURL = "live/srm.xml"; srmDelay = kDefaultVersionDataDelay;
        // The second alternative uses $RIDER_UCI_DATARIDE$ and the first $RIDER_BIB$; both are
        // left for the caller to fill.
        riderPhotoURL = HTTPS_DATA_SERVER + "/tours_images/$TOUR_ID$/images/riders/$RIDER_BIB$.jpg" + "||" + HTTPS_DATA_SERVER + "/images/riders_men_dataride_jpg/$RIDER_UCI_DATARIDE$.jpg";
        photosTemplate = "photos/stage$STAGE_NUMBER$photos.xml"; photoDelay = kDefaultMediaDelay;
        videosTemplate = "videos/stage$STAGE_NUMBER$videos.xml"; videoDelay = kDefaultMediaDelay;
        tourVideosTemplate = "videos/tour_videos.xml";
        breakInfosTemplate = "gps/stage$STAGE_NUMBER$gps.xml"; breakInfosDelay = kDefaultVersionDataDelay;
        prerollURL = "";
        twitterURL = "tweets/$HANDLE$.xml"; twitterDelay = kDefaultMediaDelay;
        remoteImagesURL = _setUseLocalHostForData ? "http://10.0.2.2/tours_images/$TOUR_ID$/images" : (HTTPS_DATA_SERVER + "/tours_images/$TOUR_ID$/images");
        sharedImagesURL = _setUseLocalHostForData ? "http://10.0.2.2/images" : (HTTPS_DATA_SERVER + "/images");

        // stage_id 0 with stage_index -1 is the state with no stage chosen.
        stage_id = 0; stage_index = -1;
        
        tipPurchaseID = "";
        checkForVideoPurchase = true; videoPurchaseCountries = ""; videoPurchaseID = ""; videoFreeCountries = "";
        regions = "";
        sbsStreamID = "";
        analyticsProfile = "";
        nielsenServer = "";
        nielsenAccount = "";
        nielsenBaseURL = "";
        flurryKey = "";
        checkForSubscriptionPurchase = false;
        subscriptionPurchaseID = "";
        megaSubscriptionPurchaseID = "";
        proToMegaSubscriptionPurchaseID = "";
        extraPurchaseIDs = "";
        subscriptionNumFreeDays = 0;
        tv2mediaID = "";
        socialURL = "";
        appParamsURL = kDefaultAppParamsURL; appParamsDelay = kDefaultAppParamsDelay;
        aeroGearVariantID = "";
        aeroGearSecret = "";
        dfpAdUnit = "";
        // Icons default to the local copy while sponsor images, jerseys and flags default to the
        // server.
        lookOnServerForIcons = false; lookOnServerForSponsorImages = lookOnServerForRaceJerseys = lookOnServerForTeamJerseys = lookOnServerForFlags = true;
        keyValuesTemplate = "params/key_values_name.xml";
        dataReplayIncludesStageMedia = false;
        timeAfterFinishToShowReplayResults = 0;
        userCanStartDataReplay = true;
        videoReplayCanStartDataReplay = true;
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year; the XML
        // SUBSCRIPTION_YEAR can replace it.
        subscriptionYear = new Date().getYear() + 1900;
        // Called last so the base class resets its own state after all fields here are set.
        super.reset();
    }

    /**
     * Works on the expanded template; for example "R/params/key_values_name.xml" with name "abc"
     * becomes "R/params/abc.xml".
     */
    public String getKeyValuesURL(String registrationName) { return keyValuesTemplate.replace("key_values_name", registrationName); }

    /**
     * Strips dataRoot when the path starts with it, for example "R/teams.xml" becomes "teams.xml";
     * other paths come back unchanged. It expects a load to have set dataRoot.
     */
    public String getRelativePathForPath(String path) {
        if (path.indexOf(dataRoot) == 0) return path.substring(dataRoot.length());
        return path;
    }

    /**
     * tour_id is set before either branch, so loadFromXMLWithData keeps this id over the XML
     * TOUR_ID.
     */
    public void loadWithTourID(long tid, String data) {
        tour_id = tid;
        // Null or empty data means no config XML, so the defaults are expanded directly; otherwise
        // the string goes to the inherited loadString.
        if (data == null || data.length() == 0) loadWithTourID(tid); else loadString(data);
    }

    /**
     * Expands the defaults without reading any XML, so it expects relative templates as left by
     * reset.
     */
    public void loadWithTourID(long tid) {
        tour_id = tid;
        
        // Recomputed here so a localhost or cluster change made after reset is honoured.
        dataRootTemplate = calculateDataRootTemplate();
        
        // dataRoot must exist before the addTourAndRootToTemplate calls below, which prefix
        // relative paths with it.
        dataRoot = stringFromTemplateAndTourID(dataRootTemplate, tour_id);
        // Local paths only get the tour id filled in and no server root.
        localRoot = stringFromTemplateAndTourID(localRoot, tour_id);
        localImagesRoot = stringFromTemplateAndTourID(localImagesRoot, tour_id);
        
        versionsTemplate = addTourAndRootToTemplate(versionsTemplate);
        tourTemplate = addTourAndRootToTemplate(tourTemplate);
        stageTemplate = addTourAndRootToTemplate(stageTemplate);
        teamsTemplate = addTourAndRootToTemplate(teamsTemplate);
        playsTemplate = addTourAndRootToTemplate(playsTemplate);
        reportsTemplate = addTourAndRootToTemplate(reportsTemplate);
        timeTrialResultsTemplate = addTourAndRootToTemplate(timeTrialResultsTemplate);
        resultsTemplate = addTourAndRootToTemplate(resultsTemplate);
        standingsTemplate = addTourAndRootToTemplate(standingsTemplate);
        provisionalResultsTemplate = addTourAndRootToTemplate(provisionalResultsTemplate);
        fantasyStandingsTemplate = addTourAndRootToTemplate(fantasyStandingsTemplate);
        gpsTemplate = addTourAndRootToTemplate(gpsTemplate);
        paramsURL = addTourAndRootToTemplate(paramsURL);
        extraTabsURL = addTourAndRootToTemplate(extraTabsURL);
        srmURL = addTourAndRootToTemplate(srmURL);
        twitterURL = addTourAndRootToTemplate(twitterURL);
        riderPhotoURL = addTourAndRootToTemplate(riderPhotoURL);
        photosTemplate = addTourAndRootToTemplate(photosTemplate);
        videosTemplate = addTourAndRootToTemplate(videosTemplate);
        tourVideosTemplate = addTourAndRootToTemplate(tourVideosTemplate);
        breakInfosTemplate = addTourAndRootToTemplate(breakInfosTemplate);
        // The static override wins whole, with no placeholder filling or prefix.
        remoteImagesURL = (sRemoteImagesRoot == null) ? addTourAndRootToTemplate(remoteImagesURL) : sRemoteImagesRoot;
        sharedImagesURL = (sSharedImagesRoot == null) ? addTourAndRootToTemplate(sharedImagesURL) : sSharedImagesRoot;
        appParamsURL = addTourAndRootToTemplate(appParamsURL);
        keyValuesTemplate = addTourAndRootToTemplate(keyValuesTemplate);

        // Fired only after every field is expanded, so listeners see final URLs.
        dispatchEventOnMainThread(Loaded);
    }
    
    /**
     * Passes the template with tour_id to the inherited stringFromTemplateAndTourID, then prefixes
     * the result with dataRoot unless it is already absolute.
     */
    public String addTourAndRootToTemplate(String template) {
        // "||"-separated alternatives are each expanded on their own
        if (template.indexOf("||") >= 0) {
            // The pattern escapes the pipes because split takes a regular expression.
            String [] tmplates = template.split("\\|\\|");
            String rv = "";
            for (int i = 0; i < tmplates.length; i++) {
                String t = tmplates[i];
                // Adds a separator only after a non-empty part, so an empty alternative such as
                // the first one in "||x" disappears, giving "x".
                if (rv.length() > 0) rv += "||";
                rv += addTourAndRootToTemplate(t);
            }
            return rv;
        }
        // Empty templates such as the default prerollURL stay empty instead of becoming dataRoot
        // alone.
        if (template.length() == 0) return template;
        String rv = stringFromTemplateAndTourID(template, tour_id);
        if (StringUtils.isHttpOrHttps(rv)) return rv;
        if (rv.startsWith("bundle://")) return rv;
        if (rv.startsWith("documents://")) return rv;
        // For example, with dataRoot "R/" the template "teams.xml" becomes "R/teams.xml"; with no
        // dataRoot the path stays relative.
        if (dataRoot != null && dataRoot.length() != 0) rv = dataRoot + rv;
        return rv;
    }
    
    /**
     * Reads the config element and, for each setting, takes a stored override or the XML value,
     * falling back to the current field, then expands it. Some purchase fields fall back to empty,
     * so a missing element clears them. Ends by dispatching Loaded.
     */
    @Override
    protected void loadFromXMLWithData(XML xml, Object data) throws Exception {
        XML cfg = xml.getChild("config");
        
        // A tour id already given to loadWithTourID wins; the XML id is used only while tour_id is
        // still 0.
        if (tour_id == 0) tour_id = getChildLong(cfg, "TOUR_ID", 0);
        stage_id = getChildLong(cfg, "STAGE_ID", 0);
        stage_index = getChildLong(cfg, "STAGE_INDEX", -1);
        
        // Computed before any template is read so every expansion below uses this tour's root.
        dataRootTemplate = calculateDataRootTemplate();
        dataRoot = stringFromTemplateAndTourID(dataRootTemplate, tour_id);
        
        // Reading and then expanding in two steps lets the XML supply either a relative template
        // or a full URL.
        riderPhotoURL = getChildString(cfg, "RIDER_PHOTO_URL", riderPhotoURL);
        riderPhotoURL = addTourAndRootToTemplate(riderPhotoURL);

        remoteImagesURL = getChildString(cfg, "REMOTE_IMAGES_URL", remoteImagesURL);
        remoteImagesURL = (sRemoteImagesRoot == null) ? addTourAndRootToTemplate(remoteImagesURL) : sRemoteImagesRoot;
        sharedImagesURL = getChildString(cfg, "SHARED_IMAGES_URL", sharedImagesURL);
        sharedImagesURL = (sSharedImagesRoot == null) ? addTourAndRootToTemplate(sharedImagesURL) : sSharedImagesRoot;

        // Local roots get only the tour id, keeping them relative to local storage.
        localRoot = getChildString(cfg, "LOCAL_ROOT", localRoot);
        localRoot = stringFromTemplateAndTourID(localRoot, tour_id);

        localImagesRoot = getChildString(cfg, "LOCAL_IMAGES_ROOT", localImagesRoot);
        localImagesRoot = stringFromTemplateAndTourID(localImagesRoot, tour_id);
        
        versionsTemplate = getChildString(cfg, "VERSIONS_URL", versionsTemplate); versionsTemplate = addTourAndRootToTemplate(versionsTemplate);
        versionsDelay = getChildLong(cfg, "VERSIONS_DELAY", versionsDelay);
        
        tourTemplate = getChildString(cfg, "TOUR_URL", tourTemplate); tourTemplate = addTourAndRootToTemplate(tourTemplate);
        stageTemplate = getChildString(cfg, "STAGE_URL", stageTemplate); stageTemplate = addTourAndRootToTemplate(stageTemplate);
        teamsTemplate = getChildString(cfg, "TEAMS_URL", teamsTemplate); teamsTemplate = addTourAndRootToTemplate(teamsTemplate);
        playsTemplate = getChildString(cfg, "PLAYS_URL", playsTemplate); playsTemplate = addTourAndRootToTemplate(playsTemplate);
        playsDelay = getChildLong(cfg, "PLAYS_DELAY", playsDelay);

        reportsTemplate = getChildString(cfg, "REPORTS_URL", reportsTemplate); reportsTemplate = addTourAndRootToTemplate(reportsTemplate);
        reportsDelay = getChildLong(cfg, "REPORTS_DELAY", reportsDelay);

        timeTrialResultsTemplate = getChildString(cfg, "TIMETRIALRESULTS_URL", timeTrialResultsTemplate); timeTrialResultsTemplate = addTourAndRootToTemplate(timeTrialResultsTemplate);
        timeTrialResultsDelay = getChildLong(cfg, "TIMETRIALRESULTS_DELAY", timeTrialResultsDelay);

        resultsTemplate = getChildString(cfg, "RESULTS_URL", resultsTemplate); resultsTemplate = addTourAndRootToTemplate(resultsTemplate);
        resultsDelay = getChildLong(cfg, "RESULTS_DELAY", resultsDelay);

        standingsTemplate = getChildString(cfg, "STANDINGS_URL", standingsTemplate); standingsTemplate = addTourAndRootToTemplate(standingsTemplate);
        standingsDelay = getChildLong(cfg, "STANDINGS_DELAY", standingsDelay);

        provisionalResultsTemplate = getChildString(cfg, "PROVISIONAL_RESULTS_URL", provisionalResultsTemplate); provisionalResultsTemplate = addTourAndRootToTemplate(provisionalResultsTemplate);
        fantasyStandingsTemplate = getChildString(cfg, "FANTASY_STANDINGS_URL", fantasyStandingsTemplate); fantasyStandingsTemplate = addTourAndRootToTemplate(fantasyStandingsTemplate);
        fantasyRegistrationTemplate = getChildString(cfg, "FANTASY_REGISTRATION_URL", fantasyRegistrationTemplate); fantasyRegistrationTemplate = addTourAndRootToTemplate(fantasyRegistrationTemplate);
        gpsTemplate = getChildString(cfg, "GPS_URL", gpsTemplate); gpsTemplate = addTourAndRootToTemplate(gpsTemplate);
        gpsDelay = getChildLong(cfg, "GPS_DELAY", gpsDelay);
        // The stream URLs are stored as given, with no placeholder filling or root prefix.
        videoStreamURL_RTSP = getChildString(cfg, "VIDEO_STREAM_URL_RTSP", videoStreamURL_RTSP);
        videoStreamURL_HLS = getChildString(cfg, "VIDEO_STREAM_URL_HLS", videoStreamURL_HLS);
        paramsURL = getChildString(cfg, "PARAMS_URL", paramsURL); paramsURL = addTourAndRootToTemplate(paramsURL);
        paramsDelay = getChildLong(cfg, "PARAMS_DELAY", paramsDelay);
        // The default here is the value updateExtraTabsURL built, which may already be expanded;
        // absolute results pass through the expansion again unchanged.
        extraTabsURL = getChildString(cfg, "EXTRA_TABS_URL", extraTabsURL);
        extraTabsURL = addTourAndRootToTemplate(extraTabsURL);
        // Defaults to true whatever the current field holds, so a missing element turns versions
        // back on.
        useVersions = getChildBoolean(cfg, "USE_VERSIONS", true);
        allowedCountries = getChildString(cfg, "GEO_ALLOWED_COUNTRIES", allowedCountries);
        blockedCountries = getChildString(cfg, "GEO_BLOCKED_COUNTRIES", blockedCountries);
        srmURL = getChildString(cfg, "SRM_URL", srmURL); srmURL = addTourAndRootToTemplate(srmURL);
        srmDelay = getChildLong(cfg, "SRM_DELAY", srmDelay);
        twitterURL = getChildString(cfg, "TWITTER_URL", twitterURL); twitterURL = addTourAndRootToTemplate(twitterURL);
        twitterDelay = getChildLong(cfg, "TWITTER_DELAY", twitterDelay);
        analyticsProfile = getChildString(cfg, "ANALYTICS_PROFILE", analyticsProfile);
        photoDelay = getChildLong(cfg, "PHOTO_DELAY", photoDelay);
        photosTemplate = getChildString(cfg, "PHOTOS_URL", photosTemplate); photosTemplate = addTourAndRootToTemplate(photosTemplate);
        videoDelay = getChildLong(cfg, "VIDEO_DELAY", videoDelay);
        videosTemplate = getChildString(cfg, "VIDEOS_URL", videosTemplate); videosTemplate = addTourAndRootToTemplate(videosTemplate);
        tourVideosTemplate = getChildString(cfg, "TOUR_VIDEOS_URL", tourVideosTemplate); tourVideosTemplate = addTourAndRootToTemplate(tourVideosTemplate);
        breakInfosDelay = getChildLong(cfg, "STAGE_GPS_DELAY", breakInfosDelay);
        breakInfosTemplate = getChildString(cfg, "STAGE_GPS_URL", breakInfosTemplate); breakInfosTemplate = addTourAndRootToTemplate(breakInfosTemplate);
        prerollURL = getChildString(cfg, "PREROLL_URL", prerollURL); prerollURL = addTourAndRootToTemplate(prerollURL);
        
        // The Android-specific key wins; the generic key and then empty are the fallbacks, and
        // both lookups run either way.
        tipPurchaseID = getChildString(cfg, "ANDROID_TIP_PURCHASE_ID", getChildString(cfg, "TIP_PURCHASE_ID", ""));
        checkForVideoPurchase = getChildBoolean(cfg, "CHECK_FOR_VIDEO_PURCHASE", true);
        videoPurchaseID = getChildString(cfg, "VIDEO_PURCHASE_ID", "");
        videoPurchaseCountries = getChildString(cfg, "VIDEO_PURCHASE_CONTRIES", "");
        videoFreeCountries = getChildString(cfg, "VIDEO_FREE_COUNTRIES", "");
        regions = getChildString(cfg, "REGIONS", regions);
        sbsStreamID = getChildString(cfg, "SBS_STREAMID", sbsStreamID);
        nielsenAccount = getChildString(cfg, "NIELSEN_ACCOUNT", nielsenAccount);
        nielsenBaseURL = getChildString(cfg, "NIELSEN_BASEURL", nielsenBaseURL);
        nielsenServer = getChildString(cfg, "NIELSEN_SERVER", nielsenServer);
        flurryKey = getChildString(cfg, "FLURRY_KEY", flurryKey);
        // Defaults to false rather than the current value, so a missing element disables
        // subscription checks.
        checkForSubscriptionPurchase = getChildBoolean(cfg, "CHECK_FOR_SUBSCRIPTION_PURCHASE", false);
        subscriptionPurchaseID = getChildString(cfg, "SUBSCRIPTION_PURCHASE_ID", "");
        megaSubscriptionPurchaseID = getChildString(cfg, "MEGA_SUBSCRIPTION_PURCHASE_ID", "");
        proToMegaSubscriptionPurchaseID = getChildString(cfg, "PRO_TO_MEGA_SUBSCRIPTION_PURCHASE_ID", "");
        extraPurchaseIDs = getChildString(cfg, "EXTRA_SUBSCRIPTION_PURCHASE_IDS", "");
        subscriptionNumFreeDays = getChildInt(cfg, "SUBSCRIPTION_NUM_FREE_DAYS", 0);
        tv2mediaID = getChildString(cfg, "TV2_MEDIA_ID", tv2mediaID);
        socialURL = getChildString(cfg, "SOCIAL_URL", socialURL);
        
        appParamsURL = getChildString(cfg, "APP_PARAMS_URL", appParamsURL);
        appParamsURL = addTourAndRootToTemplate(appParamsURL);
        appParamsDelay = getChildLong(cfg, "APP_PARAMS_DELAY", appParamsDelay);

        aeroGearVariantID = getChildString(cfg, "AEROGEAR_VARIANT_ID", aeroGearVariantID);
        aeroGearSecret = getChildString(cfg, "AEROGEAR_SECRET", aeroGearSecret);
        dfpAdUnit = getChildString(cfg, "DFP_AD_UNIT", dfpAdUnit);
        lookOnServerForSponsorImages = getChildBoolean(cfg, "LOOK_ON_SERVER_FOR_SPONSOR_IMAGES", lookOnServerForSponsorImages);
        lookOnServerForIcons = getChildBoolean(cfg, "LOOK_ON_SERVER_FOR_ICONS", lookOnServerForIcons);
        lookOnServerForRaceJerseys = getChildBoolean(cfg, "LOOK_ON_SERVER_FOR_RACE_JERSEYS", lookOnServerForRaceJerseys);
        lookOnServerForTeamJerseys = getChildBoolean(cfg, "LOOK_ON_SERVER_FOR_TEAM_JERSEYS", lookOnServerForTeamJerseys);
        lookOnServerForFlags = getChildBoolean(cfg, "LOOK_ON_SERVER_FOR_FLAGS", lookOnServerForFlags);
        keyValuesTemplate = getChildString(cfg, "KEY_VALUES_URL", keyValuesTemplate);
        keyValuesTemplate = addTourAndRootToTemplate(keyValuesTemplate);
        
        // Falls back to the year reset computed when neither the XML nor a stored override gives
        // one.
        subscriptionYear = getChildInt(cfg, "SUBSCRIPTION_YEAR", subscriptionYear);
        useFirebaseAnalytics = getChildBoolean(cfg, "USE_FIREBASE_ANALYTICS", useFirebaseAnalytics);

        dispatchEventOnMainThread(Loaded);
    }
    
    // values stored in UserDefaults under "Config_<key>" override the XML
    private String getChildString(XML xml, String key, String def) {
        // For example, a stored "Config_TOUR_URL" replaces the XML TOUR_URL even when its value is
        // empty.
        String uKey = "Config_" + key;
        return UserDefaults.getInstance().hasKey(uKey) ? UserDefaults.getInstance().getString(uKey) : xml.getChildString(key, def);
    }
    
    /**
     * Also passes def to the stored lookup, so a stored value that cannot be read as a long falls
     * back to it.
     */
    private long getChildLong(XML xml, String key, long def) {
        String uKey = "Config_" + key;
        return UserDefaults.getInstance().hasKey(uKey) ? UserDefaults.getInstance().getLong(uKey, def) : xml.getChildLong(key, def);
    }
    
    private int getChildInt(XML xml, String key, int def) {
        String uKey = "Config_" + key;
        return UserDefaults.getInstance().hasKey(uKey) ? UserDefaults.getInstance().getInt(uKey, def) : xml.getChildInt(key, def);
    }
    
    private boolean getChildBoolean(XML xml, String key, boolean def) {
        String uKey = "Config_" + key;
        return UserDefaults.getInstance().hasKey(uKey) ? UserDefaults.getInstance().getBoolean(uKey, def) : xml.getChildBoolean(key, def);
    }
    
    /**
     * Only dispatches Error; fields keep the values they had, so callers can still use the
     * defaults.
     */
    @Override
    public void loadErrorXMLWithData(XML xml, Object data) throws Exception {
        dispatchEventOnMainThread(Error);
    }
}
