/*
 * Pairs a completeness flag with the list of missing items.
 */
package com.raltalin.ondemand.login.data.model

class ProfileCheckResponse(
    val isComplete: Boolean,
    val missing: ArrayList<String>
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileCheckResponse) return false

        if (isComplete != other.isComplete) return false
        if (missing != other.missing) return false

        return true
    }

    /**
     * Combines the same fields as equals, with true as 1 and false as 0, then multiplier 31.
     */
    override fun hashCode(): Int {
        var result = if (isComplete) 1 else 0
        result = 31 * result + missing.hashCode()
        return result
    }

    override fun toString(): String {
        return "ProfileCheckResponse(isComplete=$isComplete, missing=$missing)"
    }


}
