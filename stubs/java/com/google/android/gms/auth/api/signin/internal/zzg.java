// Stand-in for the sign-in helper of Google Play services auth that the project's zze calls:
// the sign-in intent, sign-out, and reading a sign-in result back from the returned intent.
// Sign-in is done by SignInActivity, the stand-in account picker, which always ends the sign-in
// as failed because no Google account is available here.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

final class zzg {

	/** The int extra of a sign-in result intent that holds the status code. */
	static final String EXTRA_STATUS_CODE = "googleSignInStatusCode";

	private zzg() {
	}

	/** The intent that starts a sign-in with these options. */
	static Intent zzc(Context context, GoogleSignInOptions options) {
		return new Intent(context, SignInActivity.class);
	}

	/**
	 * Signs out (and with revokeAccess also revokes the app's access). Nobody is ever signed in
	 * here, so there is nothing to clear and the call succeeds at once.
	 */
	static PendingResult<Status> zzc(GoogleApiClient client, Context context, boolean revokeAccess) {
		final Status status = new Status(CommonStatusCodes.SUCCESS);
		return new PendingResult<Status>() {
			@Override
			public Status await() {
				return status;
			}
		};
	}

	/** The result carried by the intent that SignInActivity returns, or null without one. */
	static GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
			return null;
		}
		return new GoogleSignInResult(null, new Status(data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR)));
	}
}
