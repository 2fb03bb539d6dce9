package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Live tab on the time-trial day (stage 3 is today's stage). */
@RunWith(RobolectricTestRunner.class)
public class LiveTimeTrialTest {
	/**
	 * J9: the Times sub-tab has the start list, one tab per split and the finish. Once everyone has
	 * started the start list says so (and lists the starters when the setting to hide them is off);
	 * the first split is led by Valenti, the finish by de Vries, each above the latest riders.
	 * More, Live pages, Times lists the splits in the units chosen in Settings.
	 */
	@Test
	public void timesShowStartListSplitsAndFinish() throws Exception {
		LiveTabActivity live = LiveScreens.launch(2);
		assertEquals("[Live, Times, Commentary, Profile, Map, Social, Motos]", LiveScreens.tabLabels(live).toString());
		Fragment times = LiveScreens.tap(live, "Times");
		View root = times.getView();
		assertEquals("Start list\n11.3 km\n20.3 km\nFinish\nAll riders have started.\n", Screens.text(root));

		LiveScreens.tapInnerTab(root, "11.3 km");
		String split = Screens.text(root);
		assertTrue(split, split.contains("Standings\n1\nMarco Valenti\n#11 · 13:30 · 50.1 km/h\n13:30\n2\nSander de Vries\n#23 · 13:37.20 · 49.6 km/h\n+0:07.20\n3\nTyler Brooks\n"));
		assertTrue(split, split.startsWith("Start list\n11.3 km\n20.3 km\nFinish\nLatest riders\n❯\n4\nJulien Moreau\n"));

		LiveScreens.tapInnerTab(root, "Finish");
		String finish = Screens.text(root);
		assertTrue(finish, finish.contains("Standings\n1\nSander de Vries\n#23 · 36:10 · "));
		assertTrue(finish, finish.contains("\n2\nJulien Moreau\n#31 · 36:22 · 49.6 km/h\n+0:12\n3\nMarco Valenti\n"));

		Tracker.getInstance().setHideTimeTrialStarters(false);		// as the Settings checkbox does
		LiveScreens.tapInnerTab(root, "Start list");
		String startList = Screens.text(root);
		assertTrue(startList, startList.matches("(?s)Start list\n11.3 km\n20.3 km\nFinish\n"
				+ "Ben Carter\n#45 · 24th overall \\(\\+23:45\\)\n[^\n]+\nJonas Berg\n#14 · .*"));

		// More > Live pages > Times lists the splits, in the units chosen in Settings
		Activity more = Screens.tab(LiveScreens.main, "more");
		Screens.tapRow(more, "Live pages");
		Screens.tapRow(more, "Times");
		assertEquals("[Start list, Split at 11.3 km, Split at 20.3 km, Finish]", Screens.rows(more).toString());
		Tracker.getInstance().setMetric(false);			// as the Settings switch does
		Screens.settle();
		assertEquals("[Start list, Split at 7.0 mi, Split at 12.6 mi, Finish]", Screens.rows(more).toString());
	}
}
