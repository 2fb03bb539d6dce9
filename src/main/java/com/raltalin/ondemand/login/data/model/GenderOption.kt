/*
 * Maps gender choices between API strings and localised display strings.
 */
package com.raltalin.ondemand.login.data.model

import android.content.res.Resources
import com.raltalin.ondemand.login.R

enum class GenderOption(val apiString: String) {
    MALE("Male"),
    FEMALE("Female"),
    NON_BINARY("Non Binary"),
    UNDEFINED("Undefined"),
    NOT_SPECIFIED("None of the above");

    /**
     * Index of the option provided from display strings.
     *
     * @return index, or -1 if not specified
     */
    private fun index(): Int {
        // Position in R.array.gender_options, so the resource array order must match MALE, FEMALE,
        // NON_BINARY, UNDEFINED.
        return when (this) {
            MALE -> 0
            FEMALE -> 1
            NON_BINARY -> 2
            UNDEFINED -> 3
            NOT_SPECIFIED -> -1
        }
    }

    fun translation(resources: Resources): String? {
        val index = index()
        if (index == -1) return null

        return resources.getStringArray(R.array.gender_options)[index()]
    }

    companion object {
        /**
         * Matches apiString exactly and case-sensitively, so "male", null or any unknown value
         * gives NOT_SPECIFIED, whose translation is null.
         */
        fun optionFrom(apiString: String?): GenderOption {
            return values()
                .firstOrNull { it.apiString == apiString }
                ?: NOT_SPECIFIED
        }
    }
}
