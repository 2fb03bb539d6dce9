package com.raltalin.ondemand.login

import com.adobe.mobile.Analytics
import java.util.Locale

object LoginAnalytics {
    /**
     * Set by initialise. While null, string templates render it as "null" (e.g.
     * "s:null:login:home"), and trackActionLogin sends "" for the app-name fields.
     */
    private var sAppName: String? = null

    /**
     * Initialise the analytics plugin.
     * This must be called before any of the tracking methods.
     *
     * @param appName The app name
     * @param baseUrl The base URL for the API
     * @param context The context passed on to the API provider
     * @param device The device passed on to the API provider
     * @param appVersion The app version passed on to the API provider
     */
    @JvmStatic
    fun initialise(appName: String, baseUrl: String, context: String, device: String, appVersion: String) {
        sAppName = appName
        ApiProvider.initialise(baseUrl, context, device, appVersion)
    }

    /**
     * Track the result of attempting to log in.
     *
     *
     * This will send the action to Adobe Analytics.
     *
     * @param name The action name, also used as the screen name when screenName is empty.
     * @param method How the user tried to log in.
     * @param terCat tertiary category.
     * @param quaCat quaternary category.
     * @param screenName The login screen name.
     * @param loginStatus The login status.
     */
    @JvmStatic
    fun trackActionLogin(
        name: String,
        method: String,
        language: String,
        terCat: String,
        quaCat: String,
        loginFailMessage: String = "",
        screenName: String = "",
        loginStatus: String = "anonymous"
    ) {
        val contextData = HashMap<String, Any>()

        // A non-empty screenName gets the full path form: app "news" with screen "email" gives
        // "s:news:login:email". Otherwise the raw action name is used.
        if (screenName.isNotEmpty()) contextData["screen.screenName"] = "s:$sAppName:login:$screenName"
        else contextData["screen.screenName"] = name

        contextData["screen.language"] = language

        contextData["screen.category.priCat"] = sAppName ?: ""
        contextData["screen.category.secCat"] = "login"
        contextData["screen.category.terCat"] = terCat
        contextData["screen.category.quaCat"] = quaCat

        contextData["login.method"] = method

        // The key is left out, not sent empty, when there is no failure message.
        if (loginFailMessage.isNotEmpty()) contextData["login.failMessage"] = loginFailMessage

        contextData["user.userID"] = ""
        contextData["user.loginStatus"] = loginStatus
        contextData["user.syncDeviceId"] = "idfa||aaid|db421bf2-5d02-4f4e-8dc0-d33fdccab225"

        contextData["environment.appName"] = sAppName ?: ""
        contextData["environment.ostype"] = "Android"
        // This is the device locale language, separate from the screen language the caller passes
        // in.
        contextData["environment.language"] = Locale.getDefault().language
        Analytics.trackAction(name, contextData)
    }

    /**
     * Track a state
     *
     *
     * This will send the state to Adobe Analytics.
     *
     * @param terCat The tertiary category.
     * @param quaCat The quaternary category.
     * @param isCreateAccount is this sent because we're creating an account.
     */
    @JvmStatic
    fun trackState(state: String, terCat: String?, quaCat: String?, isCreateAccount: Boolean, language: String) {

        val stateName = "s:$sAppName:login:$state"

        // Values may be null here, unlike in trackActionLogin, because priCat and appName carry
        // sAppName as is.
        val contextData = HashMap<String, Any?>()
        contextData["screen.screenName"] = stateName
        contextData["screen.language"] = language
        contextData["screen.category.priCat"] = sAppName
        contextData["screen.category.secCat"] = "login"
        contextData["screen.category.terCat"] = terCat ?: ""
        contextData["screen.category.quaCat"] = quaCat ?: ""

        // Create-account states also report the initiation action and always set the login method
        // to email.
        if (isCreateAccount) {
            contextData["a.action"] = "createAccountInitiated"
            contextData["login.method"] = "email"
        }

        contextData["user.userID"] = ""
        contextData["user.loginStatus"] = "anonymous"
        contextData["user.syncDeviceId"] = "idfa||aaid|db421bf2-5d02-4f4e-8dc0-d33fdccab225"

        contextData["environment.appName"] = sAppName
        contextData["environment.ostype"] = "Android"
        contextData["environment.language"] = Locale.getDefault().language

        Analytics.trackState(stateName, contextData)
    }

}
