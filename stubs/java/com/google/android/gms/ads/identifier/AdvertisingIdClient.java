// Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient (Google Play services
// ads-identifier). Gives this device's advertising id: made once at random and kept in the app's
// preferences, with ad tracking not limited. Called off the main thread, like the real one.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdClient {

	private static final String PREFERENCES = "ads_identifier";
	private static final String KEY_ID = "advertising_id";

	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		synchronized (AdvertisingIdClient.class) {
			String id = preferences.getString(KEY_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString(KEY_ID, id).apply();
			}
			return new Info(id, false);
		}
	}

	public static final class Info {

		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
