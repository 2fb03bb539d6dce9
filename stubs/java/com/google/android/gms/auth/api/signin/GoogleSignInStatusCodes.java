// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes (Google Play
// services auth). The sign-in status codes on top of the common ones.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {

	public static final int SIGN_IN_FAILED = 12500;

	private GoogleSignInStatusCodes() {
	}

	/** The name of a sign-in or common status code, e.g. 12500 gives "SIGN_IN_FAILED". */
	public static String getStatusCodeString(int statusCode) {
		switch (statusCode) {
			case SIGN_IN_FAILED:
				return "SIGN_IN_FAILED";
			default:
				return CommonStatusCodes.getStatusCodeString(statusCode);
		}
	}
}
