package com.welnetra.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.raltalin.ondemand.login.ApiProvider;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.UserDefaults;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.LoginServer;
import stubs.server.RaceDataServer;

/**
 * The app as its users start it, for the start command and the tests: the stand-in servers run on
 * this machine, the app's server settings point at them, MainTabsActivity starts with the app's own
 * BaseApplication, and the main looper runs until the tour is loaded.
 */
public final class RaceApp {
	public static RaceDataServer data;
	public static LoginServer login;
	public static String base;
	public static int loginPort;
	/** false: the app starts as for a returning user, who has answered the notification opt-in before. */
	public static boolean newUser;

	/** Starts the stand-ins (once per test JVM) and points the app's settings at them. */
	public static void startServers() throws Exception {
		if (data == null) {
			data = new RaceDataServer(new File("stubs/data"));
			base = "http://127.0.0.1:" + data.start(0);
			login = new LoginServer();
			loginPort = login.start(0);
			login.loadStreams(new File("stubs/data/video_streams.txt"), base);
			// The host JVM answers URLConnection.getContent() for an image with an AWT object;
			// Android, which the app is written for, answers with the stream.
			URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			} : null);
		}
		Config.HTTP_DATA_SERVER = Config.HTTPS_DATA_SERVER = Config.FANTASY_SERVER = Config.COUPON_SERVER = base;
		BaseApplication.sStorePageURL = base + "/store/apps/details?id=";
		SbsVideoHelper.sbsApiUrlBase = "http://127.0.0.1:" + loginPort + "/";
	}

	/** The login module's API setting, pointed at the login stand-in (a second initialise replaces the first). */
	public static void pointLoginAtStandIn() {
		ApiProvider.initialise("http://127.0.0.1:" + loginPort + "/", "welnetra", "android", "test");
	}

	/**
	 * Starts the app with stage index stageIndex as today's stage (-1: the sample dates as they are)
	 * and runs it until its tabs are built.
	 */
	public static ActivityController<MainTabsActivity> launch(int stageIndex) throws Exception {
		return launch(stageIndex, null);
	}

	/** As launch(stageIndex), started by intent (a deep link's VIEW intent, a notification's extras); null = the launcher's. */
	public static ActivityController<MainTabsActivity> launch(int stageIndex, Intent intent) throws Exception {
		startServers();
		if (stageIndex >= 0) UserDefaults.getInstance().setLong("Config_STAGE_INDEX", stageIndex);
		if (!newUser) UserDefaults.getInstance().setBoolean("promptedUserForNotifications", true);
		ActivityController<MainTabsActivity> controller = Robolectric.buildActivity(MainTabsActivity.class, intent).setup();
		pointLoginAtStandIn();
		runUntil(() -> Tracker.getInstance().tour != null && controller.get().getTabHost().getTabWidget().getTabCount() > 0, 30000);
		return controller;
	}

	/** Runs the main looper (background fetches post to it) until done holds; false on time out. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
