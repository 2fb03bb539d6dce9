/*
 * Exception carrying a nullable email and a login token.
 */
package com.raltalin.ondemand.login.data.model

class ValidationRequiredException : Exception {
    @JvmField
    var email: String?
    @JvmField
    var loginToken: String
    private var socialToken: String? = null

    constructor(email: String?, loginToken: String) : super() {
        this.email = email
        this.loginToken = loginToken
    }

    /**
     * Only this constructor sets socialToken; the other leaves it null.
     */
    constructor(email: String?, socialToken: String?, loginToken: String) : super() {
        this.email = email
        this.socialToken = socialToken
        this.loginToken = loginToken
    }
}
