package com.welnetra.mobile.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up video stream details through the SBS API using the static base URL and session values
 * below. Results always go back to the caller on the main thread.
 */
public class SbsVideoHelper {


    //--------------------------------------------------------------------------------------------------------
    //
    // SbsVideoHelper - used for video stream lookups and parsing via the SBS API.

    //--- SBS helper globals for determining where to go and what tokens to pass-along:

    public static String sbsApiUrlBase = "";
    public static String sbsUserID = "";
    public static String sbsSessionID = "";

    //--------------------------------------------------------------------------------------------------------

    public interface Callback {
        void sbsVideoConfigDone(String googleDaiAssetId, String cmsID, String url, JSONObject streamJson);
    }

    //--------------------------------------------------------------------------------------------------------

    public void callSbsVideoStream(final String sbsVideoId, final Callback callback) {

        // Fields that are never found reach the callback as empty strings, not null.
        String googleDaiAssetId = "";
        String cmsID = "";
        String url = "";
        JSONObject jsonObject = null;

        try {
            // With no base URL set, no request is made. The callback still fires, with empty
            // strings and a null JSON object.
            if(sbsApiUrlBase != null && sbsApiUrlBase.length() > 0) {
                // Request the stream info, with bearer auth if a session exists
                String urlStr = sbsApiUrlBase + "v3/video_stream?context=welnetra&id=" + sbsVideoId;
                long timeoutSecs = 15;

                String token = sbsSessionID;
                // A non-empty session ID is sent as a bearer token. Otherwise the stream info is
                // requested without auth.
                if (token != null && token.length() > 0) {
                    String rawData = NetUtils.slurpBearerAuth(urlStr, timeoutSecs, token);
                    jsonObject = new JSONObject(rawData);
                } else {
                    String rawData = NetUtils.slurpURL(urlStr, timeoutSecs);
                    jsonObject = new JSONObject(rawData);
                }

                JSONArray streamProviders = JSONHelper.getArray(jsonObject, "streamProviders");
                // Later providers of the same type overwrite values taken from earlier ones, so
                // the last match wins.
                for (int spIndex = 0; spIndex < streamProviders.length(); spIndex++) {

                    JSONObject menuJson = streamProviders.getJSONObject(spIndex);
                    // Provider types are matched ignoring case, and all other types are skipped. A
                    // provider without "type" throws, which ends the loop through the catch and
                    // keeps any values already found.
                    if (menuJson.getString("type").equalsIgnoreCase("GoogleDAIProvider")) {

                        googleDaiAssetId = JSONHelper.getString(menuJson, "videoId", "");
                        cmsID = JSONHelper.getString(menuJson, "providerAccountId", "");


                    } else if (menuJson.getString("type").equalsIgnoreCase("AkamaiHLSProvider")) {

                        url = JSONHelper.getString(menuJson, "contentUrl", "");
                    }
                }

            }
        } catch(Exception e) {
            // Keep whatever was parsed before the failure
        }

        // The anonymous task below can only capture effectively final locals.
        final String finalGoogleDaiAssetId = googleDaiAssetId;
        final String finalCmsID = cmsID;
        final String finalUrl = url;
        final JSONObject  finalJsonObject = jsonObject;

        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            @Override
            public void run() {
                // A null callback is allowed. The lookup still runs and its result is dropped.
                if (callback != null) {
                    callback.sbsVideoConfigDone(finalGoogleDaiAssetId, finalCmsID, finalUrl, finalJsonObject);
                }
            }
        });
    }

    //--------------------------------------------------------------------------------------------------------

    public static JSONObject createAdTagParameters(JSONObject adParameters, String iuSpec) throws JSONException {

        // Step1: start from the "adTag" parameters if present:

        JSONObject adTagParameters = new JSONObject();

        // The result starts empty, so the puts below always have a target when adParameters is
        // null or has no "adTag".
        if (adParameters != null && JSONHelper.getObject(adParameters, "adTag", null) != null) {

            adTagParameters = JSONHelper.getObject(adParameters, "adTag");
        }

        // Step2: set the "iu" parameter to the given default if one doesn't exist:

        if (iuSpec != null && iuSpec.length() > 0 && JSONHelper.getString(adTagParameters, "iu", null) == null) {

            // An "iu" already in the ad tag takes precedence. A null or empty iuSpec adds nothing.
            adTagParameters.put("iu", iuSpec);
        }

        // Step3: add the advertising id parameters if an id is stored:

        String iiad = UserDefaults.getInstance().getString("iiad", "");
        // rdid and idtype are always added together or not at all.
        if (iiad.length() > 0) {

            adTagParameters.put("rdid", iiad);
            adTagParameters.put("idtype", "adid");
        }

        // Step4: limit ad tracking support for Android devices:

        adTagParameters.put("is_lat", Analytics.isLimitAdTrackingEnabled ? "1" : "0");

        // Done: return all ad tag parameter name/values:

        return adTagParameters;
    }

    //--------------------------------------------------------------------------------------------------------

}
