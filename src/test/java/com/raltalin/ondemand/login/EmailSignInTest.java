package com.raltalin.ondemand.login;

import static com.raltalin.ondemand.login.LoginScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welnetra.mobile.RaceApp;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in with e-mail and password on the login screen, against the login stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
	@Before
	public void setUp() throws Exception {
		LoginScreens.setUp();
	}

	/**
	 * J30: the sign-in button waits for both fields, a refused password shows under the password
	 * field and keeps the screen open, the right one closes it with the account's session token.
	 */
	@Test
	public void signInWithEmailAndPassword() {
		RaceApp.login.addAccount("anna@example.com", "secret7", "AnnaR", "Female", "1990-12-31", true);
		LoginActivity login = openLogin();
		assertFalse(login.findViewById(R.id.btn_login).isEnabled());
		type(login, R.id.txt_email, "anna@example.com");
		assertFalse("password still empty", login.findViewById(R.id.btn_login).isEnabled());

		type(login, R.id.txt_password, "secret8");
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		tap(login, R.id.btn_login);
		waitFor(() -> error(login, R.id.txt_password).length() > 0);
		assertEquals("Incorrect email address or password.", error(login, R.id.txt_password));
		assertFalse(login.isFinishing());

		type(login, R.id.txt_password, "secret7");
		tap(login, R.id.btn_login);
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("anna@example.com", RaceApp.login.sessionEmail(result.getStringExtra("com.raltalin.ondemand.login.LoginActivity.access_token")));
		assertFalse(result.getBooleanExtra("createAccountSuccess", true));
	}

	/**
	 * LoginHelper's outcome rules: an account that is both unverified and incomplete opens the
	 * verify screen with the sign-in's access token (verification comes first); the verify and
	 * profile screens on their own are driven by VerifyAccountTest and PasswordAndProfileTest.
	 */
	@Test
	public void unverifiedAndIncompleteAccountIsVerifiedFirst() {
		RaceApp.login.addAccount("cara@example.com", "secret7", "CaraS", null, null, false);

		LoginActivity login = signIn("cara@example.com", "secret7");
		Intent verify = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
		assertTrue(verify.getBooleanExtra("layout2", false));
		assertEquals("cara@example.com", verify.getStringExtra("email"));
		assertTrue(verify.getStringExtra("logintoken").length() > 0);
		assertFalse(login.isFinishing());
	}
}
