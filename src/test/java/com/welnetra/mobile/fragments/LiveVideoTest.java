package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** Video on stage 2: the Live tab's stream, its moto cameras, a DAI clip. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
	/**
	 * J12: with a live stream and an IMA ad tag in the params, the Video sub-tab offers the live
	 * video; a tap opens it full screen, where the VAST pre-roll plays first and, when it ends, the
	 * player is given the live stream. The Motos sub-tab plays the moto camera chosen; a clip with
	 * DAI ids (the sample's "Stage 2 in 3 minutes") plays the stream that its lookup returned.
	 */
	@Test
	public void liveVideoPlaysAfterThePreroll() throws Exception {
		RaceApp.startServers();
		String stream = RaceApp.base + "/tours_images/501/videos/live2.m3u8";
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

		// the Motos sub-tab (the app's style switch showMotos): the camera chosen of the sample's two plays
		Fragment motos = LiveScreens.tap(live, "Motos");
		motos.getView().findViewById(R.id.base_video_fragment_layout_message).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("Camera 1|Camera 2", Screens.dialogRows(Screens.alert()));
		Screens.alert().getListView().performItemClick(null, 1, 1);
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RaceApp.base + "/tours_images/501/videos/moto2.m3u8", intent.getStringExtra(FullScreenVideoActivity.VideoURL));

		// a clip with DAI ids is looked up on the video service (the login stand-in's catalogue); IMA
		// can't serve the DAI stream here, so the player gets the stream that the lookup returned
		Activity more = Screens.tab(LiveScreens.main, "more");
		ListView clips = Screens.stage2Videos(more);
		Screens.forgetStarted();
		Screens.tapRow(clips, "Stage 2 in 3 minutes");
		fullScreen = Robolectric.buildActivity(FullScreenVideoActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
		ShadowVideoView clipPlayer = shadowOf((android.widget.VideoView) fullScreen.findViewById(R.id.surfacevideoview));
		String lookedUp = RaceApp.base + "/tours_images/501/videos/1212.m3u8";
		RaceApp.runUntil(() -> lookedUp.equals(clipPlayer.getVideoPath()), 10000);
		assertEquals(lookedUp, clipPlayer.getVideoPath());
	}
}
