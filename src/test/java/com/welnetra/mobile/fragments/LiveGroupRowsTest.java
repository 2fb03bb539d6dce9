package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.model.GpsLoader;
import com.welnetra.mobile.model.GpsReport;
import com.welnetra.mobile.model.GpsReportGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the race situation writes a group's row (stage 2 live, GC after stage 3, 55 out of the race). */
@RunWith(RobolectricTestRunner.class)
public class LiveGroupRowsTest {
	/**
	 * J7, J8: a lone leader gets his full line and no count; a group listing fewer riders than
	 * reported adds the rest as a count; the peloton lists only the GC top five and jersey leaders
	 * beyond them (here the sprint leader), the others as a count; a group known only by its count
	 * shows that count. Riders are listed by team unless the setting asks for GC order.
	 */
	@Test
	public void groupRowsListTheRightRiders() throws Exception {
		LiveTabActivity live = LiveScreens.launch(1);
		Fragment situation = LiveScreens.settle(live);
		Screens.waitFor(situation.getView(), 10000, "Peloton", "+2:06");

		Stage stage = Tracker.getInstance().tour.todaysStage;
		GpsReport report = new GpsReport();
		report.stage_id = stage.stage_id;
		report.groups.add(group("break", 40.0, 0, 25, 0, "43"));
		report.groups.add(group("chase", 39.5, 60, 0, 5, "12", "52"));
		report.groups.add(group("peloton", 38.0, 240, 0, 0));
		report.groups.add(group("laggards", 30.0, 900, 0, 4));
		stage.riderGroupsLoaded(GpsLoader.riderGroupsFromGpsReport(stage, report));		// as GpsLoader hands a fix over

		String screen = Screens.waitFor(situation.getView(), 5000, "Laggards");
		assertTrue(screen, screen.endsWith("\nBreak\n18.4 km to go · 40.2 km/h\n#43 Diego Herrera (DNM) +2:33\n"
				+ "Chase\n5 riders · +1:00 · +0.8 km\n#12 Pietro Galli (ALP) +2:06\n#52 Iker Etxeberria (EQR) +4:43\n+ 3 riders\n"
				+ "Peloton\n+4:00 · +3.2 km\n#11 Marco Valenti (ALP) +0:15\n#21 Jens Peeters (BRZ) +22:04\n#23 Sander de Vries (BRZ) +0:03\n"
				+ "#31 Julien Moreau (CVR)\n#41 Tyler Brooks (DNM) +0:59\n#51 Pablo Navarro (EQR) +1:31\n+ 15 riders\n"
				+ "Laggards\n4 riders · +15:00 · +16.1 km\n4 riders\n"));

		// riders by team is the default; the setting orders them by GC instead
		Tracker.getInstance().setSortRiderGroupsByTeam(false);
		screen = Screens.waitFor(situation.getView(), 5000, "Moreau (CVR)\n#23");
		assertTrue(screen, screen.contains("Peloton\n+4:00 · +3.2 km\n#31 Julien Moreau (CVR)\n#23 Sander de Vries (BRZ) +0:03\n#11 Marco Valenti (ALP) +0:15\n"
				+ "#41 Tyler Brooks (DNM) +0:59\n#51 Pablo Navarro (EQR) +1:31\n#21 Jens Peeters (BRZ) +22:04\n+ 15 riders\n"));
	}

	private static GpsReportGroup group(String name, double miles, long gapSeconds, double mph, long count, String... bibs) {
		GpsReportGroup group = new GpsReportGroup();
		group.name = name;
		group.distance = miles;
		group.gap = gapSeconds;
		group.speed = mph;
		group.riderCount = count;
		group.bibs = bibs.length > 0 ? bibs : null;
		return group;
	}
}
