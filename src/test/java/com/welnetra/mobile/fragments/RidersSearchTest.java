package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.views.SearchBarView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search and favourites in the riders lists (J16), from the start with stage 2 as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class RidersSearchTest {

	/**
	 * The title bar's search over Riders by name: a last name's start, "#" and a bib, a country,
	 * "dnf", an empty search; a rider's star makes him a favourite, found by the search bar's star
	 * (typing then searches what is typed) and listed under Favourite riders.
	 */
	@Test
	public void searchAndFavourites() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity tab = Screens.tab(main, "riders");
		Screens.tapRow(tab, "Riders by name");
		main.findViewById(R.id.title_bar_view_layout_search_image).performClick();
		SearchBarView bar = Screens.find(Screens.top(tab).getView(), SearchBarView.class);
		assertEquals(View.VISIBLE, bar.getVisibility());

		assertEquals(List.of("Samuel Keller | #55 · Estela Racing | DNF"), search(tab, bar, "kel"));
		assertEquals(List.of("Sander de Vries | #23 · Brezza Cycling | +0:03"), search(tab, bar, "#23"));
		assertEquals(List.of("Andres Castillo | #54 · Estela Racing | +13:13", "Diego Herrera | #43 · Denmore Racing | +2:33"), search(tab, bar, "Col"));
		assertEquals(List.of("Samuel Keller | #55 · Estela Racing | DNF"), search(tab, bar, "dnf"));
		assertEquals(25, search(tab, bar, "").size());

		Screens.tapRow(tab, "Marco Valenti");
		Screens.top(tab).getView().findViewById(R.id.rider_item_star).performClick();
		Screens.back(main);
		bar = Screens.find(Screens.top(tab).getView(), SearchBarView.class);
		bar.findViewById(R.id.search_bar_view_magic_button).performClick();
		Screens.settle();
		assertEquals(List.of("Marco Valenti | #11 · Alpina Racing | +0:15"), Screens.rows(tab));
		assertEquals(List.of("Samuel Keller | #55 · Estela Racing | DNF"), search(tab, bar, "kel"));
		assertEquals("kel", bar.getEditText().getText().toString());

		Screens.back(main);
		Screens.tapRow(tab, "Favourite riders");
		assertEquals(List.of("Marco Valenti | #11 · Alpina Racing | +0:15"), Screens.rows(tab));
	}

	private static List<String> search(Activity tab, SearchBarView bar, String text) throws InterruptedException {
		bar.getEditText().setText(text);
		Screens.settle();
		return Screens.rows(tab);
	}
}
