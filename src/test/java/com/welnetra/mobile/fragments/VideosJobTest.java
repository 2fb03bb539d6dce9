package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideosJobTest {
	/**
	 * J18: the Videos tab lists each stage's clips (videos/stageNvideos.xml, replays apart), a tapped
	 * clip plays full screen from its source; More lists the tour videos (videos/tour_videos.xml) and
	 * the stages with their video counts, a stage's list including its full replay; with a TV
	 * connected (J12) a clip from there is cast, with its length.
	 */
	@Test
	public void videoListsAndPlayer() throws Exception {
		MainTabsActivity main = RaceApp.launch(2).get();

		Activity videos = Screens.tab(main, "videos");
		ListView clips = Screens.list(videos.getWindow().getDecorView());
		RaceApp.runUntil(() -> clips.getAdapter() != null && clips.getAdapter().getCount() == 5, 10000);
		assertEquals(Arrays.asList("Annecy - Aix-les-Bains", "Stage 1 in 3 minutes | 3 minutes", "Peeters after his win | 1 minute, 15 seconds",
				"Chambery - Le Revard", "Stage 2 in 3 minutes | 3 minutes, 10 seconds"), Screens.rows(clips));
		Screens.tapRow(clips, "Peeters after his win");
		Intent play = shadowOf(videos).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), play.getComponent().getClassName());
		FullScreenVideoActivity player = Robolectric.buildActivity(FullScreenVideoActivity.class, play).setup().get();
		assertEquals(RaceApp.base + "/tours_images/501/videos/1113.mp4", shadowOf((android.widget.VideoView) player.findViewById(R.id.surfacevideoview)).getVideoPath());

		Activity more = Screens.tab(main, "more");
		ListView extras = Screens.list(more.getWindow().getDecorView());
		RaceApp.runUntil(() -> Screens.rows(extras).contains("Tour videos"), 10000);
		Screens.tapRow(extras, "Tour videos");
		ListView tourVideos = Screens.list(Screens.top(more).getView());
		RaceApp.runUntil(() -> tourVideos.getAdapter() != null && tourVideos.getAdapter().getCount() == 5, 10000);
		assertEquals(Arrays.asList("Team presentation in Annecy | 3 minutes, 5 seconds", "Tour preview: three stages around the lakes | 4 minutes",
				"Stage 1 highlights: Peeters wins in Aix-les-Bains | 5 minutes", "Stage 2 highlights: Moreau takes Le Revard | 5 minutes, 20 seconds",
				"Stage 3 highlights: de Vries wins the time trial, Moreau wins the tour | 4 minutes, 40 seconds"), Screens.rows(tourVideos));

		Screens.back(main);
		Screens.tapRow(more, "Stage videos");
		ListView stages = Screens.list(Screens.top(more).getView());
		assertEquals(Arrays.asList("1 | A flat opening stage around the lakes, made for the sprinters. | 3 videos",
				"2 | The queen stage: Col du Granier and a summit finish on Le Revard. | 2 videos",
				"3 | A rolling individual time trial that decides the race. | 0 videos"), Screens.rows(stages));
		Screens.tapRow(stages, "The queen stage");
		assertEquals(Arrays.asList("Stage 2: the full race | 2 hours, 31 minutes, 5 seconds", "Stage 2 in 3 minutes | 3 minutes, 10 seconds"),
				Screens.rows(more));

		// with a TV connected a clip opens in the page that casts it: one served only as a DAI stream
		// waits there, one with a file goes to the TV with its length
		main.getMediaRouteButton().performClick();
		Screens.tapRow(more, "Stage 2 in 3 minutes");
		RaceApp.runUntil(() -> false, 1000);
		assertTrue(Screens.top(more) instanceof VideoClipFragment);
		Screens.back(main);
		Screens.back(main);
		Screens.tapRow(more, "A flat opening stage");
		Screens.tapRow(more, "Peeters after his win");
		RaceApp.runUntil(() -> false, 1000);
		MediaInfo tv = CastContext.getSharedInstance(main).getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaStatus().getMediaInfo();
		assertEquals(RaceApp.base + "/tours_images/501/videos/1113.mp4", tv.getContentUrl());
		assertEquals(75000, tv.getStreamDuration());
	}
}
