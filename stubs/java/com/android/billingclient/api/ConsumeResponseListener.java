// Stand-in for com.android.billingclient.api.ConsumeResponseListener (Google Play Billing 6 API).
// Gets the outcome of consumeAsync and the purchase token it was for.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
