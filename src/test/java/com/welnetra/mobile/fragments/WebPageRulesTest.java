package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnetra.mobile.activities.WebViewActivity;
import com.welnetra.mobile.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The link rules of the in-app web page under J28 (WebViewActivity, as the welcome and launch pages open it). */
@RunWith(RobolectricTestRunner.class)
public class WebPageRulesTest {

	/**
	 * Links on the page's own host (www. ignored) stay in the page, and the next check follows the new
	 * page; links to another host open in the browser; mailto links become an e-mail (with its cc); with
	 * no app to open them, such links are dropped.
	 */
	@Test
	public void linksStayOnTheHostOrLeave() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.URL, "http://www.race.test/guide.html");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
		WebView view = page.findViewById(R.id.webview_activity_webview);
		WebViewClient client = shadowOf(view).getWebViewClient();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		assertFalse(client.shouldOverrideUrlLoading(view, "http://race.test/stage2.html"));
		assertNull(app.getNextStartedActivity());

		assertTrue(client.shouldOverrideUrlLoading(view, "https://tickets.example.org/buy"));
		Intent browser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://tickets.example.org/buy", browser.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:press@race.test?subject=Accreditation"));
		Intent mail = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "press@race.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Accreditation", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:press@race.test?cc=desk@race.test"));
		assertArrayEquals(new String[] { "desk@race.test" }, app.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_CC));

		// on a device with no app for them, such links are dropped
		app.checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "https://tickets.example.org/buy"));
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:press@race.test"));
	}
}
