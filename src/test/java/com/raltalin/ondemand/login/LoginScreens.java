package com.raltalin.ondemand.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the login module's screens the way a user does (type into the SBSInputFields, tap the
 * buttons) against the login stand-in, and hands a screen's result back to the screen that started it.
 */
public final class LoginScreens {
	private LoginScreens() {
	}

	/** The stand-ins running, the module's API pointed at the login stand-in, Facebook's SDK set up. */
	static void setUp() throws Exception {
		RaceApp.startServers();
		RaceApp.pointLoginAtStandIn();
		setUpFacebook();
	}

	/** Facebook's SDK set up as its manifest provider does on a device (the login screen needs it; Robolectric creates no providers). */
	public static void setUpFacebook() {
		Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.welnetra.mobile.library.FacebookInitProvider");
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static LoginActivity openLogin() {
		return open(LoginActivity.class, LoginActivity.loginIntent(RuntimeEnvironment.getApplication()));
	}

	static void type(Activity screen, int field, String text) {
		((SBSInputField) screen.findViewById(field)).setText(text);
		Screens.idle();
	}

	static void tap(Activity screen, int id) {
		assertTrue("nothing answers the tap", screen.findViewById(id).performClick());
	}

	/** Taps the button that shows text. */
	static void tap(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(view -> !(view instanceof Button) || !text.equals(((Button) view).getText().toString()));
		assertEquals("buttons showing " + text, 1, found.size());
		assertTrue(found.get(0).performClick());
	}

	/** Taps the button that opens a list to choose from, and chooses the item at position. */
	static void pick(Activity screen, int button, int position) {
		tap(screen, button);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Screens.idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String error(Activity screen, int field) {
		return ((SBSInputField) screen.findViewById(field)).getError().toString();
	}

	/** Runs the app until done holds (the login stand-in answers within 15 s). */
	static void waitFor(BooleanSupplier done) {
		Screens.waitFor(done, 15000);
	}

	/** Types e-mail and password into the login screen and taps Sign in. */
	public static void submit(Activity login, String email, String password) {
		type(login, R.id.txt_email, email);
		type(login, R.id.txt_password, password);
		tap(login, R.id.btn_login);
	}

	/** Signs in on the login screen with e-mail and password and waits for its outcome. */
	static LoginActivity signIn(String email, String password) {
		LoginActivity login = openLogin();
		submit(login, email, password);
		waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivityForResult() != null
				|| error(login, R.id.txt_password).length() > 0);
		return login;
	}

	/** The intents that started the screens opened by launchStarted, for handing their results back. */
	private static final Map<Activity, Intent> requests = new HashMap<>();

	/**
	 * Opens the screen that from started for a result, as the user sees it. Every start (of any
	 * screen) is recorded in one queue, so each one a test causes is taken from it here.
	 */
	static <T extends Activity> ActivityController<T> launchStarted(Activity from, Class<T> screen) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no screen started", started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
		requests.put(controller.get(), started.intent);
		return controller;
	}

	static <T extends Activity> T openStarted(Activity from, Class<T> screen) {
		return launchStarted(from, screen).get();
	}

	/** Hands the finished screen's result back to from, the screen that started it. */
	static void returnResult(Activity from, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(from).receiveResult(requests.containsKey(finished) ? requests.remove(finished) : finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Screens.idle();
	}

	/** A link as the device opens it: the intent for the screen that the app's manifest gives it. */
	static Intent link(String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertNotNull("no screen for " + url, target);
		return view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
	}
}
