// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing 6 API).
// A product's details, read from its JSON: "productId", "type", "title", "description", "price"
// and "introductoryPrice" (a missing field reads as "").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public String getIntroductoryPrice() {
		return json.optString("introductoryPrice");
	}
}
