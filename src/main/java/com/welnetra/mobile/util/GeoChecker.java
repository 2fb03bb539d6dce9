package com.welnetra.mobile.util;

import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.util.event.EventDispatcher;

/**
 * Finds the device's country and decides whether video may be shown there.
 *
 * loadCountryCode asks the data server (Config.HTTPS_DATA_SERVER + "/geo") in the background. It
 * answers with plain text: the two-letter country code, optionally followed by a comma and a
 * region code ("US" or "US,CA"). countryCode and regionCode are then set and GeoChecker_Loaded is
 * sent on the main thread; when there is no usable answer GeoChecker_Error is sent instead.
 *
 * checkGeoOkay decides geoOkay from the comma lists allowedCountries and blockedCountries.
 */
public class GeoChecker extends EventDispatcher {
	private static final String Loaded = "GeoChecker_Loaded";
	private static final String Error = "GeoChecker_Error";

	private static final String GEO_PATH = "/geo";
	private static final long TIMEOUT_SECONDS = 10;

	public String countryCode;
	public String regionCode;
	public String allowedCountries;
	public String blockedCountries;
	public boolean geoOkay;

	public GeoChecker() {
	}

	public void loadCountryCode() {
		final String url = Config.HTTPS_DATA_SERVER + GEO_PATH;
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			public void run() {
				String answer = NetUtils.slurpURL(url, TIMEOUT_SECONDS);
				String[] parts = answer != null ? answer.trim().split(",") : new String[0];
				String country = parts.length > 0 ? parts[0].trim().toUpperCase() : "";
				if (country.length() != 2) {
					dispatchEventOnMainThread(Error);
					return;
				}
				String region = parts.length > 1 ? parts[1].trim().toUpperCase() : "";
				countryCode = country;
				regionCode = region.length() > 0 ? region : null;
				dispatchEventOnMainThread(Loaded);
			}
		});
	}

	/**
	 * With an allow list, video is okay only in the countries it names; a country on the block
	 * list is never okay. With neither list, every country is okay.
	 */
	public void checkGeoOkay() {
		boolean okay = true;
		if (allowedCountries != null && allowedCountries.trim().length() > 0) {
			okay = listContains(allowedCountries, countryCode);
		}
		if (blockedCountries != null && blockedCountries.trim().length() > 0 && listContains(blockedCountries, countryCode)) {
			okay = false;
		}
		geoOkay = okay;
	}

	public void reset() {
		countryCode = null;
		regionCode = null;
		geoOkay = false;
	}

	private static boolean listContains(String list, String code) {
		if (code == null) return false;
		for (String entry : list.split(",")) {
			if (entry.trim().equalsIgnoreCase(code)) return true;
		}
		return false;
	}
}
