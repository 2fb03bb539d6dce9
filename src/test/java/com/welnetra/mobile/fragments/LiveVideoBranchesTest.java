package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.ExpandedControlsActivity;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** Where a tap on the Live tab's video goes: the stream after a failed ad, a TV, the stage replay. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoBranchesTest {
	private String stream;

	/**
	 * J12: an ad tag without an ad lets the live stream start at once; with a cast session the
	 * stream goes to the TV (live) and the cast controls open; when live video is switched off the
	 * tab offers the stage replay, which plays full screen.
	 */
	@Test
	public void videoGoesToTheStreamTheTvOrTheReplay() throws Exception {
		RaceApp.startServers();
		stream = RaceApp.base + "/tours_images/501/videos/live2.m3u8";
		Tracker.getInstance().getDebugParams().setValue("google_ima_url", RaceApp.base + "/ads/none.xml");
		LiveTabActivity live = LiveScreens.launch(1);

		Fragment video = LiveScreens.tap(live, "Video");
		Intent intent = play(video);
		ActivityController<FullScreenVideoActivity> fullScreen = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
		ShadowVideoView player = shadowOf((android.widget.VideoView) fullScreen.get().findViewById(R.id.surfacevideoview));
		RaceApp.runUntil(() -> player.getVideoPath() != null, 10000);
		assertEquals(stream, player.getVideoPath());
		fullScreen.pause().stop().destroy();		// back to the tab

		LiveScreens.main.getMediaRouteButton().performClick();		// the cast button connects to the TV
		intent = play(video);
		assertEquals(ExpandedControlsActivity.class.getName(), intent.getComponent().getClassName());
		MediaStatus tv = CastContext.getSharedInstance(live).getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaStatus();
		assertEquals(stream, tv.getMediaInfo().getContentUrl());
		assertEquals(MediaInfo.STREAM_TYPE_LIVE, tv.getMediaInfo().getStreamType());
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, tv.getPlayerState());
		assertEquals("Casting to your TV.\n\nTouch to show the video controls.\n", Screens.text(video.getView()));
		LiveScreens.main.getMediaRouteButton().performClick();		// disconnect

		Tracker.getInstance().getDebugParams().setValue("killVideo", "true");
		video = LiveScreens.tap(live, "Commentary");
		video = LiveScreens.tap(live, "Video");
		String message = Screens.text(video.getView());
		assertTrue(message, message.endsWith(" Tap to watch the replay.\n"));
		intent = play(video);
		assertEquals(RaceApp.base + "/tours_images/501/videos/1211.mp4", intent.getStringExtra(FullScreenVideoActivity.VideoURL));
	}

	/** Taps the video's play image and gives the activity it starts. */
	private static Intent play(Fragment video) throws Exception {
		video.getView().findViewById(R.id.base_video_fragment_layout_sponsor_image).performClick();
		RaceApp.runUntil(() -> false, 500);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent;
	}
}
