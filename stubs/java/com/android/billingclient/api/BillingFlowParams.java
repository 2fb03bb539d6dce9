// Stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing 6 API).
// What a purchase flow sells: the product, and for a subscription change the purchase it
// replaces and how.
package com.android.billingclient.api;

public class BillingFlowParams {

	private final SkuDetails skuDetails;
	private final SubscriptionUpdateParams subscriptionUpdateParams;

	private BillingFlowParams(SkuDetails skuDetails, SubscriptionUpdateParams subscriptionUpdateParams) {
		this.skuDetails = skuDetails;
		this.subscriptionUpdateParams = subscriptionUpdateParams;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private SkuDetails skuDetails;
		private SubscriptionUpdateParams subscriptionUpdateParams;

		private Builder() {
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
			this.subscriptionUpdateParams = subscriptionUpdateParams;
			return this;
		}

		/**
		 * No check here: a builder without product details still builds, whereas the library's
		 * build throws IllegalArgumentException.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(skuDetails, subscriptionUpdateParams);
		}
	}

	/** For a subscription change: the token of the purchase it replaces and the replacement mode. */
	public static class SubscriptionUpdateParams {

		private final String oldSkuPurchaseToken;
		private final int subscriptionReplacementMode;

		private SubscriptionUpdateParams(String oldSkuPurchaseToken, int subscriptionReplacementMode) {
			this.oldSkuPurchaseToken = oldSkuPurchaseToken;
			this.subscriptionReplacementMode = subscriptionReplacementMode;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {

			private String oldSkuPurchaseToken;
			private int subscriptionReplacementMode;

			private Builder() {
			}

			public Builder setOldSkuPurchaseToken(String purchaseToken) {
				this.oldSkuPurchaseToken = purchaseToken;
				return this;
			}

			public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
				this.subscriptionReplacementMode = subscriptionReplacementMode;
				return this;
			}

			public SubscriptionUpdateParams build() {
				return new SubscriptionUpdateParams(oldSkuPurchaseToken, subscriptionReplacementMode);
			}
		}
	}
}
