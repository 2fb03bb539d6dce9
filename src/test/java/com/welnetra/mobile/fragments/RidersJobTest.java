package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.LoaderImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Riders and teams (J16), from the start with stage 2 as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class RidersJobTest {

	/** J16: Riders tab → Teams → Alpina Racing's riders 11-15 → 11 Valenti's page (team, a nation code outside the sample shown by name, GC 3rd) → his photo (the sample's 90x120 JPEG), full size. */
	@Test
	public void teamToRiderAndPhoto() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity tab = Screens.tab(main, "riders");
		Screens.tapRow(tab, "Teams");
		assertEquals("Alpina Racing | ALP · Italy", Screens.rows(tab).get(0));

		Screens.tapRow(tab, "Alpina Racing");
		assertEquals(List.of("Marco Valenti | #11 · Alpina Racing | +0:15", "Pietro Galli | #12 · Alpina Racing | +2:06",
				"Tomas Ruiz | #13 · Alpina Racing | +4:18", "Jonas Berg | #14 · Alpina Racing | +21:58", "Elia Conti | #15 · Alpina Racing | +10:17"),
				Screens.rows(tab));

		Tracker.getInstance().tour.getRiderByBib("11").setNationalityCode("CAN");	// a nation outside the sample
		Screens.tapRow(tab, "Marco Valenti");
		List<String> rider = Screens.rows(tab);
		assertTrue(rider.toString(), rider.containsAll(List.of("Team | Alpina Racing", "Bib | 11", "Nationality | Canada", "General classification | 3rd · +0:15")));

		Screens.top(tab).getView().findViewById(R.id.rider_item_photo).performClick();
		Screens.settle();
		assertTrue(Screens.top(tab) instanceof RiderPhotoFragment);
		ImageView photo = Screens.find(Screens.find(Screens.top(tab).getView(), LoaderImageView.class), ImageView.class);
		RaceApp.runUntil(() -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 90, 5000);
		Drawable shown = photo.getDrawable();
		assertEquals(90, shown.getIntrinsicWidth());
		assertEquals(120, shown.getIntrinsicHeight());
	}
}
