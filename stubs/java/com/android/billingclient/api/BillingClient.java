// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing 6 API; the
// served billing 4 lacks the subscription replacement mode the code sets).
// newBuilder(...).build() gives the stand-in store, UnpaidBillingClient, which answers as for a
// user who has paid for nothing. Main code has no way to change that. A test that needs a paid
// user writes its own subclass of BillingClient and puts it in place of the app's client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {
		}
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";

		private SkuType() {
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {

		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/** Pending purchases are allowed; the stand-in store never has any. */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			if (listener == null) {
				throw new IllegalArgumentException("A PurchasesUpdatedListener is needed.");
			}
			return new UnpaidBillingClient(context, listener);
		}
	}

	public abstract void startConnection(BillingClientStateListener listener);

	public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

	public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

	public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

	public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

	public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);
}
