package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welnetra.mobile.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The purchase rules under J22 (subscriptions) and J23 (video pass, tips): what unlocks a product and what a restore reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseManagerTest {
	private static final String PRO = "tracker_pro_yearly", TEAM = "tracker_team_yearly";
	private final List<String> events = new ArrayList<>();
	private PurchaseManager manager;

	@Before
	public void connect() {
		UserDefaults.context = RuntimeEnvironment.getApplication();
		manager = new PurchaseManager("subscriptions");
		for (String type : Arrays.asList(PurchaseManager.PurchaseSuccessful, PurchaseManager.PurchaseFailed, PurchaseManager.RestoreSuccessful,
				PurchaseManager.RestoreFailed, PurchaseManager.SubscriptionExpired))
			manager.addEventListener(type, event -> events.add(event.type));
		manager.init(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(PRO, TEAM)));
		Screens.idle();
	}

	/** One purchase flow at a time: a second product asked for while the first is open is refused. */
	@Test
	public void onePurchaseFlowAtATime() {
		assertTrue(manager.makePurchaseForProductID(null, PRO));
		assertFalse(manager.makePurchaseForProductID(null, TEAM));
		Screens.idle();
		assertEquals(Arrays.asList(PurchaseManager.PurchaseFailed), events);
		assertFalse(manager.purchaseOkayForProductID(PRO));
	}

	/** A purchase waiting for payment (PENDING) unlocks nothing until the store reports it paid; then it is unlocked and acknowledged. */
	@Test
	public void pendingPurchaseUnlocksOnlyOncePaid() throws Exception {
		PaidStore store = PaidStore.install(manager);
		assertTrue(manager.makePurchaseForProductID(null, PRO));
		store.answer(4);
		Screens.idle();
		assertFalse(manager.purchaseOkayForProductID(PRO));
		assertEquals(new ArrayList<String>(), events);
		store.answer(0);
		Screens.idle();
		assertTrue(manager.purchaseOkayForProductID(PRO));
		assertFalse(manager.megaPurchaseOkay());
		assertEquals(Arrays.asList(PurchaseManager.PurchaseSuccessful), events);
		assertEquals(Arrays.asList("token-" + PRO), store.acknowledged);
		assertFalse("not bought twice", manager.makePurchaseForProductID(null, PRO));
	}

	/**
	 * Restore counts every product owned, also one already unlocked; with nothing owned it fails and a
	 * subscription that ran out is locked again, while a product unlocked by a code stays.
	 */
	@Test
	public void restoreCountsOwnedProducts() throws Exception {
		PaidStore store = PaidStore.install(manager);
		store.owned.add(PaidStore.purchase(PRO, 0));
		manager.restorePurchases();
		Screens.idle();
		manager.restorePurchases();
		Screens.idle();
		assertEquals(Arrays.asList(PurchaseManager.RestoreSuccessful, PurchaseManager.RestoreSuccessful), events);
		assertTrue(manager.purchaseOkayForProductID(PRO));

		manager.redeemCodeForProductID(TEAM);
		store.owned.clear();
		manager.restorePurchases();
		Screens.idle();
		assertEquals(PurchaseManager.RestoreFailed, events.get(2));
		assertFalse(manager.purchaseOkayForProductID(PRO));
		assertTrue(manager.purchaseOkayForProductID(TEAM));
	}
}
