package com.raltalin.ondemand.login;

import static com.raltalin.ondemand.login.LoginScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Creating an account from the login screen, against the login stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
	@Before
	public void setUp() throws Exception {
		LoginScreens.setUp();
	}

	/**
	 * J32: names on step 1 give the display name offered on step 2; a taken e-mail is refused
	 * there and an unreachable server is reported, a free one with a password and the display
	 * name opens step 3; the "why" notes open; back on step 2 Next is live again; year of birth
	 * and gender picked, "Create account" registers the account and opens the verify screen; once
	 * the link in the mail is followed the new account is signed in and the login screen returns
	 * it as a created account.
	 */
	@Test
	public void createAnAccountInThreeSteps() throws Exception {
		RaceApp.login.addAccount("taken@example.com", "secret7", "Taken1", "Male", "1980-12-31", true);
		LoginActivity login = openLogin();
		tap(login, R.id.btn_createaccount);
		CreateAccountActivity create = openStarted(login, CreateAccountActivity.class);
		assertEquals("Step 1/3", text(create, R.id.txt_step));
		type(create, R.id.txt_firstname, "Jo");
		type(create, R.id.txt_lastname, "Smith");
		tap(create, R.id.btn_next);

		assertEquals("Step 2/3", text(create, R.id.txt_step));
		SBSInputField displayName = create.findViewById(R.id.txt_displayname);
		assertTrue(displayName.getText().toString().matches("JoS\\d+"));
		displayName.findViewById(R.id.btn_action).performClick();
		assertShown(create, DisplayNameFragment.class);
		type(create, R.id.txt_email, "taken@example.com");
		waitFor(() -> error(create, R.id.txt_email).equals(create.getString(R.string.email_already_taken)));
		RaceApp.login.stop();
		type(create, R.id.txt_email, "jo@example.com");
		waitFor(() -> error(create, R.id.txt_email).equals(create.getString(R.string.could_not_connect)));
		assertFalse("no spinner once the check failed", ((SBSInputField) create.findViewById(R.id.txt_email)).isInProgress());
		RaceApp.login.start(RaceApp.loginPort);
		type(create, R.id.txt_email, "jo@example.com");
		type(create, R.id.txt_password, "secret7");
		waitFor(() -> create.findViewById(R.id.btn_next).isClickable());
		assertEquals("", error(create, R.id.txt_email));
		tap(create, R.id.btn_next);

		assertEquals("Step 3/3", text(create, R.id.txt_step));
		assertEquals("Create account", text(create, R.id.btn_next));
		assertFalse("no year or gender yet", create.findViewById(R.id.btn_next).isClickable());
		create.onBackPressed();
		assertEquals("Step 2/3", text(create, R.id.txt_step));
		assertTrue("step 2 is complete", create.findViewById(R.id.btn_next).isClickable());
		tap(create, R.id.btn_next);
		tap(create, R.id.btn_bottom);
		assertShown(create, AccountExplanationFragment.class);
		pick(create, R.id.btn_year, 26);
		pick(create, R.id.btn_gender, 1);
		assertEquals("1990", text(create, R.id.btn_year));
		assertEquals("Female", text(create, R.id.btn_gender));
		tap(create, R.id.btn_next);
		waitFor(() -> shadowOf(create).peekNextStartedActivityForResult() != null);

		ActivityController<VerifyActivity> verify = launchStarted(create, VerifyActivity.class);
		assertEquals("jo@example.com", verify.get().getIntent().getStringExtra("email"));
		assertFalse(RaceApp.login.isVerified("jo@example.com"));
		verify.newIntent(Screens.link("/account/verify?verification_code=" + RaceApp.login.verificationCode("jo@example.com")));
		waitFor(verify.get()::isFinishing);
		returnResult(create, verify.get());
		returnResult(login, create);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertTrue(result.getBooleanExtra("createAccountSuccess", false));
		assertEquals("jo@example.com", RaceApp.login.sessionEmail(result.getStringExtra("com.raltalin.ondemand.login.LoginActivity.access_token")));
	}

	private static void assertShown(FragmentActivity screen, Class<?> fragment) {
		Screens.idle();
		assertTrue(fragment.getSimpleName() + " not shown", screen.getSupportFragmentManager().getFragments().stream().anyMatch(fragment::isInstance));
	}
}
