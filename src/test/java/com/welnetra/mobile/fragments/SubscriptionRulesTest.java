package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.TourEvent;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.PaidStore;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscription rules under J22: counting the free trial's days, and a paid purchase unlocking live data. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {

	/**
	 * A two-day trial: a day counts once, on the first stage touched that calendar day; a stage already
	 * finished does not start the trial (unless param completeDayCountsTowardTrial); after the second
	 * day live data is refused. A paid purchase unlocks live data and no trial is offered any more
	 * (a purchase waiting for payment: PurchaseManagerTest).
	 */
	@Test
	public void freeTrialDaysThenAPaidPurchase() throws Exception {
		UserDefaults.getInstance().setBoolean("Config_CHECK_FOR_SUBSCRIPTION_PURCHASE", true);
		UserDefaults.getInstance().setString("Config_SUBSCRIPTION_PURCHASE_ID", "tracker_pro_yearly");
		UserDefaults.getInstance().setInt("Config_SUBSCRIPTION_NUM_FREE_DAYS", 2);
		UserDefaults.getInstance().setString("FreeTrial_LastStageDate", StringUtils.formatDate(new Date(), "d/M/yy"));
		RaceApp.launch(1);
		Tracker tracker = Tracker.getInstance();
		Tour tour = tracker.tour;
		RaceApp.runUntil(() -> tracker.getSubscriptionPurchaseStatus() != 0 && tour.todaysStage.hasResults(), 10000);
		assertTrue(tracker.userUsingFreeTrial() && tracker.userCanSeeLiveData());
		assertEquals(0, tracker.daysOfFreeCoverageUsed());

		assertEquals("finished stage", 0, nextDay(tour, "1/7/24"));
		tracker.getDebugParams().setValue("completeDayCountsTowardTrial", "true");
		assertEquals(1, nextDay(tour, "1/7/24"));
		tour.dispatchEvent(new TourEvent(tour, Tour.TodaysStageChanged));
		assertEquals("same day", 1, tracker.daysOfFreeCoverageUsed());
		assertEquals(2, nextDay(tour, "2/7/24"));
		assertTrue(tracker.userUsingFreeTrial() && tracker.userCanSeeLiveData());
		assertEquals(3, nextDay(tour, "3/7/24"));
		assertFalse(tracker.userUsingFreeTrial() || tracker.userCanSeeLiveData());

		Field manager = Tracker.class.getDeclaredField("subscriptionPurchaseManager");
		manager.setAccessible(true);
		PaidStore store = PaidStore.install((PurchaseManager) manager.get(tracker));
		assertTrue(tracker.purchaseProSubscription());
		store.answer(0);
		RaceApp.runUntil(() -> false, 300);
		assertEquals(3, tracker.getSubscriptionPurchaseStatus());
		assertTrue(tracker.subscriptionPurchased() && tracker.userCanSeeLiveData());
		assertEquals(0, tracker.daysOfFreeCoverageOffered());
	}

	/** The day changes (the last trial day counted was lastDay) and today's stage is announced; gives the trial days used. */
	private static int nextDay(Tour tour, String lastDay) {
		UserDefaults.getInstance().setString("FreeTrial_LastStageDate", lastDay);
		tour.dispatchEvent(new TourEvent(tour, Tour.TodaysStageChanged));
		return Tracker.getInstance().daysOfFreeCoverageUsed();
	}
}
