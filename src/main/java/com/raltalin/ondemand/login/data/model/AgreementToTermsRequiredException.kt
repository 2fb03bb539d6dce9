/*
 * Exception type, internal to this module, that carries no message or extra data.
 */
package com.raltalin.ondemand.login.data.model

internal class AgreementToTermsRequiredException : Exception()
