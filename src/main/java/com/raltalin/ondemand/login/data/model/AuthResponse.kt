/*
 * Holds an authentication result: an access token plus the untyped "capture_user" and "user_state"
 * maps, with getters that reach into nested maps of user state. fromMap builds an instance from a
 * raw map, and a JSON library can fill the same fields by their serialized names. profileComplete
 * and verified throw IllegalStateException when their status map is absent. They return false when
 * the flag inside it is missing or null. Equality and hashing cover only the three stored fields.
 */
package com.raltalin.ondemand.login.data.model

import com.google.gson.annotations.SerializedName

class AuthResponse(
    @field:SerializedName("access_token")
    var accessToken: String? = null,
    @field:SerializedName("capture_user")
    var captureUser: Map<String, Any>? = null,
    @field:SerializedName("user_state")
    var userState: Map<String, Any>? = null
) {

    companion object {
        /**
         * Copies only keys that are present, so a null map or absent key leaves that field null; a
         * token that is not a String throws ClassCastException.
         */
        fun fromMap(map: Map<String, Any>?): AuthResponse {
            val authResponse = AuthResponse()
            if (map == null) {
                return authResponse
            }
            if (map.containsKey("access_token")) {
                authResponse.accessToken = map["access_token"] as String?
            }

            if (map.containsKey("capture_user")) {
                authResponse.captureUser = map["capture_user"] as Map<String, Any>?
            }

            if (map.containsKey("user_state")) {
                authResponse.userState = map["user_state"] as Map<String, Any>?
            }

            return authResponse
        }
    }

    /**
     * Every derived value below goes through userState, so each is null when userState or the
     * nested key is absent.
     */
    val profileStatus: Map<String, Any>?
        get() = userState?.get("profilestatus") as Map<String, Any>?

    val sessionToken: String?
        get() = userState?.get("sessiontoken") as String?

    val verificationStatus: Map<String, Any>?
        get() = userState?.get("verificationstatus") as Map<String, Any>?

    val missing: ArrayList<String>?
        get() = profileStatus?.get("missing") as ArrayList<String>?


    @get:Throws(IllegalStateException::class)
    val profileComplete: Boolean
        get() {
            // For example, user_state {"profilestatus": {}} passes this check and returns false,
            // while no "profilestatus" throws.
            checkNotNull(profileStatus) { "No profile status returned from API" }
            return if (profileStatus!!["complete"] as Boolean? == null) false else (profileStatus!!["complete"] as Boolean?)!!
        }

    @get:Throws(IllegalStateException::class)
    val verified: Boolean
        get() {
            checkNotNull(verificationStatus) { "Not verification status returned from API" }
            return if (verificationStatus!!["emailVerified"] as Boolean? == null) false else (verificationStatus!!["emailVerified"] as Boolean?)!!
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthResponse) return false

        if (accessToken != other.accessToken) return false
        if (captureUser != other.captureUser) return false
        if (userState != other.userState) return false

        return true
    }

    /**
     * Combines the same fields as equals with multiplier 31, treating null as 0, so equal
     * responses hash equal.
     */
    override fun hashCode(): Int {
        var result = accessToken?.hashCode() ?: 0
        result = 31 * result + (captureUser?.hashCode() ?: 0)
        result = 31 * result + (userState?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AuthResponse(accessToken=$accessToken, captureUser=$captureUser, userState=$userState)"
    }


}
