// Stand-in for the Google sign-in screen of Google Play services auth (the account picker that
// the sign-in intent opens). There are no Google accounts on this machine, so it finishes at once
// with RESULT_CANCELED and a SIGN_IN_FAILED status, which getSignInResultFromIntent turns into a
// failed GoogleSignInResult.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

public class SignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra(zzg.EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED);
		setResult(RESULT_CANCELED, result);
		finish();
	}
}
