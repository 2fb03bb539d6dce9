/*
 * Collects sign-up form fields filled over three pages, where a string counts as filled only when
 * non-null and non-empty.
 */
package com.raltalin.ondemand.login.data.model

class CreateAccountData {
    @JvmField
    var displayName: String? = null
    @JvmField
    var emailAddress: String? = null
    @JvmField
    var firstName: String? = null
    @JvmField
    var gender: String? = null
    @JvmField
    var lastName: String? = null
    @JvmField
    var password: String? = null
    @JvmField
    var yearOfBirth: String? = null

    /**
     * Returns the first page with unfilled fields: for example, first and last name set but email
     * empty gives 2. Page 3 is returned without checking section3Complete.
     */
    fun getPageCount(): Int {
        return if (!section1Complete) {
            1
        } else if (!section2Complete) {
            2
        } else {
            3
        }
    }

    val totalPages: Int
        get() = 3

    private val section1Complete: Boolean
        get() = stringComplete(firstName) && stringComplete(lastName)

    private val section2Complete: Boolean
        get() = stringComplete(emailAddress) && stringComplete(password) && stringComplete(displayName)

    /**
     * Gender needs only to be non-null, since it is not a string.
     */
    val section3Complete: Boolean
        get() = stringComplete(yearOfBirth) && gender != null

    private fun stringComplete(string: String?): Boolean {
        return string != null && string.isNotEmpty()
    }
}
