// Stand-in for com.android.billingclient.api.PurchasesResponseListener (Google Play Billing 6 API).
// Gets the purchases the user owns, asked for with queryPurchasesAsync.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
