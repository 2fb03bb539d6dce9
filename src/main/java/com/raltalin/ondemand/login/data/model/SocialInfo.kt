/*
 * Holds a social sign-in token, its provider, token validity and email.
 */
package com.raltalin.ondemand.login.data.model

class SocialInfo(
    private var socialToken: String,
    private var socialProvider: String,
    val tokenValid: Boolean,
    val email: String
) {

    /**
     * Compares all four fields, including the private token and provider, so two instances
     * differing only in token are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialInfo) return false

        if (socialToken != other.socialToken) return false
        if (socialProvider != other.socialProvider) return false
        if (tokenValid != other.tokenValid) return false
        if (email != other.email) return false

        return true
    }

    /**
     * Folds each field compared in equals with multiplier 31, giving a valid token 1 and an
     * invalid one 0.
     */
    override fun hashCode(): Int {
        var result = socialToken.hashCode()
        result = 31 * result + socialProvider.hashCode()
        result = 31 * result + (if (tokenValid) 1 else 0)
        result = 31 * result + email.hashCode()
        return result
    }


    override fun toString(): String {
        return "SocialInfo(socialToken=$socialToken, socialProvider=$socialProvider, tokenValid=$tokenValid, email=$email)"
    }
}
