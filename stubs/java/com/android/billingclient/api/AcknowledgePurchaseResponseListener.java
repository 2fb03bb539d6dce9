// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Google Play Billing 6 API).
// Gets the outcome of acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
