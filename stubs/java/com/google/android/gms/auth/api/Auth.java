// Stand-in for com.google.android.gms.auth.api.Auth (Google Play services auth).
// The sign-in API: GoogleSignInApi is the project's own zze, and zzh is the key under which a
// GoogleApiClient keeps the sign-in client that holds the GoogleSignInOptions (zze reads them back
// through zzk()).
package com.google.android.gms.auth.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInClientImpl;
import com.google.android.gms.auth.api.signin.internal.zze;
import com.google.android.gms.common.api.Api;

public final class Auth {

	private Auth() {
	}

	public static final Api.ClientKey<SignInClientImpl> zzh = new Api.ClientKey<>();

	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
			new Api.AbstractClientBuilder<SignInClientImpl, GoogleSignInOptions>() {
				@Override
				public SignInClientImpl buildClient(Context context, GoogleSignInOptions options) {
					return new SignInClientImpl(context, options);
				}
			}, zzh);

	public static final GoogleSignInApi GoogleSignInApi = new zze();
}
