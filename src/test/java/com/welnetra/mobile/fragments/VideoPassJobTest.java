package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPassJobTest {

	/**
	 * J23: with a live stream and a video product in the params (and no replay offered instead), the
	 * Video sub-tab asks to buy live video; the purchase ends unpaid and the video does not start.
	 * More, Leave a tip (param showTipButton): the tip purchase ends unpaid and the button is usable again.
	 */
	@Test
	public void videoPassAndTipEndUnpaid() throws Exception {
		RaceApp.startServers();
		Tracker tracker = Tracker.getInstance();
		tracker.getDebugParams().setValue("video_productid_android", "tracker_video_pass");
		tracker.getDebugParams().setValue("showReplayInVideoTab", "false");
		tracker.getDebugParams().setValue("showHighlightsInVideoTab", "false");
		tracker.getDebugParams().setValue("tip_productid_android", "tracker_tip");
		tracker.getDebugParams().setValue("showTipButton", "true");
		MainTabsActivity main = RaceApp.launch(1).get();
		List<String> events = new ArrayList<>();
		tracker.addEventListener(Tracker.TipTransactionCompleted, event -> events.add(event.type));

		Fragment video = LiveScreens.tap((LiveTabActivity) main.getLocalActivityManager().getActivity("live"), "Video");
		assertEquals(List.of("Tap to buy live video."), Screens.texts(video.getView()));
		video.getView().findViewById(R.id.base_video_fragment_layout_sponsor_image).performClick();
		RaceApp.runUntil(() -> false, 1000);
		assertEquals(1, tracker.videoPurchaseStatus);
		assertEquals(List.of("Tap to buy live video."), Screens.texts(video.getView()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Activity more = Screens.tab(main, "more");
		Screens.tapRow(more.getWindow().getDecorView(), "Leave a tip");
		View tip = Screens.top(more).getView();
		Screens.tap(tip, "Leave a tip");
		RaceApp.runUntil(() -> events.contains(Tracker.TipTransactionCompleted), 5000);
		assertEquals(List.of(Tracker.TipTransactionCompleted), events);
		assertTrue(tip.findViewById(R.id.tip_buy_button).isEnabled());
		assertNull(Screens.alert());
	}
}
