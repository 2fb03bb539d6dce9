package com.raltalin.ondemand.login;

/**
 * Holds the one SBSApiClient shared by the login screens. The host initialises it, through
 * LoginAnalytics.initialise, before any login screen is created, because several screens fetch the
 * client in their field initialisers.
 */
public class ApiProvider {

    private static SBSApiClient sSBSApiClient;

    /**
     * baseUrl must end in "/", because every endpoint path is relative. A second call replaces the
     * client with one built from the new values.
     */
    public static void initialise(String baseUrl, String apiContext, String device, String appVersion) {
        sSBSApiClient = new SBSApiClient(baseUrl, apiContext, device, appVersion);
    }

    static SBSApiClient getSBSApiClient() {
        if (sSBSApiClient == null) {
            throw new IllegalStateException("ApiProvider.initialise must be called before the login screens are used");
        }
        return sSBSApiClient;
    }
}
