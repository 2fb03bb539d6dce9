// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services
// auth). A signed-in Google account. The stand-in sign-in never succeeds (there are no Google
// accounts on this machine), so the stand-in itself never makes one.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

	private final String serverAuthCode;

	GoogleSignInAccount(String serverAuthCode) {
		this.serverAuthCode = serverAuthCode;
	}

	/** The one-time code for the server client id named by requestServerAuthCode. */
	public String getServerAuthCode() {
		return serverAuthCode;
	}
}
