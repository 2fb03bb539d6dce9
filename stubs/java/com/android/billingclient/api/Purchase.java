// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing 6 API).
// A purchase, read from its JSON as the store gives it: "productIds" (or a single "productId"),
// "purchaseToken", "acknowledged", and "purchaseState" (0 purchased, 4 pending).
// The stand-in store (UnpaidBillingClient) never has one; a test that needs a paid user makes
// them itself and hands them to the app through its own BillingClient subclass.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {

	/** What getPurchaseState() returns. */
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;

		private PurchaseState() {
		}
	}

	private final JSONObject json;

	/** The signature is not checked here. */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		JSONArray ids = json.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				skus.add(ids.optString(i));
			}
		} else if (json.has("productId")) {
			skus.add(json.optString("productId"));
		}
		return skus;
	}

	public int getPurchaseState() {
		switch (json.optInt("purchaseState", 0)) {
			case 0:
				return PurchaseState.PURCHASED;
			case 4:
				return PurchaseState.PENDING;
			default:
				return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", false);
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken", json.optString("token"));
	}
}
