// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served
// here). A push message. Its data are the string entries of the message bundle, leaving out the
// delivery fields (keys "from", "collapse_key" and those starting "google." or "gcm.").
// Built by FirebaseMessagingService from a delivered intent, or with RemoteMessage.Builder.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Bundle bundle) {
		Map<String, String> values = new HashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !isDeliveryField(key)) {
				values.put(key, (String) value);
			}
		}
		data = Collections.unmodifiableMap(values);
	}

	private static boolean isDeliveryField(String key) {
		return key.equals("from") || key.equals("collapse_key") || key.startsWith("google.") || key.startsWith("gcm.");
	}

	public Map<String, String> getData() {
		return data;
	}

	/** Builds a message to the given address (a token or "/topics/<topic>") from data entries. */
	public static final class Builder {

		private final Bundle bundle = new Bundle();

		public Builder(String to) {
			bundle.putString("google.to", to);
		}

		public Builder addData(String key, String value) {
			bundle.putString(key, value);
			return this;
		}

		public Builder setData(Map<String, String> data) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(bundle);
		}
	}
}
