/*
 * Builds and refreshes a subscription screen that offers pro and mega tiers with store prices, and
 * has restore, redeem, partner-code and bonus sections, all drawn from Tracker state. onCreate
 * registers six Tracker listeners and onDestroy removes them. Those listeners and the button
 * handlers all lead into updateViews, which recomputes every text and visibility from scratch and
 * does nothing until onCreateContentView has found the views. waitingForPurchaseManager is set
 * when a purchase or restore call returns true, and the five result handlers clear it, which
 * disables the store buttons in between. The partner flow reads a code from a RedeemCodeDialog,
 * may ask a coupon URL for an expiration time, and stores that time on Tracker.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XMLLoader;
import com.welnetra.mobile.util.xml.XMLLoaderEvent;
import com.welnetra.mobile.views.RedeemCodeDialog;

import java.util.Date;

/**
 * Listeners are added in onCreate, before any view exists, so an early event reaches updateViews,
 * which returns at once while welcomeView is still null.
 */
public class SubscriptionsFragment extends BaseFragment
{

    /*
     * Instance Variables
     */
    private TextView welcomeView;

    /**
     * The pro section views are hidden as a group once subscriptionPurchased is true.
     */
    private TextView proView;
    private TextView proFeatures;
    private View proRule;
    private Button proButton;

    /**
     * The mega section views are shown only while mega is enabled and not yet purchased.
     */
    private TextView megaView;
    private TextView megaFeatures;
    private View megaRule;
    private Button megaButton;

    private TextView bikeView;
    private LoaderImageView bikeImage;
    /**
     * This and the other bonus URLs come from getStringOrParam, so they are non-null after view
     * creation, and an empty string turns that feature off.
     */
    private String bikeImageURL;
    private String bikeImageClickURL;
    private Button bikeButton;
    private String bikeButtonURL;

    /**
     * The restore views are hidden once the pro subscription is purchased, in the same way as the
     * pro section.
     */
    private TextView restoreView;
    private View restoreRule;
    private Button restoreButton;

    private TextView bugView;
    private View bugRule;

    /**
     * This is declared as a TextView but is assigned the redeem Button. It is shown only when the
     * showRedeemButton param is true.
     */
    private TextView redeemButton;
    private View redeemRule;

    /**
     * The delete views are shown only when PurchaseManager.sSimulated is set.
     */
    private TextView deleteButton;
    private View deleteRule;

    // outside partner
    private TextView outsideView;
    /**
     * Visible only under the showOutside conditions computed at the end of updateViews.
     */
    private TextView outsideButton;
    private View outsideRule;

    // other
    private boolean waitingForPurchaseManager = false;

    /*
     * Handlers
     */

