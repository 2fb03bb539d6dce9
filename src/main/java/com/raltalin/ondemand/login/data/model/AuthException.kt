/*
 * Public exception type that carries no message or extra data.
 */
package com.raltalin.ondemand.login.data.model

class AuthException : Exception()
