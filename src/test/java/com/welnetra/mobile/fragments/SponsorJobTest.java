/*
 * Sets three debug params before launch (a welcome URL, an alert text and an image advert spec),
 * then follows each effect in the order the app shows them. The welcome page comes first as a
 * started WebViewActivity intent, which the test builds by hand, checks and closes; the alert
 * dialog follows, then the advert bar, then the Live Groups sponsor strip. Each click is observed
 * through the shadow application's queue of started activities, so each getNextStartedActivity
 * call takes the intent caused by the step just before it.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.activities.WebViewActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.PresentedByView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SponsorJobTest {

	/**
	 * J28, driven by the params: the welcome page opens in the in-app web page (WebViewActivity) and
	 * Continue closes it; the server's alert is shown; the image advert (served by the race-data
	 * stand-in) shows in the advert bar and a tap opens its link; the Live Groups page carries its
	 * sponsor's strip (tour properties page_sponsor_*_groups, image from the stand-in), which opens the
	 * sponsor's site.
	 */
	@Test
	public void welcomePageAlertAndAdvertFromTheParams() throws Exception {
		// Started first so that the pages and images named under RaceApp.base can be loaded once
		// the app runs.
		RaceApp.startServers();
		String welcome = RaceApp.base + "/welcome.html", link = RaceApp.base + "/advert.html";
		// The params go in before launch, because the app acts on them as it starts.
		Tracker.getInstance().getDebugParams().setValue("welcome_url", welcome);
		Tracker.getInstance().getDebugParams().setValue("alert_android", "Stage 2 starts 30 minutes late.");
		// Pipe-separated: the image URL, an empty field, then a url key and the link a tap should
		// open.
		Tracker.getInstance().getDebugParams().setValue("mobile_image_advert_info", "image|" + RaceApp.base + "/images/advert.png||url|" + link);
		MainTabsActivity main = RaceApp.launch(1).get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		// The peek does not consume the intent, so the next line still receives the welcome page.
		RaceApp.runUntil(() -> app.peekNextStartedActivity() != null, 5000);
		Intent page = app.getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// Robolectric does not launch started intents itself; building the activity from this one
		// shows what the app would display.
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page).setup();
		assertEquals(welcome, shadowOf((WebView) web.get().findViewById(R.id.webview_activity_webview)).getLastLoadedUrl());
		Screens.tap(web.get().getWindow().getDecorView(), "Continue");
		assertTrue(web.get().isFinishing());
		// The finished activity is taken through the rest of its lifecycle before the checks move
		// on.
		web.pause().stop().destroy();

		RaceApp.runUntil(() -> Screens.alert() != null, 5000);
		assertEquals(List.of("Tour Tracker", "Stage 2 starts 30 minutes late.", "OK"), Screens.dialogTexts());

		ViewGroup adverts = main.getAdvertisementContainerView();
		// The advert image loads asynchronously, and the bar stays hidden until then.
		RaceApp.runUntil(() -> adverts.getVisibility() == View.VISIBLE, 5000);
		ImageView advert = (ImageView) adverts.getChildAt(0);
		assertNotNull(advert.getDrawable());
		advert.performClick();
		// The tap does not use the in-app page but sends an ACTION_VIEW intent with the link from
		// the advert spec.
		Intent open = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(link, open.getDataString());

		View groups = LiveScreens.tap((LiveTabActivity) main.getLocalActivityManager().getActivity("live"), "Groups").getView();
		PresentedByView sponsor = groups.findViewById(R.id.sponsored_fragment_layout_presented_by_view);
		RaceApp.runUntil(() -> sponsor.getVisibility() == View.VISIBLE, 5000);
		// Child 1 holds the sponsor image; the link the click opens comes from the tour's sponsor
		// properties, not from the params.
		assertNotNull(((ImageView) sponsor.getChildAt(1)).getDrawable());
		sponsor.performClick();
		assertEquals("https://sponsor.example/lakeside-bikes", app.getNextStartedActivity().getDataString());
	}
}
