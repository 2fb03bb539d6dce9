package com.welnetra.mobile.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests only: a store where the user has paid, put in place of a PurchaseManager's billing client
 * (the app itself only ever gets the unpaid stand-in). The test says what the user owns and how a
 * purchase flow ends (paid, or pending payment).
 */
public final class PaidStore extends BillingClient {
	/** What the user owns, as queries answer it. */
	public final List<Purchase> owned = new ArrayList<>();
	public final List<String> acknowledged = new ArrayList<>();
	public String launched;
	private final PurchasesUpdatedListener updates;

	private PaidStore(PurchasesUpdatedListener updates) {
		this.updates = updates;
	}

	/** Puts a paid store in place of the manager's client (the manager must be initialised). */
	public static PaidStore install(PurchaseManager manager) throws Exception {
		Field listener = PurchaseManager.class.getDeclaredField("purchasesUpdatedListener");
		listener.setAccessible(true);
		PaidStore store = new PaidStore((PurchasesUpdatedListener) listener.get(manager));
		Field client = PurchaseManager.class.getDeclaredField("billingClient");
		client.setAccessible(true);
		client.set(manager, store);
		return store;
	}

	/** A purchase of sku as the store gives it (state 0 purchased, 4 pending). */
	public static Purchase purchase(String sku, int state) {
		try {
			return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":" + state + "}", "");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The open purchase flow ends: the store reports the purchase in this state. */
	public void answer(int state) {
		List<Purchase> purchases = new ArrayList<>();
		purchases.add(purchase(launched, state));
		updates.onPurchasesUpdated(ok(), purchases);
	}

	private static BillingResult ok() {
		return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
	}

	@Override
	public void startConnection(BillingClientStateListener listener) {
		listener.onBillingSetupFinished(ok());
	}

	@Override
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		launched = params.getSkuDetails().getSku();
		return ok();
	}

	@Override
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		listener.onSkuDetailsResponse(ok(), new ArrayList<>());
	}

	@Override
	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		listener.onQueryPurchasesResponse(ok(), new ArrayList<>(owned));
	}

	@Override
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		acknowledged.add(params.getPurchaseToken());
		listener.onAcknowledgePurchaseResponse(ok());
	}

	@Override
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		listener.onConsumeResponse(ok(), params.getPurchaseToken());
	}
}
