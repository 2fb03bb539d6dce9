// Stand-in for the Google Play store behind com.android.billingclient.api.BillingClient.
// It answers as the store does for a user who has paid for nothing: the connection succeeds,
// product details are given for the ids asked (made from the ids: title = id, no price known
// here), the user owns no purchases, and every purchase flow ends with the user cancelling it
// (USER_CANCELED through the PurchasesUpdatedListener). Nothing in it can be switched to paid.
// Answers arrive on the main thread, as the store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class UnpaidBillingClient extends BillingClient {

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesUpdatedListener;

	UnpaidBillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}

	private static BillingResult result(int responseCode, String debugMessage) {
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
	}

	@Override
	public void startConnection(final BillingClientStateListener listener) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
			}
		});
	}

	@Override
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (params.getSkuDetails() == null) {
			return result(BillingResponseCode.DEVELOPER_ERROR, "No product to purchase.");
		}
		final String sku = params.getSkuDetails().getSku();
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase of " + sku + " was cancelled."), null);
			}
		});
		return result(BillingResponseCode.OK, "");
	}

	@Override
	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> details = new ArrayList<>();
		try {
			for (String sku : params.getSkusList()) {
				JSONObject json = new JSONObject();
				json.put("productId", sku);
				json.put("type", params.getSkuType());
				json.put("title", sku);
				details.add(new SkuDetails(json.toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
			}
		});
	}

	@Override
	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
			}
		});
	}

	@Override
	public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + params.getPurchaseToken() + "."));
			}
		});
	}

	@Override
	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + params.getPurchaseToken() + "."), params.getPurchaseToken());
			}
		});
	}
}
