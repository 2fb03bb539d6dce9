/*
 * Checks that the subscription paywall stays closed when every path to unlock it fails. Config
 * overrides and two debug params are set before the app launches, and the test waits for a
 * purchase status other than 0. It then walks the live tab's notice and alert, More and Upgrade,
 * Buy Pro, Restore purchases and both redeem dialogs. Tracker listeners record purchase events
 * into one list, which the end checks still holds the single failure from Buy Pro. The redeem
 * helper drives both code dialogs.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.UserDefaults;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsJobTest {

	/**
	 * J22: with the subscription check on (config overrides, as the app's config file would set it),
	 * live data is refused; More, Upgrade offers Pro and Team; buying Pro ends cancelled by the unpaid
	 * store, restore finds nothing, a made-up code and a partner code (refused by the coupon server)
	 * are not accepted, and live data stays refused.
	 */
	@Test
	public void paywallStaysClosedWhenTheStoreAnswersUnpaid() throws Exception {
		// These overrides and the two debug params come before the launch; the Upgrade screen
		// later has to list both Redeem buttons, which rests on showRedeemButton and
		// showOutsideButton.
		UserDefaults.getInstance().setBoolean("Config_CHECK_FOR_SUBSCRIPTION_PURCHASE", true);
		UserDefaults.getInstance().setString("Config_SUBSCRIPTION_PURCHASE_ID", "tracker_pro_yearly");
		UserDefaults.getInstance().setString("Config_MEGA_SUBSCRIPTION_PURCHASE_ID", "tracker_team_yearly");
		Tracker.getInstance().getDebugParams().setValue("showRedeemButton", "true");
		Tracker.getInstance().getDebugParams().setValue("showOutsideButton", "true");
		MainTabsActivity main = RaceApp.launch(1).get();
		Tracker tracker = Tracker.getInstance();
		List<String> events = new ArrayList<>();
		// Listeners are added before any purchase is tried, so no failure or success event can be
		// missed; the same list is checked after Buy Pro and again at the end.
		tracker.addEventListener(Tracker.SubscriptionPurchaseFailed, event -> events.add(event.type));
		tracker.addEventListener(Tracker.SubscriptionPurchaseSuccessful, event -> events.add(event.type));
		// Waits up to 10000 ms for the status to leave 0; the live-data and paywall checks below
		// only make sense once it has.
		RaceApp.runUntil(() -> tracker.getSubscriptionPurchaseStatus() != 0, 10000);
		assertFalse(tracker.userCanSeeLiveData());
		// The live screen is an activity held by the main tabs' local activity manager under the
		// id "live".
		View live = main.getLocalActivityManager().getActivity("live").getWindow().getDecorView();
		assertTrue(Screens.texts(live).contains("Follow Tour of the Three Lakes live in Tour Tracker with a subscription."));
		assertEquals("[Tour Tracker, A subscription is needed to follow this race live., OK]", String.valueOf(Screens.dialogTexts()));
		// The alert is dismissed before moving on, so the next dialog checks read the dialog that
		// step opens.
		Screens.alert().dismiss();

		Activity more = Screens.tab(main, "more");
		Screens.tapRow(more.getWindow().getDecorView(), "Upgrade");
		View upgrade = Screens.top(more).getView();
		assertTrue(Screens.texts(upgrade).containsAll(List.of("Buy Pro", "Buy Team", "Restore purchases", "Redeem a code", "Redeem partner access")));
		Screens.tap(upgrade, "Buy Pro");
		// The store answers asynchronously, so this waits up to 5000 ms for the first event rather
		// than checking right after the tap.
		RaceApp.runUntil(() -> !events.isEmpty(), 5000);
		assertEquals(List.of(Tracker.SubscriptionPurchaseFailed), events);
		// After the failed purchase the buy button must be usable again.
		assertTrue(upgrade.findViewById(R.id.subscription_buy_button).isEnabled());

		Screens.tap(upgrade, "Restore purchases");
		assertEquals("[Tour Tracker, No purchases were found to restore., OK]", String.valueOf(Screens.dialogTexts()));
		Screens.alert().dismiss();

		redeem(upgrade, "Redeem a code", "4711");
		assertEquals("[Tour Tracker, This code is not valid., OK]", String.valueOf(Screens.dialogTexts()));
		Screens.alert().dismiss();
		redeem(upgrade, "Redeem partner access", "LAKES24");
		// A partner code goes to the coupon server, so this waits up to 5000 ms for its alert,
		// unlike the made-up code, whose alert is read right after the helper's 300 ms.
		RaceApp.runUntil(() -> Screens.alert() != null, 5000);
		assertEquals("[Tour Tracker, The partner code was not accepted., OK]", String.valueOf(Screens.dialogTexts()));

		// Restore and both redeems add no event, so the list still holds only the failure from Buy
		// Pro.
		assertEquals(List.of(Tracker.SubscriptionPurchaseFailed), events);
		assertEquals(1, tracker.getSubscriptionPurchaseStatus());
		assertFalse(tracker.subscriptionPurchased() || tracker.subscriptionCoveredByOutside() || tracker.userCanSeeLiveData());
	}

	/** Taps the button that opens the code dialog, types the code and taps Redeem. */
	private static void redeem(View screen, String button, String code) throws InterruptedException {
		// The latest dialog is taken to be the code dialog this tap opened; a condition that is
		// never true makes runUntil simply run the app for 300 ms so the answer can arrive.
		Screens.tap(screen, button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.redeem_code)).setText(code);
		dialog.findViewById(R.id.redeem_code_okay_button).performClick();
		RaceApp.runUntil(() -> false, 300);
	}
}
