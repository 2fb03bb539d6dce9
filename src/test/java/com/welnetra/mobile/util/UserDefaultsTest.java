/*
 * Checks that Config, while loading config.xml from the bundle folder, takes any stored string
 * named Config_<KEY> in place of the file's value. Each override is read as a number or a boolean,
 * and a key missing from the file can still be set this way. A value that is not a number falls
 * back to the built-in default, not to the file. The test writes the file and the overrides first,
 * then loads and waits for the Loaded event before checking.
 */
package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welnetra.mobile.Screens;
import com.welnetra.mobile.model.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored settings read back as numbers and booleans: the Config_<KEY> overrides of config.xml (J1; tests and debug pick today's stage this way). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class UserDefaultsTest {
	@Test
	public void storedStringsOverrideConfigAsNumbersAndBooleans() throws Exception {
		UserDefaults.context = RuntimeEnvironment.getApplication();
		NetUtils.PLATFORM_BUNDLE = UserDefaults.context.getFilesDir().getAbsolutePath() + "/";
		Files.write(new File(NetUtils.PLATFORM_BUNDLE + "config.xml").toPath(), ("<config><TOUR_ID>9</TOUR_ID><STAGE_INDEX>0</STAGE_INDEX>"
				+ "<VERSIONS_DELAY>30</VERSIONS_DELAY><PLAYS_DELAY>60</PLAYS_DELAY><USE_VERSIONS>true</USE_VERSIONS><GPS_DELAY>20</GPS_DELAY>"
				+ "<CHECK_FOR_VIDEO_PURCHASE>true</CHECK_FOR_VIDEO_PURCHASE></config>").getBytes(StandardCharsets.UTF_8));
		UserDefaults defaults = UserDefaults.getInstance();
		// Stored as a long, while the other overrides are strings; both kinds are read.
		defaults.setLong("Config_STAGE_INDEX", 2);
		// Spaces and a decimal part are allowed: " 45.0 " becomes 45.
		defaults.setString("Config_VERSIONS_DELAY", " 45.0 ");
		// Both "No" and "0" are read as false, while "yes" is read as true.
		defaults.setString("Config_USE_VERSIONS", "No");
		defaults.setString("Config_CHECK_FOR_VIDEO_PURCHASE", "0");
		// The file has no such key, so this override alone sets the value.
		defaults.setString("Config_SUBSCRIPTION_NUM_FREE_DAYS", "7");
		defaults.setString("Config_CHECK_FOR_SUBSCRIPTION_PURCHASE", "yes");
		// Not a number, so the value comes from the code's default rather than the file's 60.
		defaults.setString("Config_PLAYS_DELAY", "soon");

		Config config = Config.getInstance();
		List<Object> loaded = new ArrayList<>();
		config.addEventListener(Config.Loaded, loaded::add);
		config.loadString("bundle://config.xml");
		// Loading is asynchronous, so the checks wait for the Loaded event.
		Screens.waitFor(() -> !loaded.isEmpty(), 10000);

		assertEquals(9, config.tour_id);
		assertEquals(2, config.stage_index);
		assertEquals(45, config.versionsDelay);
		assertFalse(config.useVersions);
		assertFalse(config.checkForVideoPurchase);
		assertTrue(config.checkForSubscriptionPurchase);
		assertEquals(7, config.subscriptionNumFreeDays);
		assertEquals(Config.kDefaultVersionDataDelay, config.playsDelay);		// not a number: the default, not the file's value
		assertEquals(20, config.gpsDelay);											// no override: the file
		// Only the seven overrides set above are listed, in the order they were stored.
		assertEquals(List.of("Config_STAGE_INDEX", "Config_VERSIONS_DELAY", "Config_USE_VERSIONS", "Config_CHECK_FOR_VIDEO_PURCHASE",
				"Config_SUBSCRIPTION_NUM_FREE_DAYS", "Config_CHECK_FOR_SUBSCRIPTION_PURCHASE", "Config_PLAYS_DELAY"), defaults.keysInOrderAdded());
	}
}