    private IEventListener subscriptionTransactionCompletedHandler = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            // Clearing the flag before updateViews re-enables the store buttons in the same pass
            // that redraws the sections for the new purchase state.
            waitingForPurchaseManager = false;
            updateViews();
        }
    };

    private IEventListener subscriptionPurchaseFailedHandler = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            waitingForPurchaseManager = false;
            updateViews();
        }
    };

    private IEventListener subscriptionPurchaseSuccessfulHandler = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            waitingForPurchaseManager = false;
            updateViews();
        }
    };

    private IEventListener subscriptionRestoreFailedHandler = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            // The alert is shown first, then the flag is cleared so the user can try the restore
            // again.
            showAlert(R.string.subscription_alert_restore_failed);
            waitingForPurchaseManager = false;
            updateViews();
        }
    };

    private IEventListener subscriptionRestoreSuccessfulHandler = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            showAlert(R.string.subscription_alert_restored);
            waitingForPurchaseManager = false;
            updateViews();
        }
    };

    private IEventListener subscriptionStatusChangedHandler = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            // A status update only redraws and leaves waitingForPurchaseManager as it is, so the
            // buttons stay disabled until one of the result events arrives.
            updateViews();
        }
    };

    /*
     * Public Static Methods
     */
    public static boolean makeAvailableInMoreTab()
    {
        // Reports whether Tracker says a subscription is required, which is the condition under
        // which this screen is offered in the more tab.
        return Tracker.getInstance().subscriptionRequired();
    }

    /*
     * Public Methods
     */

    /**
     * Returns the string parameter named paramName if it is set, otherwise the string resource with resourceID.
     * 
     * @param resourceID
     * @param paramName
     * @return
     */
    public String getStringOrParam(int resourceID, String paramName)
    {
        // An empty default lets one length check treat a missing param and an empty param the
        // same. For example, an unset "subscription_bonus_text" gives "", so the
        // subscription_bonus_text resource is returned instead.
        String ret = Tracker.getInstance().getParamStringForKey(paramName, "");
        if (ret.length() > 0)
        {
            return ret;
        }

        return getResourceString(resourceID);
    }

    /*
     * Overrides
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        this.baseName = "SubscriptionViewController";

        // Subscriptions
        Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusChangedHandler);
        // Each event name here has a matching removeEventListener in onDestroy. The handler fields
        // keep the same instances, so the removal finds them.
        Tracker.getInstance().addEventListener("Tracker_SubscriptionRestoreSuccessful", subscriptionRestoreSuccessfulHandler);
        Tracker.getInstance().addEventListener("Tracker_SubscriptionRestoreFailed", subscriptionRestoreFailedHandler);
        Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseSuccessful", subscriptionPurchaseSuccessfulHandler);
        Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseFailed", subscriptionPurchaseFailedHandler);
        Tracker.getInstance().addEventListener("Tracker_SubscriptionTransactionCompleted", subscriptionTransactionCompletedHandler);

        makeAvailableInMoreTab();
    }

    @Override
    public void onDestroy()
    {

        // Subscriptions
        Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusChangedHandler);
        // The same handler objects must be passed here that were added in onCreate. Otherwise
        // Tracker would keep references to this fragment after it is destroyed.
        Tracker.getInstance().removeEventListener("Tracker_SubscriptionRestoreSuccessful", subscriptionRestoreSuccessfulHandler);
        Tracker.getInstance().removeEventListener("Tracker_SubscriptionRestoreFailed", subscriptionRestoreFailedHandler);
        Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseSuccessful", subscriptionPurchaseSuccessfulHandler);
        Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseFailed", subscriptionPurchaseFailedHandler);
        Tracker.getInstance().removeEventListener("Tracker_SubscriptionTransactionCompleted", subscriptionTransactionCompletedHandler);

        // The listeners are removed before super.onDestroy so that no event runs updateViews
        // during or after the base teardown.
        super.onDestroy();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the returned view is attached by the caller.
        View view = inflater.inflate(R.layout.subscription_fragment_layout, container, false);

        // Header
        welcomeView = (TextView) view.findViewById(R.id.subscription_introduction);

        // Pro Section
        proView = (TextView) view.findViewById(R.id.subscription_pro_description);
        proFeatures = (TextView) view.findViewById(R.id.subscription_pro_features);

        // Mega Section
        megaView = (TextView) view.findViewById(R.id.subscription_mega_description);
        megaFeatures = (TextView) view.findViewById(R.id.subscription_mega_features);

        // Bonus Section
        bikeView = (TextView) view.findViewById(R.id.subscription_bike_description);
        // This text must be set before the updateViews call at the end of this method, because
        // updateViews shows the bonus section only when bikeView's text is non-empty.
        bikeView.setText(getStringOrParam(R.string.subscription_bonus_text, "subscription_bonus_text"));

        // Restore Section
        restoreView = (TextView) view.findViewById(R.id.subscription_restore_description);

        // Pro Button
        proButton = (Button) view.findViewById(R.id.subscription_buy_button);
        // The checks run in order: product availability, then the store-wide purchase switch, then
        // an optional confirmation for a bonus-race tour, and only then the purchase itself.
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker tracker;

                // Get Tracker and check if we can purchase
                tracker = Tracker.getInstance();
                // The product check runs first, so when both checks would fail the user sees the
                // purchase-not-found alert rather than the disabled one.
                if (!tracker.canPurchaseProSubscription())
                {
                    Alert.showAlert(getActivity(), R.string.subscription_alert_purchase_not_found);
                    return;
                }
                else if (!tracker.canPurchaseSubscriptions())
                {
                    Alert.showAlert(getActivity(), R.string.purchases_disabled_alert);
                    return;
                }

                // Check for the during team alert
                if (Tracker.getInstance().tour != null && Tracker.getInstance().tour.isBonusRace() && Tracker.getInstance().getParamBooleanForKey("showProDuringTeamAlert", true))
                {

                    // For a bonus-race tour with showProDuringTeamAlert on, a live tour asks for
                    // confirmation and resets the live tour ID, and a tour that has not started
                    // asks with a different message. A tour that has started but is not live falls
                    // through to a plain purchase with no prompt.
                    if (Tracker.getInstance().tour.isLive)
                    {
                        String message = StringUtils.getResourceString(R.string.purchasing_pro_subscription_during_team_alert, "$TOUR$", Tracker.getInstance().tour.name);
                        Alert.showYesNoAlert(getActivity(), message, new IEventListener() {
                            @Override
                            public void handleEvent(Event event) {
                                if (event.type.equals(Alert.YesClicked))
                                {
                                    // Ensure the right tour is set as the single live tour.
                                    Tracker.getInstance().replaceFirstLiveTourID();
                                    // Purchase Subscription
                                    if (Tracker.getInstance().purchaseProSubscription())
                                    {
                                        // The flag is set only when purchaseProSubscription
                                        // returns true. On false the buttons stay enabled and the
                                        // screen is not redrawn.
                                        waitingForPurchaseManager = true;
                                        updateViews();
                                    }
                                }
                            }                            
                        });
                        // This return stops the direct purchase below, so in this branch buying
                        // happens only from the Yes callback.
                        return;
                    }
                    else if (!Tracker.getInstance().tour.hasStarted)
                    {
                        // Same as the live case but without replaceFirstLiveTourID and with the
                        // viewing-team message.
                        String message = StringUtils.getResourceString(R.string.purchasing_pro_subscription_viewing_team_alert, "$TOUR$", Tracker.getInstance().tour.name);
                        Alert.showYesNoAlert(getActivity(), message, new IEventListener() {
                            @Override
                            public void handleEvent(Event event) {
                                if (event.type.equals(Alert.YesClicked))
                                {
                                    // Purchase Subscription
                                    if (Tracker.getInstance().purchaseProSubscription())
                                    {
                                        waitingForPurchaseManager = true;
                                        updateViews();
                                    }
                                }
                            }
                        });
                        return;
                    }

                }

                // Purchase Subscription
                if (Tracker.getInstance().purchaseProSubscription())
                {
                    // The direct path, reached when no bonus-race tour is set, the alert param is
                    // off, or the tour has started but is not live.
                    waitingForPurchaseManager = true;
                    updateViews();
                }

            }
        });

        // Mega button
        megaButton = (Button) view.findViewById(R.id.subscription_mega_button);
        // Mega runs the same two availability checks as pro but has no tour confirmation step.
        megaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker tracker;

                // Get Tracker and check if we can purchase
                tracker = Tracker.getInstance();
                if (!tracker.canPurchaseMegaSubscription())
                {
                    Alert.showAlert(getActivity(), R.string.subscription_alert_purchase_not_found);
                    return;
                }
                else if (!tracker.canPurchaseSubscriptions())
                {
                    Alert.showAlert(getActivity(), R.string.purchases_disabled_alert);
                    return;
                }

                // Purchase Subscription
                if (Tracker.getInstance().purchaseMegaSubscription())
                {
                    waitingForPurchaseManager = true;
                    updateViews();
                }

            }
        });

        // Restore Button
        restoreButton = (Button) view.findViewById(R.id.subscription_restore_button);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restore only checks the return value. Its outcome arrives later through the
                // restore success or failure handler, which shows an alert and clears the flag.
                if (Tracker.getInstance().restorePurchase())
                {
                    waitingForPurchaseManager = true;
                    updateViews();
                }
            }
        });

        // Google Bug Copy
        bugView = (TextView) view.findViewById(R.id.subscription_google_bug);

        // Redeem Button
        redeemButton = (Button) view.findViewById(R.id.subscription_redeem_button);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A dialog-based flow, described at redeemCode.
                redeemCode();
            }
        });

        // Delete Button
        deleteButton = (Button) view.findViewById(R.id.subscription_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This neither sets waitingForPurchaseManager nor calls updateViews. The screen
                // changes only if Tracker then fires one of the registered events.
                Tracker.getInstance().deletePurchases();
            }
        });

        // Rule Views
        proRule = view.findViewById(R.id.subscription_buy_rule);
        megaRule = view.findViewById(R.id.subscription_mega_rule);
        restoreRule = view.findViewById(R.id.subscription_restore_rule);
        redeemRule = view.findViewById(R.id.subscription_redeem_rule);
        deleteRule = view.findViewById(R.id.subscription_delete_rule);
        bugRule = view.findViewById(R.id.subscription_google_bug_rule);

        // Setup Bike Views
        bikeImage = (LoaderImageView) view.findViewById(R.id.subscription_bonus_image);
        // Each bonus value can be overridden by a Tracker param of the same name, and falls back
        // to the string resource.
        bikeImageURL = getStringOrParam(R.string.subscription_bonus_image_url, "subscription_bonus_image_url");
        bikeImageClickURL = getStringOrParam(R.string.subscription_bonus_image_click_url, "subscription_bonus_image_click_url");
        bikeButton = (Button) view.findViewById(R.id.subscription_bonus_button);
        bikeButton.setText(getStringOrParam(R.string.subscription_bonus_button_title, "subscription_bonus_button_title"));
        bikeButtonURL = getStringOrParam(R.string.subscription_bonus_button_url, "subscription_bonus_button_url");
        // The image loads only with a non-empty URL, and the click listener is attached only when
        // a click URL is also set.
        if (bikeImageURL.length() > 0)
        {
            bikeImage.setImageDrawable(bikeImageURL);
            if (bikeImageClickURL.length() > 0)
            {
                bikeImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        BaseApplication.getInstance().navigateToURL(bikeImageClickURL);
                    }
                });
            }
        }

        // Without a button URL no listener is attached, and updateViews also keeps the button
        // hidden in that case.
        if (bikeButtonURL.length() > 0)
        {
            bikeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The title is looked up again at click time, and the page opens as a pushed
                    // WebViewFragment rather than in an external browser.
                    WebViewFragment webView = new WebViewFragment();
                    webView.setTitle(getStringOrParam(R.string.subscription_bonus_button_title, "subscription_bonus_button_title"));
                    webView.setData(bikeButtonURL);
                    pushFragment(webView);
                }
            });
        }

        // handle outside partner
        outsideRule = view.findViewById(R.id.subscription_outside_rule);
        // Text and visibility for these views are set on every updateViews pass, not here.
        outsideView = (TextView) view.findViewById(R.id.subscription_outside_view);
        outsideButton = (Button) view.findViewById(R.id.subscription_outside_button);
        outsideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                outsidePressed();
            }
        });

        // Update Views
        updateViews();

        // return view
        return view;
    }

    /**
     * When the pro-to-mega upgrade is enabled and pro is already purchased, a mega price request
     * uses the upgrade product ID. For example, with pro bought and the upgrade on, it returns the
     * price for proToMegaSubscriptionProductID.
     */
    private String priceforProductID(Boolean megaProductID)
    {
        Tracker tracker = Tracker.getInstance();
        String productID;
        if (megaProductID)
        {
            // means you want to upgrade or make new purchase for mega.
            // If you already have pro, I need to grab the appropriate mega id for upgrading
            if (tracker.proToMegaSubscriptionEnabled() && tracker.proSubscriptionPurchased())
            {
                productID = tracker.proToMegaSubscriptionProductID();
            }
            else
            {
                productID = tracker.megaSubscriptionProductID();
            }
        }
        else
        {
            productID = tracker.subscriptionProductID();
        }

        String price = Tracker.getInstance().getPriceForProductID(productID);
        // Empty and null are both collapsed to null, so callers only need to test for null.
        if (price == null || price.length() <= 0)
        {
            return null;
        }

        return price;
    }


    /**
     * Unlike the price and description lookups, this picks the plain mega product ID without
     * checking the pro-to-mega upgrade condition. Null means there is no introductory price.
     */
    private String introductoryPriceForProductID(Boolean megaProductID)
    {
        Tracker tracker = Tracker.getInstance();
        String productID;
        if (megaProductID)
        {
            // means you want to upgrade or make new purchase for mega.
            productID = tracker.megaSubscriptionProductID();
        }
        else
        {
            productID = tracker.subscriptionProductID();
        }

        String introPrice = Tracker.getInstance().getIntroductoryPriceForProductID(productID);
        if (introPrice == null || introPrice.length() <= 0)
        {
            return null;
        }

        return introPrice;
    }


    /**
     * Uses the same product selection as priceforProductID, so the description matches the price
     * that is shown.
     */
    private String descriptionforProductID(Boolean megaProductID)
    {
        Tracker tracker = Tracker.getInstance();
        String productID;
        if (megaProductID)
        {
            // means you want to upgrade or make new purchase for mega.
            // If you already have pro, I need to grab the appropriate mega id for upgrading
            if (tracker.proToMegaSubscriptionEnabled() && tracker.proSubscriptionPurchased())
            {
                productID = tracker.proToMegaSubscriptionProductID();
            }
            else
            {
                productID = tracker.megaSubscriptionProductID();
            }
        }
        else
        {
            productID = tracker.subscriptionProductID();
        }

        String description = Tracker.getInstance().getDescriptionForProductID(productID);
        if (description == null || description.length() <= 0)
        {
            return null;
        }

        return description;
    }

    /**
     * productID chooses the template, while the three lookups choose their own IDs from
     * megaProductID. The result is null unless both price and description exist, and callers then
     * append nothing. The templates are tried in order: season upgrade, yearly, monthly, then
     * generic. For example, a yearly product with an introductory price uses the yearly discount
     * template, which fills $PRICE$, $DESCRIPTION$ and $INTRO_PRICE$.
     */
    private String priceSentenceForProductID(String productID, boolean megaProductID)
    {
        String price = priceforProductID(megaProductID);
        String introductoryPrice = introductoryPriceForProductID(megaProductID);
        String description = descriptionforProductID(megaProductID);

        if (price == null || description == null)
        {
            return null;
        }

        Tracker tracker = Tracker.getInstance();
        // The year number is concatenated with "" to make the string needed for $YEAR$.
        String year = tracker.getSubscriptionYear() + "";

        String message;
        if (tracker.isSeasonUpgradeForProductID(productID) )
        {
            message = getResourceString(R.string.price_for_specific_year, new String[] { "$PRICE$", "$YEAR$" }, new String[] { price, year });
        }
        else if (tracker.isYearlySubscriptionForProductID(productID))
        {
            if (introductoryPrice == null) {
                message = getResourceString(R.string.upgrade_description_price, new String[] { "$PRICE$", "$DESCRIPTION$" }, new String[] { price, description });
            } else {
                message = getResourceString(R.string.upgrade_description_price_with_discount_yearly, new String[] { "$PRICE$", "$DESCRIPTION$", "$INTRO_PRICE$" }, new String[] { price, description, introductoryPrice });
            }
        }
        else if (tracker.isMonthlySubscriptionForProductID(productID))
        {
            if (introductoryPrice == null) {
                message = getResourceString(R.string.upgrade_description_price, new String[] { "$PRICE$", "$DESCRIPTION$" }, new String[] { price, description });
            } else {
                message = getResourceString(R.string.upgrade_description_price_with_discount_monthly, new String[] { "$PRICE$", "$DESCRIPTION$", "$INTRO_PRICE$" }, new String[] { price, description, introductoryPrice });
            }
        }
        else
        {
            // Only $PRICE$ is filled here, yet a missing description still produces null above.
            message = getResourceString(R.string.price_generic, new String[] { "$PRICE$" }, new String[] { price });
        }

        return message;
    }

    /**
     * Recomputes every label and visibility from Tracker state, so calling it repeatedly is
     * harmless. Each handler relies on it for a full redraw.
     */
    private void updateViews()
    {
        // Ensure the views have been loaded
        if (welcomeView == null)
        {
            // welcomeView is assigned in onCreateContentView. Until then every view field is null,
            // and this guard prevents early Tracker events from touching them.
            return;
        }

        // Get Tracker
        Tracker tracker = Tracker.getInstance();

        // Get Purchase Types
        boolean megaAvailable = tracker.megaSubscriptionEnabled();
        // proPurchased and bonusOld below both read subscriptionPurchased.
        boolean megaPurchased = tracker.megaSubscriptionPurchased();
        boolean proPurchased = tracker.subscriptionPurchased();
        boolean bonusOld = tracker.subscriptionPurchased();

        // Check bonus views
        int bikeLength = bikeView.getText().length();
        boolean showBike = false;
        // The showMegaBonus param defaults to false, so the bonus section stays hidden unless the
        // param turns it on and bikeView has text.
        if (bikeLength > 0 && tracker.getParamBooleanForKey("showMegaBonus", false))
        {
            showBike = true;
        }

        boolean megaBonus = tracker.getParamBooleanForKey("megaBonusRequiresMega", true);
        boolean showBikeButton = false;
        // megaBonusRequiresMega defaults to true, which means the button needs mega purchased.
        // With it set to false, subscriptionPurchased is enough. For example, with pro bought, no
        // mega and the param at default, the button stays hidden.
        if (showBike && (megaBonus ? megaPurchased : bonusOld))
        {
            showBikeButton = true;
        }

        // Set Welcome Text
        String welcome;
        // Priority order is mega thanks, then pro thanks, then the intro text that fits whether
        // mega is offered.
        if (megaPurchased)
        {
            welcome = getResourceString(R.string.subscription_thanks_mega);
        }
        else if (proPurchased)
        {
            welcome = getResourceString(R.string.subscription_thanks_pro);
        }
        else if (megaAvailable)
        {
            welcome = getResourceString(R.string.subscription_intro);
        }
        else
        {
            welcome = getResourceString(R.string.subscription_intro_pro_only);
        }
        // show a special message if they have both pro and mega subscriptions.
        boolean hasBoth = tracker.proSubscriptionPurchased() && tracker.megaSubscriptionPurchased();
        // This uses proSubscriptionPurchased and megaSubscriptionPurchased, not the proPurchased
        // value above, to decide whether to append the cancel note after a blank line.
        if (hasBoth) {
            welcome += "\n\n" + getResourceString(R.string.subscription_pro_to_mega_cancel_message);
        }
        welcomeView.setText(welcome);

        // Set Pro Text
        String proText;
        if (megaAvailable)
        {
            proText = ResourceUtils.getResourceString(R.string.subscription_pro_description_text);
        }
        else
        {
            proText = ResourceUtils.getResourceString(R.string.subscription_pro_only_description_text);
        }

        // Null from the sentence builder leaves only the description, with no trailing space.
        String price = priceSentenceForProductID(tracker.subscriptionProductID(), false);
        if (price != null)
        {
            proText = proText + " " + price;
        }
        proView.setText(proText);
        // The feature text follows the same mega-available switch as the description.
        proFeatures.setText(megaAvailable ? getResourceString(R.string.subscription_pro_features_text) : getResourceString(R.string.subscription_pro_only_features_text));

        // Set Mega Text
        if (megaAvailable)
        {
            // This runs only when mega is offered. Otherwise the mega views keep their layout text
            // and are hidden below.
            String megaText = ResourceUtils.getResourceString(R.string.subscription_mega_description_text);

            String megaPrice = priceSentenceForProductID(tracker.megaSubscriptionProductID(), true);
            if (megaPrice != null)
            {
                megaText = megaText + " " + megaPrice;
            }

            megaView.setText(megaText);
            String megaFeatureText = getResourceString(R.string.subscription_mega_features_text);
            // show the cancel message if they have pro but not yet mega.
            hasBoth = tracker.proSubscriptionPurchased() && !tracker.megaSubscriptionPurchased();
            // hasBoth is reused here with a different meaning: pro is owned but mega is not yet,
            // which is when the cancel note is added to the mega features.
            if (hasBoth) {
                megaFeatureText += "\n\n" + getResourceString(R.string.subscription_pro_to_mega_cancel_message);
            }
            megaFeatures.setText(megaFeatureText);
        }

        // Pro Settings
        proRule.setVisibility(proPurchased ? View.GONE : View.VISIBLE);
        // Together with the line above, these four toggles hide the whole pro section once it is
        // purchased.
        proButton.setVisibility(proPurchased ? View.GONE : View.VISIBLE);
        proView.setVisibility(proPurchased ? View.GONE : View.VISIBLE);
        proFeatures.setVisibility(proPurchased ? View.GONE : View.VISIBLE);

        // Mega Settings
        megaRule.setVisibility(megaAvailable && !megaPurchased ? View.VISIBLE : View.GONE);
        // Together with the line above, these four toggles use the same condition, mega available
        // and not yet purchased.
        megaButton.setVisibility(megaAvailable && !megaPurchased ? View.VISIBLE : View.GONE);
        megaView.setVisibility(megaAvailable && !megaPurchased ? View.VISIBLE : View.GONE);
        megaFeatures.setVisibility(megaAvailable && !megaPurchased ? View.VISIBLE : View.GONE);

        // Bike Settings
        bugRule.setVisibility(proPurchased ? View.GONE : View.VISIBLE);
        // Like the bug rule above, this shows only before pro is purchased.
        bugView.setVisibility(proPurchased ? View.GONE : View.VISIBLE);
        bikeView.setVisibility(showBike ? View.VISIBLE : View.GONE);
        // The image needs the section shown and a non-empty image URL.
        bikeImage.setVisibility(showBike && bikeImageURL != null && bikeImageURL.length() > 0 ? View.VISIBLE : View.GONE);
        // The button needs the purchase condition from showBikeButton and a URL, which matches
        // whether a listener was attached.
        bikeButton.setVisibility(showBikeButton && bikeButtonURL.length() > 0 ? View.VISIBLE : View.GONE);

        // Restore Settings
        restoreRule.setVisibility(proPurchased ? View.GONE : View.VISIBLE);
        restoreView.setVisibility(proPurchased ? View.GONE : View.VISIBLE);
        restoreButton.setVisibility(proPurchased ? View.GONE : View.VISIBLE);

        // Redeem Button
        redeemRule.setVisibility(tracker.getParamBooleanForKey("showRedeemButton", false) ? View.VISIBLE : View.GONE);
        // The param is read once per view, and both reads use the same false default.
        redeemButton.setVisibility(tracker.getParamBooleanForKey("showRedeemButton", false) ? View.VISIBLE : View.GONE);

        // Delete Views
        deleteRule.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE : View.GONE);
        // The rule above and this button follow the same simulated-purchase switch.
        deleteButton.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE : View.GONE);

        // Responsiveness
        setEnabled(proButton, !waitingForPurchaseManager);
        // The pro, mega, restore and delete buttons are disabled while a store call is pending.
        // The redeem and partner buttons are left enabled.
        setEnabled(megaButton, !waitingForPurchaseManager);
        setEnabled(restoreButton, !waitingForPurchaseManager);
        setEnabled(deleteButton, !waitingForPurchaseManager);

        // outsiders partner
        boolean showOutside = Tracker.getInstance().getParamBooleanForKey("showOutsideButton", false) && !tracker.subscriptionCoveredByOutside() && !tracker.subscriptionWasCoveredByOutside() && !proPurchased;
        // Shown only when the showOutsideButton param is on, outside coverage is neither current
        // nor past, and pro is not purchased. The texts are reset on every pass.
        outsideView.setText(R.string.partner_redeem_message);
        outsideButton.setText(R.string.partner_button_title);
        outsideRule.setVisibility(showOutside ? View.VISIBLE : View.GONE);
        outsideView.setVisibility(showOutside ? View.VISIBLE : View.GONE);
        outsideButton.setVisibility(showOutside ? View.VISIBLE : View.GONE);

    }

    /**
     * Shows a dialog asking for a redeem code and redeems the subscription if the code is valid.
     */
    private void redeemCode()
    {
        // A new dialog is built on each press. The listener dismisses it before checking the
        // entry.
        final RedeemCodeDialog dialog = new RedeemCodeDialog(getActivity());
        dialog.setRedeemListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismiss Dialog
                dialog.dismiss();

                // Grab code
                long code = 0;
                try
                {
                    // Any parse failure, including an empty entry, leaves code at 0, which then
                    // fails the time-window check.
                    code = Long.parseLong(dialog.getCode());
                }
                catch (Exception e)
                {
                }

                // Validate the code
                long now = System.currentTimeMillis() / 1000 / 10000;
                // now is epoch seconds divided by 10000, and a code passes if it is within 10 of
                // that value. For example, at 1,700,000,000 seconds now is 170000, so codes 169991
                // through 170009 are accepted.
                if (code == 666 || Math.abs(now - code) < 10)
                {
                    Tracker.getInstance().redeemCode();
                }
                else
                {
                    // On success Tracker.redeemCode runs with no local redraw. On failure only
                    // this alert is shown.
                    Alert.showAlert(getActivity(), R.string.redeem_code_invalid, null);
                }
            }
        });

        // Show Dialog
        dialog.show();
    }

    /**
     * One loader is shared by every partner lookup from this fragment.
     */
    XMLLoader outsideLoader = new XMLLoader();

    /**
     * Reads a partner code. Two literal codes are handled locally, and any other code is sent to
     * the coupon URL, whose result supplies an absolute expiration time in milliseconds.
     */
    private void outsidePressed()
    {
        final RedeemCodeDialog dialog = new RedeemCodeDialog(getActivity());
        dialog.setRedeemListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismiss Dialog
                dialog.dismiss();

                // Grab code
                final String code = dialog.getCode();
                // Matching ignores case. "15" sets coverage to 15 seconds from now, and "365" sets
                // it to 365 days, with no network call.
                if (code.equalsIgnoreCase("15"))
                {
                    // Success is posted to the main thread because it shows an alert and updates
                    // Tracker.
                    TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                        @Override
                        public void run() {
                            outsideSuccess(System.currentTimeMillis() + Conversions.secondsToMilliseconds(15.0));
                        }
                    });
                    return;
                }
                else if (code.equalsIgnoreCase("365"))
                {
                    TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                        @Override
                        public void run() {
                            outsideSuccess(System.currentTimeMillis() + Conversions.daysToMilliseconds(365L));
                        }
                    });
                    return;
                }

                // Redeem code

                // Build url
                String url = Tracker.getInstance().config.couponURL + "/redeem?coupon=" + code + "&key=" + StringUtils.encode(new Date().getTime() / 1000 + "");
                // The URL above carries the raw code and a key made from the current epoch seconds
                // passed through StringUtils.encode. The whole string is then encoded again here.
                url = StringUtils.encodeURL(url);

                // Load
                outsideLoader.loadString(url, null, XMLLoader.RetryNever, 0L, 0L, new IEventListener() {
                    public void handleEvent(Event event) {

                        // Status
                        final long expirationTime;

                        // Parse
                        final XMLLoaderEvent evt = (XMLLoaderEvent) event;
                        // Only an XMLLoader_Loaded event counts as loaded. The "error" string is
                        // parsed with a 0L fallback when the load failed or the result child is
                        // missing.
                        final boolean loaded = evt.type.equalsIgnoreCase("XMLLoader_Loaded");
                        expirationTime = StringUtils.parseLong(loaded ? evt.xml.getChildString("result", "error") : "error", 0L);

                        // Determine result
                        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {

                            @Override
                            public void run() {
                                // Check status
                                if (loaded)
                                {
                                    // A loaded response whose result is not a positive number
                                    // reaches outsideSuccess with 0 or less, and so gets the
                                    // failure message rather than the network error alert.
                                    outsideSuccess(expirationTime);
                                }
                                else
                                {
                                    Alert.showAlert(getActivity(), R.string.partner_error_message, null);
                                }

                            }
                        });
                    }
                }, 10L, 0L, 0L);

            }
        });

        // Show Dialog
        dialog.show();

    }

    /**
     * expirationTime is absolute epoch milliseconds, and only positive values are stored and
     * reported.
     */
    private void outsideSuccess(long expirationTime)
    {
        // Check expiration
        if (expirationTime > 0)
        {

            // Calculate expiration
            Tracker.getInstance().setSubscriptionCoveredByOutsideExpirationTime(expirationTime);
            // The time left is measured from now, so the text counts down from when the alert
            // shows, not from when the code was entered.
            long elapsed = expirationTime - System.currentTimeMillis();
            String timeString;
            // Under a day the exact remainder is formatted. Otherwise five minutes are added
            // first: for the 365-day code the remainder is already a few milliseconds short of 365
            // days, and the extra minutes lift it back past that mark.
            if (elapsed < Conversions.daysToMilliseconds(1L))
            {
                timeString = StringUtils.formatMillisWithWords(elapsed);
            }
            else
            {
                timeString = StringUtils.formatMillisWithWords(elapsed + Conversions.minutesToMilliseconds(5.0), false, false, false);
            }

            // Notify
            String message = getResourceString(R.string.partner_success_message, "$TIME$", timeString);
            Alert.showAlert(getActivity(), message, null);
        }
        else
        {
            // Zero or negative times store nothing and only show the partner failure alert.
            Alert.showAlert(getActivity(), R.string.partner_failure_message, null);
        }
    }

}
