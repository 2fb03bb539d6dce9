/*
 * Enumerates the two supported social sign-in providers.
 */
package com.raltalin.ondemand.login.data.model

enum class SocialProvider(private val socialId: String) {
    FACEBOOK("facebook"), GOOGLE("google")
}
