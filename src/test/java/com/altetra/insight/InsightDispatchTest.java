package com.altetra.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.altetra.insight.policy.NetworkRestriction;
import com.welnetra.mobile.Screens;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.InsightServer;

/** The insight SDK: events tracked into its database and dispatched to the collection service (the InsightServer stand-in on the insight_dispatch_url setting). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InsightDispatchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * J29 (insight): tracked events are stored, dispatched in order one per request with their
	 * data, and sent only once; with the service out of reach an event stays stored and goes out
	 * with the next dispatch; the SDK dispatches by itself every dispatchPeriod while the network
	 * allows.
	 */
	@Test
	public void trackedEventsAreDispatchedOnce() throws Exception {
		InsightServer server = new InsightServer();
		server.start(18083);
		try {
			AltetraInsight.init(app);
			TrackingDatabase database = new TrackingDatabase(app);
			database.addEvent("pgv", "{\"page\":\"standings\"}");
			database.addEvent("pgv", "{\"page\":\"riders\"}");
			AltetraInsight.dispatch();
			Screens.waitFor(() -> server.events().size() == 2, 10000);
			JSONObject first = new JSONObject(server.events().get(0));
			assertEquals("pgv", first.getString("type"));
			assertEquals("{\"page\":\"standings\"}", first.getString("event"));
			assertTrue(first.getLong("time") > 0);
			assertFalse(first.has("isSent"));
			assertEquals("{\"page\":\"riders\"}", new JSONObject(server.events().get(1)).getString("event"));
			AltetraInsight.dispatch();
			Thread.sleep(500);
			assertEquals(2, server.events().size());

			server.stop();
			database.addEvent("pgv", "{\"page\":\"news\"}");
			AltetraInsight.dispatch();
			Screens.waitFor(() -> ShadowLog.getLogsForTag("AltetraInsight").stream().anyMatch(log -> log.msg.startsWith("Dispatch failed")), 10000);
			server.start(18083);
			AltetraInsight.dispatch();
			Screens.waitFor(() -> server.events().size() == 3, 10000);
			assertEquals("{\"page\":\"news\"}", new JSONObject(server.events().get(2)).getString("event"));

			// Without dispatch(): the SDK sends on its own every dispatchPeriod (300 s), only when
			// the network allows.
			database.addEvent("pgv", "{\"page\":\"stages\"}");
			ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
			NetworkInfo online = connectivity.getActiveNetworkInfo();
			shadowOf(connectivity).setActiveNetworkInfo(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
			Thread.sleep(500);
			assertEquals(3, server.events().size());
			shadowOf(connectivity).setActiveNetworkInfo(online);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
			Screens.waitFor(() -> server.events().size() == 4, 10000);
		} finally {
			server.stop();
		}
	}

	/**
	 * NetworkAssistant's rules: offline nothing may be sent; NONE allows any network; Wi-Fi is
	 * allowed under every restriction; on a mobile network MOBILE keeps out GPRS only, WIFI keeps
	 * out every mobile type.
	 */
	@Test
	public void networkRestrictionRules() {
		NetworkAssistant network = new NetworkAssistant(app);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("TTT", restricted(network));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("FFF", restricted(network));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		assertEquals("FTT", restricted(network));
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals("FFT", restricted(network));
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("FFT", restricted(network));
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals("FTT", restricted(network));
	}

	/** isRestricted for NONE, MOBILE, WIFI, as T/F. */
	private static String restricted(NetworkAssistant network) {
		StringBuilder result = new StringBuilder();
		for (NetworkRestriction restriction : NetworkRestriction.values()) result.append(network.isRestricted(restriction) ? 'T' : 'F');
		return result.toString();
	}
}
