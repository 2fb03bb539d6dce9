package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.model.ProvisionalResults;
import com.welnetra.mobile.model.Standings;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

import java.util.Dictionary;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The standings screen's virtual standings and provisional results (J14), with stage 2 (the live sample stage) as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class StandingsVirtualTest {

	/**
	 * The standings screen's sections: provisional results of today's stage (with a GC) push out the
	 * virtual standings; without them the standings on the road come first (the break's Galli leads);
	 * the "Show virtual standings" setting hides them; provisional climb/sprint-only results give way
	 * to virtual standings that cover them; empty virtual standings count as none.
	 */
	@Test
	public void virtualStandingsAndProvisionalResults() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity tab = Screens.tab(main, "standings");
		StandingsFragment screen = (StandingsFragment) Screens.top(tab);
		Tour tour = Tracker.getInstance().tour;
		assertEquals(List.of("Provisional results | Chambery - Le Revard", "Stage winners | Julien Moreau · 2:31:05 (+0:08)",
				"General classification | Julien Moreau · 5:43:45 (+0:08)"), Screens.rows(tab).subList(0, 3));
		assertTrue(tour.virtualStandings.gcLeaders.size() > 0);

		// a user who can't see provisional results
		tour.userCanSeeProvisionalResults = false;
		screen.update();
		assertEquals(List.of("Virtual standings | As the race stands now", "General classification | Pietro Galli ·  (+0:27)"),
				Screens.rows(tab).subList(0, 2));

		// Settings: "Show virtual standings" off
		Tracker.getInstance().setShowVirtualStandings(false);
		screen.update();
		assertEquals("Overall standings | After Aix-les-Bains - Aix-les-Bains (ITT)", Screens.rows(tab).get(0));

		Standings road = tour.virtualStandings;
		ProvisionalResults climbsOnly = new ProvisionalResults(tour.todaysStage);
		climbsOnly.komLeaders.addAll(tour.getStandings().komLeaders);
		Dictionary<String, Object> shown = screen.reconcileVirtualStandingsWithProvisionalResults(road, climbsOnly);
		assertSame(road, shown.get("virtualStandings"));
		assertNull(shown.get("provisionalResults"));
		Standings gcOnly = new Standings(null);
		gcOnly.gcLeaders.addAll(road.gcLeaders);
		shown = screen.reconcileVirtualStandingsWithProvisionalResults(gcOnly, climbsOnly);
		assertSame(climbsOnly, shown.get("provisionalResults"));
		assertSame(gcOnly, shown.get("virtualStandings"));
		assertFalse(screen.reconcileVirtualStandingsWithProvisionalResults(new Standings(null), null).elements().hasMoreElements());
	}
}
