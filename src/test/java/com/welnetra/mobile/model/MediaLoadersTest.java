/*
 * Feeds hand-written XML through each media loader for stage 2 of the test tour, then checks how
 * the stage orders, filters and splits what it receives. Each test writes a file, points the
 * loader's template at it and waits for the loader's event through RaceData. The test itself then
 * passes the event data to the stage's matching method, so the stage sees only what the test hands
 * it.
 */
package com.welnetra.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A stage's plays, reports, photos and videos through their loaders into the stage (J10, J12, J15, J18). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaLoadersTest {
	/**
	 * Stage 2 of a freshly loaded test tour, rebuilt before each test.
	 */
	private Stage stage;

	@Before
	public void load() throws Exception {
		RaceData.setUp();
		// Index 1 is stage number 2, which matches the stage2 file names the tests write.
		stage = RaceData.loadTour().tour.stages.get(1);
	}

	/**
	 * Writes the file under tours/9 and turns its URL into a template by swapping stage2 for the
	 * $STAGE_NUMBER$ placeholder, so the loader must fill in 2 from the stage to find it; returns
	 * the data of the first event of type sent after start.
	 */
	private Object load(BaseLoader loader, String type, String file, String xml, Runnable start) throws Exception {
		loader.tour = stage.tour;
		loader.template = RaceData.write("tours/9/" + file, xml).replace("stage2", "stage$STAGE_NUMBER$");
		return RaceData.loaded(loader, type, start);
	}

	/** Plays newest first, in the reader's language where written, region plays only for that region, an older version ignored; reports oldest first, the summary apart from the interviews. */
	@Test
	public void playsAndReports() throws Exception {
		PlaysLoader plays = new PlaysLoader();
		// French is asked for, so a play with comment_fr shows that text in place of comment.
		plays.setLanguage("fr");
		// Three plays out of time order: play 1 earliest, play 3 latest, and play 2 in between but
		// limited to region AU.
		String xml = "<plays version=\"4\"><play><id>1</id><time>1719999000000</time><comment>Off they go</comment></play>"
				+ "<play><id>3</id><time>1720005000000</time><distanceToGo>38.5</distanceToGo><comment>Galli attacks</comment><comment_fr>Galli attaque</comment_fr></play>"
				+ "<play><id>2</id><time>1720001000000</time><comment>For Australia</comment><region>AU</region></play></plays>";
		stage.playsLoaded((Play.Plays) load(plays, PlaysLoader.PlaysLoaded, "stage2plays.xml", xml, () -> plays.loadPlays(stage)));
		List<Play> shown = stage.getPlays();
		// Play 3 leads as newest and in French; play 2 is dropped while the loader's region is not
		// AU.
		assertEquals("Galli attaque|Off they go", comments(shown));
		assertEquals(38.5, shown.get(0).distanceToGo, 0);

		// With the region now AU, version 3 is older than the version 4 already held, so the stage
		// keeps its list; version 5 is taken, and the AU play falls between the other two by time.
		plays.region = "AU";
		stage.playsLoaded((Play.Plays) load(plays, PlaysLoader.PlaysLoaded, "stage2plays.xml", xml.replace("version=\"4\"", "version=\"3\""), () -> plays.loadPlays(stage)));
		assertEquals("Galli attaque|Off they go", comments(stage.getPlays()));
		stage.playsLoaded((Play.Plays) load(plays, PlaysLoader.PlaysLoaded, "stage2plays.xml", xml.replace("version=\"4\"", "version=\"5\""), () -> plays.loadPlays(stage)));
		assertEquals("Galli attaque|For Australia|Off they go", comments(stage.getPlays()));

		ReportsLoader reports = new ReportsLoader();
		// Reports come in the order 2, 1, 3 with times 1720020000, 1720010000 and 1720015000.
		stage.reportsLoaded((Report.Reports) load(reports, ReportsLoader.ReportsLoaded, "stage2reports.xml", "<reports>"
				+ "<report><id>2</id><time>1720020000</time><type>interview</type><title>Moreau</title></report>"
				+ "<report><id>1</id><time>1720010000</time><type>summary</type><text>Moreau wins on Le Revard.</text></report>"
				+ "<report><id>3</id><time>1720015000</time><type>interview</type><title>Valenti</title></report></reports>", () -> reports.loadReports(stage)));
		// The summary (report 1) is held apart, and the two interviews run oldest first, so
		// Valenti at 1720015000 precedes Moreau at 1720020000.
		assertEquals("Moreau wins on Le Revard.", stage.getSummary());
		assertEquals(2, stage.getInterviews().size());
		assertEquals("Valenti", stage.getInterviews().get(0).title);
	}

	/** Photos newest first without those lacking a source, sizes past the largest give the largest; videos newest first, the recap first and the replay kept apart. */
	@Test
	public void photosAndVideos() throws Exception {
		PhotosLoader photos = new PhotosLoader();
		// Photo 2 is the newest at time 300 but has no source, so it is left out.
		stage.photosLoaded((Photo.Photos) load(photos, PhotosLoader.PhotosLoaded, "stage2photos.xml", "<photos>"
				+ "<photo><id>1</id><time>100</time><source>/p/1s.jpg</source><source>/p/1l.jpg</source></photo>"
				+ "<photo><id>2</id><time>300</time></photo><photo><id>3</id><time>200</time><source>/p/3s.jpg</source></photo></photos>", () -> photos.loadPhotos(stage)));
		List<Photo> shown = stage.getPhotos();
		assertEquals(2, shown.size());
		// Photo 3 at time 200 comes before photo 1 at time 100.
		assertEquals("/p/3s.jpg", shown.get(0).getSource(0));
		// Photo 1 has two sources, so index 5 falls back to the last one, the large image.
		assertEquals("/p/1l.jpg", shown.get(1).getSource(5));

		VideosLoader videos = new VideosLoader();
		// Video 1 at 100, replay 2 at 300, recap 3 at 200 and plain video 4 at 400.
		stage.videosLoaded((Video.Videos) load(videos, VideosLoader.VideosLoaded, "stage2videos.xml", "<videos version=\"1\">"
				+ "<video><id>1</id><timestamp>100</timestamp><caption>Attack</caption></video>"
				+ "<video><id>2</id><timestamp>300</timestamp><caption>Full stage</caption><type>replay</type></video>"
				+ "<video><id>3</id><timestamp>200</timestamp><caption>Highlights</caption><type>recap</type><source_ios>/v/3.m3u8</source_ios></video>"
				+ "<video><id>4</id><timestamp>400</timestamp><caption>Finish</caption><source_android>/v/4.mp4</source_android></video></videos>", () -> videos.loadVideos(stage)));
		// The recap leads although video 4 is newer, the replay is left out, and the rest follow
		// newest first.
		assertEquals("Highlights|Finish|Attack", captions(stage.getVideos()));
		// The replay is put before the recap.
		assertEquals("Full stage|Highlights|Finish|Attack", captions(stage.getVideosWithReplay()));
		assertSame(stage.getVideoReplay(), stage.getVideosWithReplay().get(0));
		// The recap's only source is source_ios, and source still gives it.
		assertEquals("/v/3.m3u8", stage.getVideoRecap().source);
	}

	/**
	 * Joins with | so that a whole order can be checked in one assertion.
	 */
	private static String comments(List<Play> plays) {
		List<String> comments = new ArrayList<>();
		for (Play play : plays) comments.add(play.comment);
		return String.join("|", comments);
	}

	private static String captions(List<Video> videos) {
		List<String> captions = new ArrayList<>();
		for (Video video : videos) captions.add(video.caption);
		return String.join("|", captions);
	}
}
