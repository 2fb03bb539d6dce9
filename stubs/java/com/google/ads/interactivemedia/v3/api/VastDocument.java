// Part of the IMA SDK stand-in (not served here): reads the ad of a VAST ad tag.
// Fetches the VAST document at the tag URL and takes the first inline linear ad's first media file
// URL. Wrapper ads (which point to another ad tag) are not followed.
package com.google.ads.interactivemedia.v3.api;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class VastDocument {

	private static final int TIMEOUT_MS = 10000;

	private VastDocument() {
	}

	/** The media file URL of the tag's ad; throws AdError when there is none or it can't be read. */
	static String fetchMediaFileUrl(String adTagUrl) throws AdError {
		if (adTagUrl == null || adTagUrl.trim().length() == 0) {
			throw new AdError("No ad tag URL was given.");
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(adTagUrl.trim()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new AdError("The ad tag answered HTTP " + connection.getResponseCode() + ": " + adTagUrl);
			}
			try (InputStream in = connection.getInputStream()) {
				String mediaFileUrl = firstInlineMediaFile(in);
				if (mediaFileUrl == null) {
					throw new AdError("The VAST response has no inline linear ad with a media file: " + adTagUrl);
				}
				return mediaFileUrl;
			}
		} catch (AdError e) {
			throw e;
		} catch (Exception e) {
			throw new AdError("The ad tag could not be read: " + adTagUrl, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String firstInlineMediaFile(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		int inlineDepth = -1;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (inlineDepth < 0 && "InLine".equals(parser.getName())) {
					inlineDepth = parser.getDepth();
				} else if (inlineDepth >= 0 && "MediaFile".equals(parser.getName())) {
					String url = parser.nextText().trim();
					if (url.length() > 0) {
						return url;
					}
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == inlineDepth) {
				inlineDepth = -1;
			}
		}
		return null;
	}
}
