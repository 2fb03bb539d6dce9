package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Live tab's groups on stage 2. */
@RunWith(RobolectricTestRunner.class)
public class LiveGroupsTest {
	/** J8: the Groups sub-tab lists the groups on the road; tapping the break lists its three riders with their GC gaps. */
	@Test
	public void groupsListTheRidersOfTheBreak() throws Exception {
		LiveTabActivity live = LiveScreens.launch(1);
		Fragment groups = LiveScreens.tap(live, "Groups");
		assertTrue(groups instanceof LiveGroupsFragment);
		String screen = Screens.waitFor(groups.getView(), 10000, "Break", "Peloton", "Gruppetto", "+2:06");
		assertTrue(screen, screen.indexOf("Break\n3 riders") < screen.indexOf("Peloton\n+4:35") && screen.indexOf("Peloton") < screen.indexOf("Gruppetto\n6 riders"));

		Fragment riders = LiveScreens.tapRow(live, ((BaseListFragment) groups).getListView(), 0);
		assertTrue(riders instanceof RidersWithJerseysFragment);
		assertEquals("Pietro Galli\n#12 · Alpina Racing\n+2:06\nDiego Herrera\n#43 · Denmore Racing\n+2:33\nIker Etxeberria\n#52 · Estela Racing\n+4:43\n",
				Screens.text(riders.getView()));
	}
}
