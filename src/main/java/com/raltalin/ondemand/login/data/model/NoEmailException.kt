/*
 * Exception carrying an access token and social provider name.
 */
package com.raltalin.ondemand.login.data.model

class NoEmailException(val accessToken: String, val socialProvider: String)
    : Exception("User needs to provide email address first")
