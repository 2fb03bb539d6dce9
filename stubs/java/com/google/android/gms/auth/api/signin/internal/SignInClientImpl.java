// Stand-in for the sign-in client of Google Play services auth: the client that a GoogleApiClient
// built with Auth.GOOGLE_SIGN_IN_API keeps under Auth.zzh. It holds the GoogleSignInOptions, which
// the project's zze reads back through zzk().
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class SignInClientImpl implements Api.Client {

	private final GoogleSignInOptions options;

	public SignInClientImpl(Context context, GoogleSignInOptions options) {
		this.options = options;
	}

	/** The sign-in options given to addApi. */
	public GoogleSignInOptions zzk() {
		return options;
	}
}
