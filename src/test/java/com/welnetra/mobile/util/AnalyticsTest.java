package com.welnetra.mobile.util;

import static org.junit.Assert.assertTrue;

import com.raltalin.ondemand.login.LoginActivity;
import com.raltalin.ondemand.login.LoginScreens;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.activities.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Usage analytics as the app reports them to their services. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * J29: moving to another tab reports its page view, named from the screen, to Firebase and GA v4
	 * (their stand-ins log each hit; GA under the bundled config's profile) and to Adobe Mobile (the
	 * library queues the hit, its debug log shows it) with the screen before it; the sign-in screen
	 * reports its actions to Adobe through LoginAnalytics (opened, a refused sign-in with its message).
	 */
	@Test
	public void pageViewsAndSignInActionsAreReported() throws Exception {
		com.adobe.mobile.Config.setDebugLogging(true);
		MainTabsActivity main = RaceApp.launch(1).get();
		RaceApp.runUntil(() -> false, 1000);
		ShadowLog.clear();

		main.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		assertTrue(RaceApp.runUntil(() -> logged("FirebaseAnalytics", "event pageview {name=Android:Stages}"), 10000));
		assertTrue(logged("GAv4", "&cd=Android:Stages, &cid="));
		assertTrue(logged("GAv4", "&ea=show_page, &ec=ui_action, &el=Android:Stages, &t=event, &tid=UA-00000000-1}"));
		assertTrue(RaceApp.runUntil(() -> logged("ADBMobile", "Request Queued")
				&& logged("ADBMobile", "prevScreenInfo=s%3Awelnetra%3Aapp%3Aandroid%3Alive%3Asituation&language=en&screenName=s%3Awelnetra%3Aapp%3Aandroid%3Astages&"), 10000));

		LoginScreens.setUpFacebook();
		LoginActivity login = LoginScreens.openLogin();
		assertTrue(RaceApp.runUntil(() -> logged("ADBMobile", "action=loginInitiated&"), 10000));
		assertTrue(logged("ADBMobile", "screenName=s%3Atracker%3Alogin%3Asign-in&"));
		LoginScreens.submit(login, "nobody@example.com", "secret7");
		assertTrue(RaceApp.runUntil(() -> logged("ADBMobile", "action=loginFailed&"), 15000));
		assertTrue(logged("ADBMobile", "failMessage=Incorrect%20email%20address%20or%20password.&"));
	}

	/** Whether the log has a line under tag that contains text. */
	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}
}
