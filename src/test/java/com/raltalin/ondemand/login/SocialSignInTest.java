package com.raltalin.ondemand.login;

import static com.raltalin.ondemand.login.LoginScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.internal.SignInActivity;
import com.raltalin.ondemand.login.data.model.SocialProvider;
import com.welnetra.mobile.RaceApp;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Signing in with Google or Facebook on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
	@Before
	public void setUp() throws Exception {
		LoginScreens.setUp();
	}

	/**
	 * J31 (Google): the Google sign-in (its stand-in has no accounts) ends failed; the login screen
	 * shows the failure and stays usable. Opened straight into Google sign-in, it returns to the app
	 * cancelled instead.
	 */
	@Test
	public void failedGoogleSignInIsShown() {
		LoginActivity login = openLogin();
		tap(login, R.id.btn_google);
		returnResult(login, openStarted(login, SignInActivity.class));
		assertEquals("SIGN_IN_FAILED", error(login, R.id.txt_password));
		assertEquals(View.GONE, login.findViewById(R.id.progress_overlay).getVisibility());
		assertFalse(login.isFinishing());

		LoginActivity direct = open(LoginActivity.class,
				LoginActivity.loginIntent(RuntimeEnvironment.getApplication()).putExtra("social", SocialProvider.GOOGLE));
		assertEquals(View.GONE, direct.findViewById(R.id.scroll_view).getVisibility());
		returnResult(direct, openStarted(direct, SignInActivity.class));
		assertTrue(direct.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(direct).getResultCode());
	}

	/**
	 * J31 (Facebook): a Facebook user without an account and without a shared e-mail agrees to the
	 * terms (fetched from the server), gives the e-mail of an existing account on the missing
	 * e-mail screen (told to try again while the server is out of reach), proves it with that account's password, and is signed in with the Facebook
	 * login linked to it: the next Facebook sign-in goes straight in.
	 */
	@Test
	public void facebookWithoutEmailIsLinkedToAnAccount() throws Exception {
		RaceApp.login.addAccount("eva@example.com", "secret7", "EvaK", "Female", "1992-12-31", true);
		RaceApp.login.addSocialToken("facebook", "fb-token-1", "fb-user-1", null);
		LoginActivity login = openLogin();
		facebookSignsIn(login, "fb-token-1");

		AgreeToTermsActivity terms = openStarted(login, AgreeToTermsActivity.class);
		waitFor(() -> text(terms, R.id.lbl_terms).startsWith("Terms of use"));
		tap(terms, "Agree");
		returnResult(login, terms);
		waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);

		MissingEmailActivity missing = openStarted(login, MissingEmailActivity.class);
		assertEquals(View.GONE, missing.findViewById(R.id.txt_password).getVisibility());
		RaceApp.login.stop();
		type(missing, R.id.txt_email, "eva@example.com");
		tap(missing, R.id.btn_next);
		waitFor(() -> error(missing, R.id.txt_email).equals(missing.getString(R.string.error_try_again)));
		assertEquals("no spinner once the check failed", View.GONE, missing.findViewById(R.id.progress_bar).getVisibility());
		RaceApp.login.start(RaceApp.loginPort);
		tap(missing, R.id.btn_next);
		waitFor(() -> missing.findViewById(R.id.txt_password).getVisibility() == View.VISIBLE);
		assertEquals(missing.getString(R.string.account_sbs_already_exist), text(missing, R.id.lbl_heading));
		type(missing, R.id.txt_password, "secret7");
		tap(missing, R.id.btn_next);
		waitFor(missing::isFinishing);
		returnResult(login, missing);

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("eva@example.com", RaceApp.login.sessionEmail(token(login)));

		LoginActivity again = openLogin();
		facebookSignsIn(again, "fb-token-1");
		assertTrue(again.isFinishing());
		assertEquals("eva@example.com", RaceApp.login.sessionEmail(token(again)));
	}

	/**
	 * The social path passes a network failure through: with the login server out of
	 * reach, a Facebook sign-in shows an error on the login screen instead of opening the terms.
	 */
	@Test
	public void socialSignInWithoutTheServerShowsAnError() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		ApiProvider.initialise("http://127.0.0.1:" + closed + "/", "welnetra", "android", "test");
		LoginActivity login = openLogin();
		facebookSignsIn(login, "fb-token-2");
		assertEquals(login.getString(R.string.unknown_error), error(login, R.id.txt_password));
		assertEquals(null, shadowOf(login).peekNextStartedActivityForResult());
	}

	/** Facebook's login screen signs the user in with token and returns to the login screen. */
	private static void facebookSignsIn(LoginActivity login, String token) {
		tap(login, R.id.btn_facebook);
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
		AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-user", request.getPermissions(), null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
		Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);
		waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivityForResult() != null
				|| error(login, R.id.txt_password).length() > 0);
	}

	private static String token(LoginActivity login) {
		return shadowOf(login).getResultIntent().getStringExtra("com.raltalin.ondemand.login.LoginActivity.access_token");
	}
}
