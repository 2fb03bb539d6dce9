package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order and grouping of the Riders tab's lists (J16), from the start with stage 2 as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class RidersListsTest {
	private MainTabsActivity main;
	private Activity tab;

	/**
	 * By name (alphabetical), by bib (bib as index), by position (GC order, the abandon last without
	 * a position), by country (with its DNF count, a country's riders in GC order), by age (youngest first), by specialty (the all-rounders last), stage wins (most first)
	 * and time in breaks (longest first).
	 */
	@Test
	public void ridersListsSortAndGroup() throws Exception {
		main = RaceApp.launch(1).get();
		tab = Screens.tab(main, "riders");

		List<String> rows = open("Riders by name");
		assertEquals(25, rows.size());
		assertEquals("Andres Castillo | #54 · Estela Racing | +13:13", rows.get(0));
		assertEquals("Tyler Brooks | #41 · Denmore Racing | +0:59", rows.get(24));

		rows = open("Riders by bib");
		assertEquals(List.of("11 | Marco Valenti | Alpina Racing | +0:15", "21 | Jens Peeters | Brezza Cycling | +22:04"), List.of(rows.get(0), rows.get(5)));
		assertEquals("55 | Samuel Keller | Estela Racing | DNF", rows.get(24));

		rows = open("Riders by position");
		assertEquals(List.of("1 | Julien Moreau | #31 · Cavira Pro Team | 6:20:07", "2 | Sander de Vries | #23 · Brezza Cycling | +0:03"), rows.subList(0, 2));
		assertEquals(List.of("24 | Ben Carter | #45 · Denmore Racing | +23:45", "Samuel Keller | #55 · Estela Racing | DNF"), rows.subList(23, 25));

		Screens.tapRow(tab, "Riders by country");
		rows = Screens.rows(tab);
		assertTrue(rows.toString(), rows.containsAll(List.of("France | 4 riders", "Switzerland | 1 rider (1 DNF)")));
		Screens.tapRow(tab, "Colombia");
		assertEquals(List.of("Diego Herrera | #43 · Denmore Racing | +2:33", "Andres Castillo | #54 · Estela Racing | +13:13"), Screens.rows(tab));
		Screens.back(main);
		Screens.back(main);

		Screens.tapRow(tab, "Riders by age");
		rows = Screens.rows(tab);
		int riders = 0;
		for (String row : rows) riders += Integer.parseInt(row.replaceAll(".*\\| (\\d+) riders?", "$1"));
		assertEquals(25, riders);
		Screens.tapRow(tab, rows.get(0));
		assertEquals(List.of("Mathis Girard | #35 · Cavira Pro Team | +12:20"), Screens.rows(tab));
		Screens.back(main);
		Screens.back(main);

		rows = open("Riders by specialty");
		assertEquals(29, rows.size());
		assertEquals(List.of("All-rounder", "Andres Castillo | #54 · Estela Racing"), rows.subList(18, 20));

		assertEquals(List.of("Brezza Cycling | BRZ · Belgium | 2", "Cavira Pro Team | CVR · France | 1"), open("Stage wins by team"));
		rows = open("Riders by time in breaks");
		assertEquals(List.of("1 | Sean Walsh | #42 · Denmore Racing | 2:46:00", "4 | Pietro Galli | #12 · Alpina Racing | 1:32:00"), List.of(rows.get(0), rows.get(3)));
	}

	/** Opens a row of the Riders menu and returns the rows of the list it shows; back to the menu. */
	private List<String> open(String menuRow) throws InterruptedException {
		Screens.tapRow(tab, menuRow);
		List<String> rows = Screens.rows(tab);
		Screens.back(main);
		return rows;
	}
}
