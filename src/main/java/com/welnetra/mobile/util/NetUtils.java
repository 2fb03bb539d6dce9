package com.welnetra.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL helpers and plain HTTP fetches.
 *
 * "bundle://name" names a file under PLATFORM_BUNDLE (the files copied from the app's assets) and
 * "documents://name" one under PLATFORM_DOCUMENTS (files written at run time); both folders end
 * in "/". Any other URL is left as it is.
 */
public class NetUtils {
	public static String PLATFORM_DOCUMENTS = "";
	public static String PLATFORM_BUNDLE = "";

	private static final String BUNDLE_PREFIX = "bundle://";
	private static final String DOCUMENTS_PREFIX = "documents://";

	/**
	 * The local path for a bundle:// or documents:// URL, or the URL unchanged otherwise.
	 */
	public static String filePathForBundleFile(String url) {
		if (url == null) return null;
		if (url.startsWith(BUNDLE_PREFIX)) return PLATFORM_BUNDLE + url.substring(BUNDLE_PREFIX.length());
		if (url.startsWith(DOCUMENTS_PREFIX)) return PLATFORM_DOCUMENTS + url.substring(DOCUMENTS_PREFIX.length());
		return url;
	}

	private static boolean isLocalScheme(String url) {
		return url.startsWith(BUNDLE_PREFIX) || url.startsWith(DOCUMENTS_PREFIX);
	}

	public static String urlAfterSmartDecoding(String url) {
		return urlAfterSmartDecoding(url, false);
	}

	/**
	 * Turns bundle:// and documents:// URLs into file:// URLs of the local file. With
	 * requireLocalFile true, such a URL whose file does not exist gives "". Other URLs are returned
	 * unchanged.
	 */
	public static String urlAfterSmartDecoding(String url, boolean requireLocalFile) {
		if (url == null) return null;
		if (!isLocalScheme(url)) return url;
		String path = filePathForBundleFile(url);
		if (requireLocalFile && !new File(path).exists()) return "";
		return "file://" + path;
	}

	// -----------------------------------------------------
	// fetching
	// -----------------------------------------------------

	/**
	 * The text at the URL (UTF-8), or null when it cannot be read or the server does not answer
	 * with 2xx within timeoutSecs.
	 */
	public static String slurpURL(String url, long timeoutSecs) {
		return slurp(url, timeoutSecs, null);
	}

	/**
	 * As slurpURL, sending "Authorization: Bearer token".
	 */
	public static String slurpBearerAuth(String url, long timeoutSecs, String token) {
		return slurp(url, timeoutSecs, token);
	}

	/**
	 * Fetches the URL on a background thread and drops the answer (for reporting and tracking
	 * calls). The completion, if any, then runs on the main thread.
	 */
	public static void slurpURLInBackground(final String url, final int timeoutSecs, TaskUtils.ITask completion) {
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			public void run() {
				slurpURL(url, timeoutSecs);
			}
		}, completion);
	}

	private static String slurp(String url, long timeoutSecs, String bearerToken) {
		if (url == null) return null;
		try {
			InputStream in = openStream(url, timeoutSecs, bearerToken);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileUtils.copyStream(in, out);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Opens the URL for reading: a local file for bundle://, documents:// and file:// URLs, an
	 * HTTP GET otherwise. An HTTP answer other than 2xx throws.
	 */
	static InputStream openStream(String url, long timeoutSecs, String bearerToken) throws IOException {
		url = urlAfterSmartDecoding(url, false);
		if (url.startsWith("file://")) return new FileInputStream(url.substring("file://".length()));

		URLConnection connection = new URL(url).openConnection();
		int timeoutMs = (int) Math.min(Integer.MAX_VALUE, Math.max(0, timeoutSecs) * 1000);
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			int status = http.getResponseCode();
			if (status < 200 || status >= 300) {
				http.disconnect();
				throw new FileNotFoundException("HTTP " + status + " for " + url);
			}
		}
		return connection.getInputStream();
	}
}
