// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Google Play Billing 6 API).
// Told of the outcome of a purchase flow (and of purchases made elsewhere).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
