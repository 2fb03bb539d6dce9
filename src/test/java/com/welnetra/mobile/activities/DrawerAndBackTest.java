package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.views.TitleBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndBackTest {
	private MainTabsActivity activity;

	/**
	 * J4/J6 with the drawer setting on: the drawer lists the tabs, then Races; a row switches tab and closes it.
	 * Back closes an open drawer, pops a pushed screen, returns to Live, and there opens the drawer (setting)
	 * or asks; No keeps the app; with asking off, back leaves at once.
	 */
	@Test
	public void drawerAndBackBranches() throws Exception {
		UserDefaults.getInstance().setBoolean("use_drawer", true);
		activity = RaceApp.launch(1).get();
		TitleBarView titleBar = activity.findViewById(R.id.sponsored_fragment_layout_title_bar_view);
		ListView drawer = activity.findViewById(R.id.list_slidermenu);
		assertEquals("Live|Standings|Stages|Riders|Videos|Fantasy|More|-|Races", Screen.drawerRows(activity));

		titleBar.getBackFrame().performClick();
		assertTrue(Screen.drawerOpen(activity));
		drawer.performItemClick(null, 3, 3);
		assertFalse(Screen.drawerOpen(activity));
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());
		assertEquals(3, drawer.getCheckedItemPosition());

		// a pushed screen (Riders > Teams) is popped first
		Screen.list(current().getWindow().getDecorView()).performItemClick(null, 0, 0);
		Screen.waitFor(activity, "Alpina Racing");
		assertTrue(Screen.text(activity).contains("Alpina Racing"));
		back();
		assertTrue(Screen.text(activity), Screen.text(activity).contains("Stage wins by team"));
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());

		// an open drawer is closed, the tab stays
		titleBar.getBackFrame().performClick();
		assertTrue(Screen.drawerOpen(activity));
		back();
		assertFalse(Screen.drawerOpen(activity));
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());

		back();
		assertEquals("live", activity.getTabHost().getCurrentTabTag());
		UserDefaults.getInstance().setBoolean("show_drawer_on_back_from_live", true);
		back();
		assertTrue(Screen.drawerOpen(activity));
		assertNull(Screen.dialog());
		back();
		assertFalse(Screen.drawerOpen(activity));

		UserDefaults.getInstance().setBoolean("show_drawer_on_back_from_live", false);
		back();
		AlertDialog ask = Screen.dialog();
		assertEquals("Exit the app?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RaceApp.runUntil(() -> false, 200);
		assertNull(shadowOf(activity).getNextStartedActivity());

		BaseApplication.getInstance().setAskOnBack(false);
		back();
		assertNull(Screen.dialog());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
	}

	private Activity current() {
		return BaseApplication.getInstance().getCurrentActivity();
	}

	/** The back key, as the current tab's activity gets it. */
	private void back() throws InterruptedException {
		current().onBackPressed();
		RaceApp.runUntil(() -> false, 300);
	}
}
