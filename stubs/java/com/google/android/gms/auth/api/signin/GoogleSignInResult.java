// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google Play services
// auth). The outcome of a sign-in: a status and, on success, the account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {

	private final GoogleSignInAccount signInAccount;
	private final Status status;

	public GoogleSignInResult(GoogleSignInAccount signInAccount, Status status) {
		this.signInAccount = signInAccount;
		this.status = status;
	}

	public boolean isSuccess() {
		return status.isSuccess();
	}

	public GoogleSignInAccount getSignInAccount() {
		return signInAccount;
	}

	public Status getStatus() {
		return status;
	}
}
