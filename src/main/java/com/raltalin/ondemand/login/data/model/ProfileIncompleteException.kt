/*
 * Exception carrying an access token and missing-item list.
 */
package com.raltalin.ondemand.login.data.model

class ProfileIncompleteException(
        val accessToken: String,
        val missing: ArrayList<String>
) : Exception("Profile is incomplete")
