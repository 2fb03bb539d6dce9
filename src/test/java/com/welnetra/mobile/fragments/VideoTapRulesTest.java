/*
 * Checks that the preroll ad goes with a clip only once per preroll interval. Files are served,
 * the ad URL and a frequency of 600 are set as debug params, and the app is launched. The same
 * clip in stage 2's video list is tapped twice: the first player start carries the ad URL, the
 * second an empty string. played takes the next started activity and checks its player class,
 * source and replay flag.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTapRulesTest {
	/**
	 * J18 taps on a stage's video list (More, Stage videos): the preroll ad URL goes with a clip
	 * once per preroll interval only.
	 */
	@Test
	public void prerollOncePerInterval() throws Exception {
		RaceApp.startServers();
		String vast = RaceApp.base + "/ads/preroll.xml";
		Tracker.getInstance().getDebugParams().setValue("video_clips_google_ima_url", vast);
		// Both taps fall inside this interval, which is why the second start carries no ad URL.
		Tracker.getInstance().getDebugParams().setValue("preroll_frequency_video_clips_mobile", "600");
		MainTabsActivity main = RaceApp.launch(2).get();

		Activity more = Screens.tab(main, "more");
		ListView clips = Screens.stage2Videos(more);

		Screens.tapRow(clips, "Stage 2 in 3 minutes");
		assertEquals(vast, played(RaceApp.base + "/tours_images/501/videos/1212.mp4", "false").getStringExtra(FullScreenVideoActivity.GoogleVastURL));
		Screens.tapRow(clips, "Stage 2 in 3 minutes");
		assertEquals("", played(RaceApp.base + "/tours_images/501/videos/1212.mp4", "false").getStringExtra(FullScreenVideoActivity.GoogleVastURL));
	}

	/**
	 * Each call takes one started activity from the application's queue, so played must be called
	 * once per tap, in tap order.
	 */
	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The player start that came next, checked for the video's source and replay flag. */
	private static Intent played(String source, String replay) {
		Intent play = next();
		assertEquals(FullScreenVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(source, play.getStringExtra(FullScreenVideoActivity.VideoURL));
		assertEquals(replay, play.getStringExtra(FullScreenVideoActivity.IsReplay));
		return play;
	}
}
