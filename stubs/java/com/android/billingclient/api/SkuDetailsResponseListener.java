// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Google Play Billing 6 API).
// Gets the product details asked for with querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
