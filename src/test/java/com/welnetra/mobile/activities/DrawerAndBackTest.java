package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.views.TitleBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
		assertEquals("Live|Standings|Stages|Riders|Videos|Fantasy|News|More|-|Races", drawerRows());

		titleBar.getBackFrame().performClick();
		assertTrue(drawerOpen());
		drawer.performItemClick(null, 3, 3);
		assertFalse(drawerOpen());
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());
		assertEquals(3, drawer.getCheckedItemPosition());

		// a pushed screen (Riders > Teams) is popped first
		Screens.list(current().getWindow().getDecorView()).performItemClick(null, 0, 0);
		assertTrue(Screens.waitFor(activity, "Alpina Racing").contains("Alpina Racing"));
		back();
		assertTrue(Screens.text(activity), Screens.text(activity).contains("Stage wins by team"));
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());

		// an open drawer is closed, the tab stays
		titleBar.getBackFrame().performClick();
		assertTrue(drawerOpen());
		back();
		assertFalse(drawerOpen());
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());

		back();
		assertEquals("live", activity.getTabHost().getCurrentTabTag());
		UserDefaults.getInstance().setBoolean("show_drawer_on_back_from_live", true);
		back();
		assertTrue(drawerOpen());
		assertNull(Screens.alert());
		back();
		assertFalse(drawerOpen());

		UserDefaults.getInstance().setBoolean("show_drawer_on_back_from_live", false);
		back();
		AlertDialog ask = Screens.alert();
		assertEquals("Exit the app?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RaceApp.runUntil(() -> false, 200);
		assertNull(shadowOf(activity).getNextStartedActivity());

		BaseApplication.getInstance().setAskOnBack(false);
		back();
		assertNull(Screens.alert());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
	}

	private Activity current() {
		return BaseApplication.getInstance().getCurrentActivity();
	}

	/** The back key, as the current tab's activity gets it. */
	private void back() {
		Screens.back(current());
	}

	/** The drawer's rows (titles; "-" for a separator), "|"-separated. */
	private String drawerRows() {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_slidermenu)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			String title = ((MainTabsActivity.NavDrawerItem) adapter.getItem(i)).title;
			rows.add(title != null ? title : "-");
		}
		return String.join("|", rows);
	}

	/** Lets the drawer slide to rest (it moves only as frames are drawn), then tells whether it is open. */
	private boolean drawerOpen() {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		View list = activity.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(list);
	}
}
