/*
 * Walks a freshly launched app's Stages tab through stage 2's detail screens one after another,
 * reading each screen's texts or rows. The back calls match the screens pushed: one after a single
 * screen, two where a list leads to a second screen. The test ends on stage 3 to check that a time
 * trial's menu differs.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens a stage's details open (J15), from the start with stage 2 as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class StagesDetailsTest {

	/**
	 * Stage 2's description, interview report, photos (grid → slide show at the tapped photo) and
	 * break times (the break of Galli, Herrera, Etxeberria); the time trial's menu offers splits and
	 * no break times.
	 */
	@Test
	public void stageDetailScreensShowTheStageData() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity tab = Screens.tab(main, "stages");
		Screens.tapRow(tab, "2 | The queen stage");
		List<String> menu = Screens.rows(tab);
		// The check uses containsAll, so the menu may carry further rows such as Description.
		assertTrue(menu.toString(), menu.containsAll(List.of("Intermediates", "Interviews", "Photos", "Break times")));

		Screens.tapRow(tab, "Description");
		// All of the screen's texts are joined so that one contains check covers every view.
		String description = String.join("\n", Screens.texts(Screens.top(tab).getView()));
		assertTrue(description, description.contains("3 climbs · 1 sprint") && description.contains("the long climb through the Bauges"));
		Screens.back(main);

		Screens.tapRow(tab, "Interviews");
		Screens.tapRow(tab, "Julien Moreau: \"I had to try\"");
		String report = String.join("\n", Screens.texts(Screens.top(tab).getView()));
		assertTrue(report, report.contains("The time trial is tomorrow, so I needed every second today."));
		Screens.back(main);
		Screens.back(main);

		Screens.tapRow(tab, "Photos");
		GridView grid = Screens.find(Screens.top(tab).getView(), GridView.class);
		assertEquals(2, grid.getAdapter().getCount());
		// performItemClick needs a view, so one is made from the adapter for position 1, the
		// second photo.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
		// Lets the screen change finish before the pager is looked up.
		Screens.settle();
		ViewPager pager = Screens.find(Screens.top(tab).getView(), ViewPager.class);
		assertEquals(2, pager.getAdapter().getCount());
		// Index 1 shows that the slide show opens at the tapped photo rather than the first.
		assertEquals(1, pager.getCurrentItem());
		// Two backs: the slide show, then the grid.
		Screens.back(main);
		Screens.back(main);

		Screens.tapRow(tab, "Break times");
		// "s.t." marks a rider given the same time as the one above.
		assertEquals(List.of("1 | Pietro Galli | #12 · Alpina Racing | 1:32:00", "2 | Diego Herrera | #43 · Denmore Racing | s.t.",
				"3 | Iker Etxeberria | #52 · Estela Racing | s.t."), Screens.rows(tab));
		Screens.back(main);
		// The second back leaves stage 2's menu for the stage list, where stage 3's row is.
		Screens.back(main);

		Screens.tapRow(tab, "3 | A rolling individual time trial");
		menu = Screens.rows(tab);
		// For the time trial, Splits takes the place of Intermediates.
		assertTrue(menu.toString(), menu.contains("Splits") && !menu.contains("Intermediates"));
		assertFalse(menu.toString(), menu.contains("Break times"));
	}
}
