package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The Live tab's video on stage 2. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
	/**
	 * J12: with a live stream and an IMA ad tag in the params, the Video sub-tab offers the live
	 * video; a tap opens it full screen, where the VAST pre-roll plays first and, when it ends, the
	 * player is given the live stream.
	 */
	@Test
	public void liveVideoPlaysAfterThePreroll() throws Exception {
		RaceApp.startServers();
		String stream = RaceApp.base + "/live/stage2.m3u8";
		Tracker.getInstance().getDebugParams().setValue("video_url_android_hls", stream);
		Tracker.getInstance().getDebugParams().setValue("google_ima_url", RaceApp.base + "/ads/preroll.xml");
		LiveTabActivity live = LiveScreens.launch(1);
		Fragment video = LiveScreens.tap(live, "Video");
		assertEquals("Tap to start the live video.\n", Screens.text(video.getView()));
		video.getView().findViewById(R.id.base_video_fragment_layout_sponsor_image).performClick();

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		FullScreenVideoActivity fullScreen = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
		ShadowVideoView player = shadowOf((android.widget.VideoView) fullScreen.findViewById(R.id.surfacevideoview));
		RaceApp.runUntil(() -> player.getVideoPath() != null, 10000);
		assertEquals("https://media.example/ads/preroll.mp4", player.getVideoPath());

		player.getOnCompletionListener().onCompletion(new MediaPlayer());		// the pre-roll ends
		RaceApp.runUntil(() -> stream.equals(player.getVideoPath()), 10000);
		assertEquals(stream, player.getVideoPath());
	}
}
