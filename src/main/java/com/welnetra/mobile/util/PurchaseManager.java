/*
 * Sells and tracks in-app products through the Play Billing Library's BillingClient, keeping one
 * ownership flag per product in UserDefaults under "<productID>_purchased" and reporting every
 * outcome as an event through EventDispatcher. init stores the product list and persists it so the
 * constructor can reload it on the next launch. It then either builds fake SkuDetails on an
 * emulator or connects BillingClient, which, once connected, loads product details and queries
 * owned purchases. makePurchaseForProductID launches a flow and records pendingProductID and
 * processingPurchaseOrRestore, which the completion and failure helpers clear when
 * purchasesUpdatedListener fires. restorePurchases and activated both go through queryPurchases,
 * whose results processPurchases reconciles against the stored flags to emit restore, return or
 * expiry events.
 */
package com.welnetra.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager extends EventDispatcher {

	/**
	 * Event type names for listeners of this dispatcher; every purchase, restore, return and
	 * expiry outcome is followed by TransactionCompleted, while PurchasingDisabled and
	 * ProductDetailsAvailable are sent alone.
	 */
	public static final String PurchaseSuccessful = "InAppPurchaseManager_PurchaseSuccessful";
	public static final String PurchaseFailed = "InAppPurchaseManager_PurchaseFailed";
	public static final String RestoreSuccessful = "InAppPurchaseManager_RestoreSuccessful";
	public static final String RestoreFailed = "InAppPurchaseManager_RestoreFailed";
	public static final String SubscriptionExpired = "InAppPurchaseManager_SubscriptionExpired";
	public static final String PurchaseReturned = "PurchaseManager_PurchaseReturned";
	public static final String TransactionCompleted = "PurchaseManager_TransactionCompleted";
	public static final String PurchasingDisabled = "PurchaseManager_PurchasingDisabled";
	public static final String ProductDetailsAvailable = "PurchaseManager_ProductDetailsAvailable";

	/**
	 * True when the lowercased device model contains "sdk"; no BillingClient is then created and
	 * purchases and restores are faked with delayed tasks and a yes/no Alert.
	 */
	public static boolean					sSimulated					= Build.MODEL.toLowerCase().contains("sdk");
	public static boolean					sDebug						= false;
	/**
	 * When set, init clears every stored flag and processPurchases consumes each purchase it finds
	 * instead of recording it.
	 */
	public static boolean					sConsumeOnLaunch			= false;
	/**
	 * One-shot: the first PURCHASED item seen by processPurchases clears this and ends that whole
	 * pass without dispatching any event.
	 */
	public static boolean                   sIgnoreInitialRestore		= false;
	/**
	 * One-shot for the simulated restore: the first restore fails, and later restores succeed.
	 */
	public static boolean                   sSimulatedRestoreFailsFirstTime	= false;

    /**
     * While false, makePurchaseForProductID refuses a product whose purchased flag is already set.
     */
    public boolean                          multiplePurchasesOkay       = false;
	
    /**
     * Prefixes the cache key, so instances created with different names keep separate saved
     * product lists.
     */
    private String                          name						= "";
    /**
     * Null until init runs or the constructor reloads a saved list; most ownership checks answer
     * false while it is null or empty.
     */
    private ArrayList<String>               availableProductIDs			= null;
    private boolean                         canMakePurchases			= false;
    private boolean                         initialized					= false;
    /**
     * Keyed by the product ID as spelled in availableProductIDs; canMakePurchasesForProductID and
     * the price and title getters depend on an entry existing here.
     */
    private Hashtable<String, SkuDetails>   skuDetails					= new Hashtable<>();

    private BillingClient                   billingClient;
    /**
     * Blocks overlapping flows; it is set when a purchase flow or simulated restore starts and
     * cleared by the completion, failure and alert handlers.
     */
    private boolean                         processingPurchaseOrRestore	= false;
    /**
     * The product that purchaseCompleted flags; it is cleared after every completion or failure.
     */
    private String                          pendingProductID;
    /**
     * Zero means purchases were never queried from activated; otherwise it holds the time of the
     * last query, used for the hourly throttle.
     */
    private long                            lastQueryTimestamp			= 0;
	
    /**
     * Reloads the saved product list so checks such as purchaseOkay work before init is called.
     */
    public PurchaseManager(String name) {
    	this.name = name;
    	loadLastAvailableProducts();
    }
    
    /**
     * Runs only once, and only for a non-empty list; a later call with a different list is
     * ignored. initialized is set before deletePurchases because that method returns early
     * otherwise.
     */
    public void init(Context context, ArrayList<String> productIDs) {

    	if (sDebug) LogUtils.log("Billing: Initializing..." + (sSimulated ? " (Simulated)" : ""));

    	if (productIDs == null || productIDs.size() == 0) return;
    	if (initialized) return;

    	initialized = true;
    	this.availableProductIDs = productIDs;

    	// Saved now so the next launch's constructor can answer ownership queries before billing
    	// connects.
    	saveLastAvailableProducts();

    	if (sConsumeOnLaunch) deletePurchases();

    	if (sSimulated) {

        	if (sDebug) LogUtils.log("PurchaseManager.init() (Simulated)");

    		// Emulator path: details exist at once, so purchasing is enabled immediately; the real
    		// path waits for onBillingSetupFinished.
    		createSimulatedDetails();
    		canMakePurchases = true;

        } else {

        	if (sDebug) LogUtils.log("PurchaseManager.init(): starting BillingClient");

			startBillingClient(context);
    	}
    }

    /**
     * Clears only the "_purchased" flags, not "_redeemed"; TransactionCompleted goes out on the
     * calling thread.
     */
    public void deletePurchases() {

    	if (initialized == false) return;
    	if (availableProductIDs == null || availableProductIDs.size() == 0) return;

    	for (String productID : availableProductIDs) {
    		UserDefaults.getInstance().deleteKey(productID + "_purchased");
    	}

    	dispatchEvent(new Event(TransactionCompleted));
    }

	public void activated() {

		// refreshes purchases

		if (initialized == false) return;
		
		// A simulated session never queries the store, so the flags it set stay as they are.
		if (sSimulated) return;
    	
    	// only query once per hour
    	if ((lastQueryTimestamp > 0) && (System.currentTimeMillis() < (lastQueryTimestamp + Conversions.hoursToMilliseconds(1)))) return;

		// The timestamp is stamped before the asynchronous query. The first call always queries;
		// with a query at 10:00, a call at 10:30 returns early and one at 11:01 queries again.
		lastQueryTimestamp = System.currentTimeMillis();

		queryPurchases(false);
	}
	
	/**
	 * The "_redeemed" flag keeps processPurchases from clearing this product as returned or
	 * expired; the purchased flag is only written once a product list is known.
	 */
	public void redeemCodeForProductID(String productID) {
		setPurchaseOkayForProductID(productID);
		UserDefaults.getInstance().setBoolean(productID + "_redeemed", true);
	}

	public boolean codeRedeemedForProductID(String productID) {
		return UserDefaults.getInstance().getBoolean(productID + "_redeemed", false);
	}
	  
    public boolean isSeasonUpgradeForProductID(String id) {
    	return subscriptionYearForProductID(id) > 0;
    }
    
    /**
     * Returns the first run of four consecutive digits anywhere in the ID, or 0; for example
     * "pro_2023_upgrade" gives 2023, "pro_123" gives 0 and "a12345" gives 1234.
     */
    public int subscriptionYearForProductID(String id) {

    	if (id == null || id.length() == 0) return 0;
    	
        Pattern p = Pattern.compile("([0-9][0-9][0-9][0-9])");

        Matcher m = p.matcher(id);
    	
    	if (m.find()) {
            return Integer.parseInt(m.group());
    	}
    	
    	return 0;
    }
    
    public boolean isRecurringSubscriptionForProductID(String id) {
    	return isYearlySubscriptionForProductID(id) || isMonthlySubscriptionForProductID(id);
    }
    
    /**
     * Plain case-sensitive substring tests on the ID.
     */
    public boolean isMonthlySubscriptionForProductID(String id) {
    	return id.contains("monthly") || id.contains("montly");
    }
    
    public boolean isYearlySubscriptionForProductID(String id) {
    	return id.contains("yearly");
    }

    /**
     * An ID counts as team when it contains "team" but not "pro_to_team", and isProUpgrade accepts
     * any other non-empty ID. So "x_pro_to_team" and tip IDs count as pro.
     */
    public boolean isTeamUpgrade(String id) {
    	if (id == null || id.length() == 0) return false;
    	return id.contains("team") && isProToTeamUpgrade(id) == false;
    }
    
    public boolean isProUpgrade(String id) {
    	if (id == null || id.length() == 0) return false;
    	return isTeamUpgrade(id) == false;
    }

    public boolean isProToTeamUpgrade(String id) {
    	if (id == null || id.length() == 0) return false;
    	return id.contains("pro_to_team");
    }

    /**
     * A purchase counts as a tip when any one of its SKUs contains "tip".
     */
    private boolean isTip(Purchase purchase) {
        for (String id : purchase.getSkus()) {
            if (isTip(id)) return true;
        }

        return false;
    }

    public boolean isTip(String id) {
        if (id == null || id.length() == 0) return false;
        return id.contains("tip");
    }

    public boolean canMakePurchases() {
    	return canMakePurchases;
    }

    /**
     * Needs both a usable connection (or simulation) and loaded details under this exact ID key.
     */
    public boolean canMakePurchasesForProductID(String productID) {
    	return canMakePurchases && getSkuDetailsForProductID(productID) != null;
    }
    
    public boolean purchaseOkay() {

    	if (availableProductIDs == null || availableProductIDs.size() == 0) return false;

    	for (String productID : availableProductIDs) {
    		if (purchaseOkayForProductID(productID)) return true;
    	}

    	return false;
    }
    
    /**
     * True when any team or pro-to-team product is flagged as purchased.
     */
    public boolean megaPurchaseOkay() {

    	if (availableProductIDs == null || availableProductIDs.size() == 0) return false;

    	for (String productID : availableProductIDs) {
    		if (isTeamUpgrade(productID) && purchaseOkayForProductID(productID)) return true;
			if (isProToTeamUpgrade(productID) && purchaseOkayForProductID(productID)) return true;
    	}

    	return false;
    }
    
    /**
     * Answers false while no product list is known, even if a flag is stored.
     */
    public boolean purchaseOkayForProductID(String productID) {
    	
    	if (availableProductIDs == null || availableProductIDs.size() == 0) return false;

        return UserDefaults.getInstance().getBoolean(productID + "_purchased", false);
    }
    
    public void setPurchaseOkayForProductID(String productID) {

    	// Without a product list the flag is not written, so a redeemed code before init records
    	// only the "_redeemed" flag.
    	if (availableProductIDs == null || availableProductIDs.size() == 0) return;

    	if (productID == null || productID.length() == 0) return;

    	if (sDebug) LogUtils.log("Billing: Marking purchase as okay: " + productID + (sSimulated ? " (Simulated)" : ""));

        UserDefaults.getInstance().setBoolean(productID + "_purchased", true);
    }

    public void setPurchaseNotOkayForProductID(String productID) {

    	// Unlike setting, clearing works without a product list.
    	if (productID == null || productID.length() == 0) return;

    	if (sDebug) LogUtils.log("Billing: Marking purchase as NOT okay: " + productID + (sSimulated ? " (Simulated)" : ""));

        UserDefaults.getInstance().setBoolean(productID + "_purchased", false);
    }

    /**
     * Returns true only for the simulated restore. A real restore returns false after starting the
     * query, and its result arrives later as a RestoreSuccessful or RestoreFailed event, provided
     * the query answers OK.
     */
    public boolean restorePurchases() {

    	if (initialized == false) return false;

    	if (availableProductIDs == null || availableProductIDs.size() == 0) return false;

    	if (processingPurchaseOrRestore) return false;

    	if (sSimulated) return simulatedRestore();

    	queryPurchases(true);

    	return false;
    }

    public boolean makePurchaseForProductID(Activity activity, String productID) {
    	return makePurchaseForProductID(activity, productID, null);
    }

    /**
     * Returns true only when the billing UI was launched; the outcome arrives later through
     * purchasesUpdatedListener. Any exception thrown on the way yields false.
     */
    public boolean makePurchaseForProductID(Activity activity, String productID, String oldProductToken) {

    	try {

			if (!initialized) return false;

			if (canMakePurchasesForProductID(productID) == false) return false;

			if (multiplePurchasesOkay == false) {
				if (purchaseOkayForProductID(productID)) return false;
			}

			if (processingPurchaseOrRestore) return false;

			if (sDebug) LogUtils.log("Billing: Launching purchase flow." + (sSimulated ? " (Simulated)" : ""));

			// The simulated flow returns true after scheduling a confirmation alert.
			if (sSimulated) return simulatedPurchase(activity, productID);

			SkuDetails skuDetails = getSkuDetailsForProductID(productID);
			if (skuDetails == null) return false;

			BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

			// A non-empty token marks this as a replacement of the subscription that token
			// identifies.
			if (oldProductToken != null && oldProductToken.length() > 0) {
				billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
						.setOldSkuPurchaseToken(oldProductToken)
						.setSubscriptionReplacementMode(1)
						.build());
			}

			BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

			// This code only reports whether the flow started, not whether the user paid.
			int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();

			if (responseCode != BillingClient.BillingResponseCode.OK) {
				return false;
			}

			// Pending state is recorded only after a successful launch, so a refused launch leaves
			// nothing to clear.
			pendingProductID = productID;
			processingPurchaseOrRestore = true;

			return true;

			// success will be communicated asynchronously
		}
		catch (Exception e) {
    		return false;
		}
    }
    
    private SkuDetails getSkuDetailsForProductID(String productID) {
    	return skuDetails.get(productID);
    }
    
    /**
     * Each getter returns null until details for the product have been loaded.
     */
    public String getPriceForProductID(String productID) {
    	return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getPrice() : null;
    }

    public String getIntroductoryPriceForProductID(String productID) {
    	return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getIntroductoryPrice() : null;
    }
    
    public String getTitleForProductID(String productID) {
    	return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getTitle() : null;
    }

    public String getDescriptionForProductID(String productID) {
    	return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getDescription() : null;
    }

    /**
     * Parses the comma-separated saved list, for example "a,b" becomes [a, b]; a missing or empty
     * value leaves availableProductIDs untouched.
     */
    private void loadLastAvailableProducts() {
    	
    	ArrayList<String> products = new ArrayList<>();
    	
    	String productIds = UserDefaults.getInstance().getString(getAvailableProductsCacheKey(), null);
    	
    	if (productIds == null || productIds.length() <= 0) return;
    	
    	products = new ArrayList<>();
    	
    	String[] ids = productIds.split(",");
    	
    	for (String id : ids) {
    		products.add(id);
    	}
    	
    	availableProductIDs = products;
    }
    
    /**
     * An empty list is stored as an empty string, which loadLastAvailableProducts treats as no
     * list.
     */
    private void saveLastAvailableProducts() {

    	String productIds = "";
    	
    	if (availableProductIDs != null && availableProductIDs.size() > 0) {
            for (String id : availableProductIDs) {
            	productIds = StringUtils.appendWithSeparator(productIds, id, ",");
            }
        }
    	
    	UserDefaults.getInstance().setString(getAvailableProductsCacheKey(), productIds);
    } 
    
    private String getAvailableProductsCacheKey() {
    	return name + "_availableProductIDs";
    }

	/**
	 * Every purchase-flow result reaches purchasesUpdatedListener. A failed setup or a lost
	 * connection disables purchasing and dispatches PurchasingDisabled.
	 */
	private void startBillingClient(Context context) {

        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

					if (sDebug) LogUtils.log("PurchaseManager.onBillingSetupFinished() OK.");

					canMakePurchases = true;
					billingClientConnected();
				}
				else {

					if (sDebug) LogUtils.log("PurchaseManager.onBillingSetupFinished() not OK: " + billingResult);

					canMakePurchases = false;
					dispatchEventOnMainThread(PurchasingDisabled);
				}
			}
			@Override
			public void onBillingServiceDisconnected() {

				if (sDebug) LogUtils.log("PurchaseManager.onBillingServiceDisconnected()");

				canMakePurchases = false;
				dispatchEventOnMainThread(PurchasingDisabled);
			}
		});
	}

    /**
     * Details and purchases are requested for the whole list under a single SKU type.
     */
    private void billingClientConnected() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(availableProductIDs).setType(getSkuType());
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
        queryPurchases(false);
    }

	/**
	 * The type comes from the first ID alone: ["pro_yearly", "tip_small"] is queried entirely as
	 * SUBS, and ["tip_small", "pro_yearly"] entirely as INAPP.
	 */
	private String getSkuType() {
    	return availableProductIDs != null && availableProductIDs.size() > 0 && isRecurringSubscriptionForProductID(availableProductIDs.get(0)) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
	}

	private void queryPurchases(final boolean thisQueryIsAttemptedRestore) {
        // A non-OK result is dropped, so no event follows it.
        billingClient.queryPurchasesAsync(getSkuType(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    processPurchases(purchases, thisQueryIsAttemptedRestore);
                }
            }
        });
    }
 
    /**
     * Matches each known product to the first purchase carrying its SKU, ignoring case. It
     * dispatches a single outcome per pass, by priority: restored, then restore failed, then
     * returned, then expired. For example, a restore that finds nothing owned but one lapsed
     * subscription clears that flag and sends only RestoreFailed.
     */
    private void processPurchases(List<Purchase> purchases, boolean thisQueryIsAttemptedRestore) {

    	boolean restored = false;
    	boolean returned = false;
    	boolean expired  = false;

    	for(String productID : availableProductIDs) {

            Purchase purchase = findPurchaseForProductID(purchases, productID);

            if (purchase != null) {

				if (sConsumeOnLaunch) {

					consumePurchase(purchase);

				} else {

					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

						if (sIgnoreInitialRestore) {
							sIgnoreInitialRestore = false;
							// Flags set earlier in this pass stay set, but no event is dispatched.
							return;
						}

						// on a restore every owned product counts, even one already flagged
						if (purchaseOkayForProductID(productID) == false || thisQueryIsAttemptedRestore) {
							setPurchaseOkayForProductID(productID);
							restored = true;
						}

						// A tip is consumed after a one-second delay so it can be bought again.
						if (isTip(productID)) {
							consumePurchaseAfterDelay(purchase);
						}

					} else {

						// returned
						if (purchaseOkayForProductID(productID) && codeRedeemedForProductID(productID) == false) {
							// Any state other than PURCHASED, PENDING included, clears the flag of
							// a product that was not granted by a code.
							setPurchaseNotOkayForProductID(productID);
							returned = true;
						}
					}

				}

            } else {

            	// expired subscription
				if (isRecurringSubscriptionForProductID(productID) && purchaseOkayForProductID(productID) && codeRedeemedForProductID(productID) == false) {
            		setPurchaseNotOkayForProductID(productID);

            		expired = true;
            	}
            }
        }

    	if (restored) {

			if (sDebug) LogUtils.log("Billing: Purchase Restored.");

    		restoreCompleted();

    	} else if (thisQueryIsAttemptedRestore) {

			if (sDebug) LogUtils.log("Billing: Restore Failed.");

    		restoreFailed();

    	} else if (returned) {

			if (sDebug) LogUtils.log("Billing: Purchase Returned.");

			dispatchEventOnMainThread(PurchaseReturned);
            dispatchEventOnMainThread(TransactionCompleted);
            
    	} else if (expired) {

			if (sDebug) LogUtils.log("Billing: Purchase Expired.");

			dispatchEventOnMainThread(SubscriptionExpired);
            dispatchEventOnMainThread(TransactionCompleted);
    	}
    }

    /**
     * Only unacknowledged purchases are sent; the response is not inspected.
     */
    private void acknowledgePurchase(Purchase purchase) {

		if (purchase.isAcknowledged() == false) {

			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

			billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				}
			});
		}
	}

    private void consumePurchaseAfterDelay(final Purchase purchase) {

		// The consume call runs on the main thread after 1000 ms.
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			@Override
			public void run() {
				consumePurchase(purchase);
			}
		}, 1000L);
	}

    private void consumePurchase(final Purchase purchase) {

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // Only the ERROR code triggers another delayed attempt, so retries repeat every
                // second while ERROR persists; other failures stop here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
					consumePurchaseAfterDelay(purchase);
				}
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

	/**
	 * Compares the returned SKU to the product ID ignoring case, and returns null when nothing
	 * matches.
	 */
	private SkuDetails findDetailsForProductID(List<SkuDetails> skuDetailsList, String productID) {

		for (int i=0; i < skuDetailsList.size(); i++) {
			SkuDetails skuDetails = skuDetailsList.get(i);
			if (skuDetails.getSku().equalsIgnoreCase(productID)) return skuDetails;
		}

		return null;
	}

	private ArrayList<Purchase> findPurchasesForProductID(List<Purchase> purchaseList, String productID) {

		ArrayList<Purchase> purchases = new ArrayList<>();

		for (int i=0; i < purchaseList.size(); i++) {
			Purchase purchase = purchaseList.get(i);

			for (String sku : purchase.getSkus()) {
				if (sku.equalsIgnoreCase(productID)) {
					purchases.add(purchase);
				}
			}
		}

		return purchases;
	}

	/**
	 * Returns the first purchase in list order that lists the product among its SKUs, or null.
	 */
	private Purchase findPurchaseForProductID(List<Purchase> purchaseList, String productID) {

		for (int i=0; i < purchaseList.size(); i++) {
			Purchase purchase = purchaseList.get(i);

			for (String sku : purchase.getSkus()) {
				if (sku.equalsIgnoreCase(productID)) {
					return purchase;
				}
			}
		}

		return null;
	}

    /**
     * Receives the simulated purchase's yes/no answer. Any event other than YesClicked counts as a
     * failure.
     */
    private PurchaseAlertListener purchaseAlertListener = new PurchaseAlertListener();
    private class PurchaseAlertListener implements IEventListener {
    	
    	public Activity activity;
    	
		@Override
		public void handleEvent(Event event) {

			// Cleared on any answer, before the delayed completion runs.
			processingPurchaseOrRestore = false;
			
			if (event.type.equals(Alert.YesClicked)) {

				// A Yes answer completes the purchase 3000 ms later, flagging pendingProductID.
				TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
					@Override
					public void run() {
						purchaseCompleted();
					}
				}, 3000);

			} else {

				purchaseFailed();
			}
		}    	
    }

    /**
     * Stores details only for IDs in availableProductIDs, under that list's spelling;
     * ProductDetailsAvailable is sent even when none matched. A failed response disables
     * purchasing.
     */
    private SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        	if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
				if (sDebug) LogUtils.log("PurchaseManager.onSkuDetailsResponse() OK.");
			   for (String productID : availableProductIDs) {
				   SkuDetails skuDetails = findDetailsForProductID(skuDetailsList, productID);
				   if (skuDetails != null) {
					   PurchaseManager.this.skuDetails.put(productID, skuDetails);
				   }
			   }
			   dispatchEventOnMainThread(ProductDetailsAvailable);
            } else {

				if (sDebug) LogUtils.log("PurchaseManager.onSkuDetailsResponse() not OK: " + billingResult.getResponseCode());

				canMakePurchases = false;
            	dispatchEventOnMainThread(PurchasingDisabled);
            }
        }
    };

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

				if (sDebug) LogUtils.log("PurchaseManager.onPurchasesUpdated() OK.");
				
				// a PENDING purchase is not paid yet: wait for the next update or query
				if (purchases != null && purchases.size() > 0 && purchases.get(0).getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

				// Flags pendingProductID rather than the SKU inside the purchase; it also runs
				// when the list is null or empty.
				purchaseCompleted();

				// Only the first purchase is handled. A tip is consumed at once so it can be
				// bought again, and anything else is acknowledged.
				if (purchases != null && purchases.size() > 0) {
					Purchase purchase = purchases.get(0);
					if (isTip(purchase)) {
						consumePurchase(purchase);
					} else {
						acknowledgePurchase(purchase);
					}
				}

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

				if (sDebug) LogUtils.log("PurchaseManager.onPurchasesUpdated() ITEM_ALREADY_OWNED.");

				// Already owned counts as success, so the pending product is flagged.
				purchaseCompleted();

            } else {

				if (sDebug) LogUtils.log("PurchaseManager.onPurchasesUpdated() not OK: " + billingResult);

				// Every other code, a user cancel included, ends as a failure.
				purchaseFailed();
            }
        }
    };

    private void purchaseCompleted() {

		processingPurchaseOrRestore = false;
		// setPurchaseOkayForProductID ignores a null ID, so a completion with no pending product
		// still sends the success events.
		setPurchaseOkayForProductID(pendingProductID);
		pendingProductID = null;
		dispatchEventOnMainThread(new Event(PurchaseSuccessful));
		dispatchEventOnMainThread(new Event(TransactionCompleted));
    }

    private void purchaseFailed() {

		processingPurchaseOrRestore = false;
		pendingProductID = null;
		dispatchEventOnMainThread(new Event(PurchaseFailed));
		dispatchEventOnMainThread(new Event(TransactionCompleted));
    }

    private void restoreCompleted() {
    	
    	processingPurchaseOrRestore = false;

    	dispatchEventOnMainThread(new Event(RestoreSuccessful));
        dispatchEventOnMainThread(new Event(TransactionCompleted));
    }

    private void restoreFailed() {
    	
    	processingPurchaseOrRestore = false;
    	
    	// These two events go out on the calling thread through dispatchEvent, while the other
    	// outcome helpers use dispatchEventOnMainThread.
    	dispatchEvent(new Event(RestoreFailed));
        dispatchEvent(new Event(TransactionCompleted));
    }
    
    /**
     * Builds fake SkuDetails from JSON for the emulator. Team IDs are priced "$5.99" with intro
     * "$2.99", while every other ID, pro-to-team included, gets "$2.99" and "$1.99"; a
     * JSONException skips only that product.
     */
    private void createSimulatedDetails() {

    	for(String productID : availableProductIDs) {

    		try {

				boolean team = isTeamUpgrade(productID);
				boolean proToTeam = isProToTeamUpgrade(productID);
    			boolean yearly = isYearlySubscriptionForProductID(productID);
    			boolean monthly = isMonthlySubscriptionForProductID(productID);

				String title = "";

				if (isTip(productID)) {
					title = "Coffee For Robin";
				} else if (team || proToTeam) {
					title = "TEAM";
				} else {
					title = "PRO";
					if (yearly) title += " Annual";
					else if (monthly) title += " Monthly";
				}

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("productId", productID);
				// The type is chosen for each product here, unlike the real query, which uses the
				// first product's type for all.
				jsonObject.put("type", isRecurringSubscriptionForProductID(productID) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
				jsonObject.put("title", title);
				jsonObject.put("description", title + " Upgrade");
				jsonObject.put("price", team ? "$5.99" : "$2.99");
				jsonObject.put("introductoryPrice", team ? "$2.99" : "$1.99");

				SkuDetails skuDetails = new SkuDetails(jsonObject.toString());
				PurchaseManager.this.skuDetails.put(productID, skuDetails);

			} catch (JSONException ex) {

			}
         }
    }
    
    /**
     * After 3000 ms it either fails once while sSimulatedRestoreFailsFirstTime is set, or flags
     * only the first product and reports success.
     */
    private boolean simulatedRestore() {

    	processingPurchaseOrRestore = true;

    	TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			@Override
			public void run() {
				if (sSimulatedRestoreFailsFirstTime) {
					sSimulatedRestoreFailsFirstTime = false;
					restoreFailed();
				} else {
					setPurchaseOkayForProductID(availableProductIDs.get(0));
					restoreCompleted();
				}
			}
		}, 3000);

    	return true;
    }
    
    /**
     * After 3000 ms it shows a yes/no alert naming the title and price when details exist, and the
     * bare product ID otherwise; the answer goes to purchaseAlertListener.
     */
    private boolean simulatedPurchase(final Activity activity, final String productID) {

    	pendingProductID = productID;
    	
    	processingPurchaseOrRestore = true;

    	purchaseAlertListener.activity = activity;

    	TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
    		@Override
    		public void run() {
    			
    	    	String title = getTitleForProductID(productID);
    	    	String price = getPriceForProductID(productID);

    	    	String message = "Purchase " + productID + "?";
    	    	
    	    	if (title != null && price != null) message = "Purchase " + title + " for " + price + "?";
    			
    			Alert.showYesNoAlert(activity, message, purchaseAlertListener);
    		}
    	}, 3000);

    	return true;
    }
}
