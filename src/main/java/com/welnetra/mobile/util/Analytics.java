/*
 * Static, process-wide analytics hub: the init methods switch on each back end (Firebase, a Google
 * Analytics tracker, a video-tracking beacon, a server/account/base beacon and the Adobe Mobile
 * SDK) and store its settings in static fields, and reportPageView then sends one title to every
 * back end whose flag is set. Titles use "|||" as a level separator, and each back end rewrites it
 * in its own form, such as ":" for Firebase and Google, "/" for the beacon page and a lower-cased
 * slug for Adobe. lastPageViewName, sUserID, sLoginStatus, firebaseToken and iiad are shared state
 * that addStateData adds to every Adobe call, so the order of page views decides the current and
 * previous screen names.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Analytics {

    /**
     * Must be set before initAdobeMobile runs, which dereferences it directly; if it is null
     * there, the catch block is reached and Adobe stays off.
     */
    public static Context context;

    /**
     * Receives each accepted page view in colon form, with the tour and Android levels, before any
     * back end is called.
     */
    public interface Delegate {
        void analyticsDelegateReportPageView(String pageViewName);
    }

    // Extras
    public static String     lastPageViewName = null;
    public static Delegate   delegate = null;

    public static String     sUserID = "";
    public static String     sLoginStatus = "anonymous";
    public static String     firebaseToken = "";
    /**
     * When positive, it is added as an extra level in front of "Android" in every page-view name;
     * 0 or less leaves it out.
     */
    public static long       tour_id = 0;

    public static final String LOGIN_STATUS_ANONYMOUS = "anonymous";
    public static final String LOGIN_STATUS_LOGIN = "login";
    public static final String LOGIN_STATUS_LOGOUT = "logout";
    /**
     * Only gates logging of each accepted title in reportPageView.
     */
    public static boolean             sDebug = false;
    public static boolean             nbc = false;
    /**
     * The last title passed to reportPageView; an immediate repeat of it is dropped.
     */
    private static String            lastBaseName = "";

    // Google Analytics
    private static boolean            firebaseSetUp;
    private static boolean          googleSetUp;
    private static String             analyticsProfile;
    /**
     * Built only by initGoogleProfile; reportPageView uses it only when googleSetUp is true.
     */
    static Tracker                    sTracker;

    // Nielsen
    private static String            nielsenAccount;
    private static String            nielsenServer;
    private static String            nielsenBase;
    private static boolean            nielsenSetUp;

    // SBS
    private static String   sbsStreamID;
    /**
     * A random UUID made on the first initSBS call and sent as uniqueid with every video-tracking
     * event, so all events from one process share it.
     */
    private static String   sbsUniqueID;
    private static boolean  sbsSetUp;

    // Adobe Mobile SDK
    private static boolean      adobeMobileSetup;
    /**
     * Filled in by AdvertIdTask and empty until that background lookup succeeds; addStateData
     * sends it as the suffix of syncDeviceId.
     */
    public static String        iiad = "";
    public static boolean       isLimitAdTrackingEnabled = false;

    /**
     * Loads the token cached by an earlier run first, so Adobe calls have a push id before the
     * asynchronous fetch finishes; the success listener then overwrites and re-caches it. The flag
     * only controls page-view logging, and the token is fetched either way.
     */
    public static void initFirebase(boolean firebase) {

        firebaseToken = UserDefaults.getInstance().getString("firebaseToken", "");

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                firebaseToken = token;
                UserDefaults.getInstance().setString("firebaseToken", firebaseToken);
            }
        });

        firebaseSetUp = firebase;
    }

    /**
     * Creates the tracker once; later calls, or calls with a null or empty profile, change
     * nothing. googleSetUp is set only after the tracker is built, so an exception leaves Google
     * reporting off and a later call can try again.
     */
    public static void initGoogleProfile(String profileName)    {

        try {
            if (!googleSetUp && profileName != null && profileName.length() > 0) {

                analyticsProfile = profileName;

                // Obtain the shared Tracker instance.
                sTracker = GoogleAnalytics.getInstance(context).newTracker(analyticsProfile);
                sTracker.enableAdvertisingIdCollection(true);

                googleSetUp = true;
            }

        } catch (Exception e) {}
    }

    /**
     * The stream id is replaced on every call, but the unique id is kept from the first call.
     */
    public static void initSBS(String streamID) {

        try {
            sbsStreamID = streamID;

            if (!sbsSetUp) {
                sbsUniqueID = UUID.randomUUID().toString();
                sbsSetUp = true;
            }

        } catch (Exception e) {}
    }
    
    /**
     * Takes the settings only when all three are non-empty, and only the first time; a rejected
     * call can be repeated later.
     */
    public static void initNielsen(String server, String account, String base)    {

        try {
            if (!nielsenSetUp && server != null && server.length() > 0 && account != null && account.length() > 0 && base != null && base.length() > 0) {

                nielsenServer = server;
                nielsenAccount = account;
                nielsenBase = base;
                nielsenSetUp = true;
            }

        } catch (Exception e) {}
    }

    /**
     * Opens the config asset only to check that it exists; if open throws, the catch leaves Adobe
     * off. The advertising id lookup runs in the background, so Adobe calls made before it
     * finishes send an empty id.
     */
    public static void initAdobeMobile() {

        try {
            if (!adobeMobileSetup) {

                InputStream inputStreamObj = null;

                inputStreamObj = context.getAssets().open("ADBMobileConfig.json");

                if (null != inputStreamObj) {
                    inputStreamObj.close();
                    com.adobe.mobile.Config.setContext(context.getApplicationContext());
                    TaskUtils.runTaskInBackground(new AdvertIdTask());
                    adobeMobileSetup = true;
                }
            }

        } catch (Exception e) {}
    }

    /**
     * Example with tour_id 12 and title "Home|||News": fullTitle is "12|||Android|||Home|||News",
     * pageViewName is "12:Android:Home:News" and dottedTitle is "Home:News".
     */
    public static void reportPageView(String title) {

        // Only consecutive duplicates are skipped; the titles A, B, A are all reported.
        if (lastBaseName.equals(title))    {
            return;
        }

        lastBaseName = title;
        if (sDebug) {
            LogUtils.log("Analytics: " + title);
        }

        // Dotted title
        String dottedTitle = title.replaceAll("\\|\\|\\|", ":");
        String fullTitle = "Android|||" + title;
        if (tour_id > 0) {
            fullTitle = String.valueOf(tour_id) + "|||" + fullTitle;
        }

        String pageViewName = fullTitle.replaceAll("\\|\\|\\|", ":");

        // The delegate is told of the page view even when no back end is set up.
        if (delegate != null) {
            delegate.analyticsDelegateReportPageView(pageViewName);
        }

        // Firebase
        if (firebaseSetUp) {
            Bundle bundle = new Bundle();
            bundle.putString("name", pageViewName);
            FirebaseAnalytics.getInstance(context).logEvent("pageview", bundle);
        }

        // Google
        if (googleSetUp && context != null) {
            // Each page sends both a screen view and a ui_action/show_page event.
            sTracker.setScreenName(pageViewName);
            sTracker.send(new HitBuilders.ScreenViewBuilder().build());
            sTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("show_page").
                    setLabel(pageViewName).build());
        }

        // SBS
        if (sbsSetUp) {
            String sbsTitle = null;
            String[] titles = fullTitle.split("\\|\\|\\|");
            // PlayLiveVideo and Launch are matched anywhere in the raw title, case-sensitively,
            // and win over the clip rule. titles comes from fullTitle, so it includes the Android
            // level: "PlayVideoClip|||Sports|||123" splits into Android, PlayVideoClip, Sports,
            // 123, and the clip id is "123".
            if (title.contains("PlayLiveVideo")) {
                sbsTitle = "videoplay|" + sbsStreamID;
            } else if (title.contains("Launch")) {
                sbsTitle = "appstart";
            } else if (titles.length > 2 && titles[titles.length-3].equalsIgnoreCase("PlayVideoClip")) {
                String clipId = titles[titles.length-1];
                if (clipId != null) {
                    sbsTitle = "videoplay|" + clipId;
                }
            }

            // Titles that match none of the cases send no video event.
            if (sbsTitle != null) {
                String url = "http://www.raltalin.com.au/api/video_track/e?form=json";
                url += "&context=welnetra";
                url += "&device=android";

                url += "&event="+ URLEncoder.encode(sbsTitle);
                url += "&uniqueid="+sbsUniqueID;

                NetUtils.slurpURLInBackground(url, 10, null);
            }
        }

        // Adobe Mobile SDK
        if (adobeMobileSetup) {

            // Adobe gets the raw title without the tour or Android levels, because
            // getSbsPageViewName adds its own prefix.
            String tagName = getSbsPageViewName(title);
            Map<String, Object> contextData = new HashMap<String, Object>();
            addStateData(contextData, tagName);
            com.adobe.mobile.Analytics.trackState(tagName, contextData);
        }

        // Nielsen
        if (nielsenSetUp) {
            try {
                // Replace any ||| placeholders with a slash to make the URL look more normal.
                String page = title.replaceAll("\\|\\|\\|", "/");

                String nielsenTitle = dottedTitle;
                // With a non-empty base, the name is the base followed by the colon form. With an
                // empty base, it is the slash form, so "Home|||News" becomes "Home/News".
                if (nielsenBase.length() > 0) {
                    nielsenTitle = nielsenBase + dottedTitle;
                } else {
                    nielsenTitle = page;
                }

                String encodedTitle = URLEncoder.encode(nielsenTitle, "UTF-8");
                String urlString = "http://" + nielsenServer + "/cgi-bin/m?ci=" + nielsenAccount + "&cg=android&si=" + encodedTitle;
                // rnd is a random whole number from 0 to 99999999, so each request URL differs.
                urlString = urlString + "&rnd=" + Long.toString((long)(Math.random() * 100000000));
                NetUtils.slurpURLInBackground(urlString, 10, null);

            } catch (Exception e) {}
        }

        // Updated last, so addStateData calls during this report still see the previous title as
        // prevScreenInfo.
        lastPageViewName = title;
    }

    /**
     * Adobe only. pageInfo goes through the same slug as page views, so the screen name matches
     * what reportPageView sent for that title, and the previous screen is the last reported page.
     */
    public static void reportAction(String pageInfo, String actionName) {

        // Adobe Mobile SDK
        if (adobeMobileSetup) {
            String tagName = getSbsPageViewName(pageInfo);
            Map<String, Object> contextData = new HashMap<String, Object>();
            addStateData(contextData, tagName);
            com.adobe.mobile.Analytics.trackAction(actionName, contextData);
        }
    }

    /**
     * With a null tag, addStateData uses the last page view as both the current and the previous
     * screen and adds no video fields.
     */
    public static void reportUserInteraction(String interactionName) {
        if (adobeMobileSetup) {
            Map<String, Object> contextData = new HashMap<String, Object>();
            addStateData(contextData, null);
            contextData.put("interactionName", interactionName);
            com.adobe.mobile.Analytics.trackAction("userInteraction", contextData);
        }
    }

    /**
     * Runs through TaskUtils.runTaskInBackground. On any exception it queues another copy of
     * itself, so it keeps trying until one lookup succeeds and sets both fields.
     */
    private static class AdvertIdTask implements TaskUtils.ITask    {

        public AdvertIdTask()  {}

        public void run() {

            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String id = info.getId();
                boolean limitAdTracking = info.isLimitAdTrackingEnabled();

                iiad = id;
                isLimitAdTrackingEnabled = limitAdTracking;

            } catch (Exception e) {
                // Retry until the advertising id is available.
                TaskUtils.runTaskInBackground(new AdvertIdTask());
            }
        }
    }

    /**
     * Colons and spaces become "-" before "|||" becomes ":", so only the original separators split
     * levels. "Home|||Top News" gives "s:welnetra:app:android:home:top-news".
     */
    private static String getSbsPageViewName(String title) {
        String pageName = "s:welnetra:app:android";
        String temp = title.replaceAll(":", "-").replaceAll(" ", "-").replaceAll("\\|\\|\\|", ":");
        String slug = temp.toLowerCase();
        pageName += ":" + slug;
        return pageName;
    }

    /**
     * Fills the context map shared by all Adobe calls. With a tag, the current screen is the tag
     * and the previous screen is the slug of the last page view; without a tag, both are that
     * slug. Video fields are added only for tags that contain playvideoclip or playlivevideo, and
     * a tag that contains both gets the live values written last.
     */
    private static void addStateData(Map<String, Object> contextData, String tagName)   {

        if (tagName != null) {

            contextData.put("screen.screenName", tagName);
            String prevName = "";
            if (lastPageViewName != null) {
                prevName = getSbsPageViewName(lastPageViewName);
            }
            contextData.put("screen.prevScreenInfo", prevName);

        } else {
            String currName = "";
            if (lastPageViewName != null) {
                currName = getSbsPageViewName(lastPageViewName);
            }
            contextData.put("screen.screenName", currName);

            String prevName = "";
            if (lastPageViewName != null) {
                prevName = getSbsPageViewName(lastPageViewName);
            }
            contextData.put("screen.prevScreenInfo", prevName);
        }
        contextData.put("screen.language", "en");

        contextData.put("environment.appName", "welnetra:mobile");
        contextData.put("environment.ostype", "Android");

        String userId = sUserID;
        if (userId == null) userId = "";
        contextData.put("user.userID", userId);
        contextData.put("user.syncDeviceId", "idfa||aaid|" + iiad);

        String loginStatus = sLoginStatus;
        if (loginStatus == null) loginStatus = LOGIN_STATUS_ANONYMOUS;
        contextData.put("user.loginStatus", loginStatus);
        contextData.put("user.pushID", firebaseToken);

        String videoName = "";
        String videoId = "";
        if (tagName != null) {

            String playerName = "welnetra:mobileApp:android:main:v2";
            String programName = "";
            String pilatId = "";

            String playVideoClipStr = "PlayVideoClip".toLowerCase();
            int found = tagName.indexOf(playVideoClipStr);
            // The +1 skips the ":" after the marker, and the length check needs at least one
            // character after it. Example: "s:welnetra:app:android:playvideoclip:sports:123" gives
            // videoName "sports" and videoId "123".
            if (found != -1 && tagName.length() > found + playVideoClipStr.length() + 1) {
                String temp = tagName.substring(found + playVideoClipStr.length() + 1);
                String[] videolist = temp.split("\\:");
                if (videolist.length > 0) {
                    videoName = videolist[0];
                }
                if (videolist.length > 1) {
                    videoId = videolist[1];
                }
                contextData.put("video.videoName", videoName);
                contextData.put("video.videoId", videoId);
                contextData.put("video.videoPlayername", playerName);
                contextData.put("video.programName", programName);
                contextData.put("video.pilatId", pilatId);
            }

            String playLiveVideoStr = "PlayLiveVideo".toLowerCase();
            found = tagName.indexOf(playLiveVideoStr);
            // Everything after the marker and its ":" becomes the video name, and the id is the
            // stream id from initSBS, or empty if none was set.
            if (found != -1 && tagName.length() > found + playLiveVideoStr.length() + 1) {
                contextData.put("video.videoName", tagName.substring(found + playLiveVideoStr.length() + 1));
                videoId = sbsStreamID;
                if (videoId == null) videoId = "";
                contextData.put("video.videoId", videoId);
                contextData.put("video.videoPlayername", playerName);
                contextData.put("video.programName", programName);
                contextData.put("video.pilatId", pilatId);
            }
        }

    }
}
