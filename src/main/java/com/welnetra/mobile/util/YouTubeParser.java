package com.welnetra.mobile.util;

import com.welnetra.mobile.util.event.EventDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the directly playable MP4 streams of a YouTube video.
 *
 * h264DetailsFromYouTubeURL reads the video's watch page in the background, takes the player
 * response embedded in it and fills details with one stream URL per quality name ("small",
 * "medium", "hd720", ...). It then sends Loaded, or Fault when no playable stream was found.
 * Streams whose URL is only given in ciphered form are skipped.
 */
public class YouTubeParser extends EventDispatcher {
	public static String Loaded = "YouTubeParser_Loaded";
	public static String Fault = "YouTubeParser_Fault";

	private static final String WATCH_PAGE = "https://www.youtube.com/watch?v=";
	private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse";
	private static final long TIMEOUT_SECONDS = 15;

	private static final Pattern ID_PATTERN = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/|/shorts/)([A-Za-z0-9_-]{6,})");

	public Map<String, String> details = new HashMap<String, String>();

	public static boolean isYouTube(String url) {
		if (url == null) return false;
		String lower = url.toLowerCase();
		return lower.contains("youtube.com/") || lower.contains("youtu.be/");
	}

	/**
	 * The video id of a watch, short (youtu.be), embed or /v/ URL, or null when there is none.
	 */
	public static String youtubeIDFromYouTubeURL(String url) {
		if (url == null) return null;
		Matcher matcher = ID_PATTERN.matcher(url);
		return matcher.find() ? matcher.group(1) : null;
	}

	public void h264DetailsFromYouTubeURL(String url) {
		final String videoID = youtubeIDFromYouTubeURL(url);
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			public void run() {
				Map<String, String> found = videoID != null ? streamsFromWatchPage(NetUtils.slurpURL(WATCH_PAGE + videoID, TIMEOUT_SECONDS)) : null;
				if (found != null && !found.isEmpty()) {
					details.putAll(found);
					dispatchEventOnMainThread(Loaded);
				} else {
					dispatchEventOnMainThread(Fault);
				}
			}
		});
	}

	private static Map<String, String> streamsFromWatchPage(String page) {
		HashMap<String, String> streams = new HashMap<String, String>();
		if (page == null) return streams;
		int start = page.indexOf(PLAYER_RESPONSE);
		if (start < 0) return streams;
		start = page.indexOf('{', start);
		if (start < 0) return streams;
		try {
			JSONObject response = (JSONObject) new JSONTokener(page.substring(start)).nextValue();
			JSONObject streamingData = response.optJSONObject("streamingData");
			JSONArray formats = streamingData != null ? streamingData.optJSONArray("formats") : null;
			if (formats == null) return streams;
			for (int i = 0; i < formats.length(); i++) {
				JSONObject format = formats.optJSONObject(i);
				if (format == null) continue;
				String url = format.optString("url", "");
				String quality = format.optString("quality", "");
				if (url.length() == 0 || quality.length() == 0) continue;
				if (!format.optString("mimeType", "").startsWith("video/mp4")) continue;
				streams.put(quality, url);
			}
		} catch (Exception e) {
			LogUtils.log("YouTubeParser could not read the player response");
		}
		return streams;
	}
}
