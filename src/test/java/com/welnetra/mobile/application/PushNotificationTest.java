/*
 * Drives foreground push handling under Robolectric. The test launches the main tabs activity and
 * feeds Firebase messages straight into MyFirebaseMessagingService through push. It then taps the
 * resulting toast through tap and checks where the tap leads. Both helpers pump the app for 300 ms
 * after acting, so the toast and any navigation are in place before the next assertion.
 */
package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.ToastView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/**
	 * Holds the launched activity, which the runUntil conditions read to check the current tab.
	 */
	private MainTabsActivity activity;

	/**
	 * J5 push, with the app in front: ignored unless param showForegroundNotificationsAsToast; then shown as a
	 * toast whose tap opens its path (a payload may come without a tag); a message for another tour asks to
	 * switch first.
	 */
	@Test
	public void foregroundPushShowsAToastThatOpensItsPath() throws Exception {
		activity = RaceApp.launch(1).get();
		ToastView toast = activity.findViewById(R.id.main_tabs_layout_toast_view);

		// Sent before the debug parameter is set, so this message must leave the toast hidden.
		push(new RemoteMessage.Builder("/topics/results").addData("message", "Moreau wins on Le Revard").addData("path", "/standings"));
		assertEquals(View.GONE, toast.getVisibility());

		Tracker.getInstance().getDebugParams().setValue("showForegroundNotificationsAsToast", "true");
		push(new RemoteMessage.Builder("/topics/results").addData("message", "Moreau wins on Le Revard").addData("path", "/standings"));
		assertEquals(View.VISIBLE, toast.getVisibility());
		assertEquals("Moreau wins on Le Revard", toast.getMessageView().getText().toString());
		tap(toast);
		// Opening the path happens after the tap returns, so the test polls up to 3000 ms for the
		// tab whose tag matches the path "/standings".
		assertTrue(RaceApp.runUntil(() -> "standings".equals(activity.getTabHost().getCurrentTabTag()), 3000));
		assertEquals("standings", activity.getTabHost().getCurrentTabTag());

		// This message carries tour_id 502, which is not the loaded tour, so the tap raises the
		// switch alert instead of opening "/live".
		push(new RemoteMessage.Builder("/topics/x").addData("message", "The Bauges Classic starts").addData("tour_id", "502").addData("path", "/live"));
		tap(toast);
		assertTrue(RaceApp.runUntil(() -> Screens.alert() != null, 3000));
		assertEquals("Switch to Bauges Classic?", shadowOf(Screens.alert()).getMessage().toString());
	}

	private void push(RemoteMessage.Builder message) throws InterruptedException {
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
		// The condition is never true, so runUntil spends its whole 300 ms letting queued work
		// run.
		RaceApp.runUntil(() -> false, 300);
	}

	private void tap(ToastView toast) throws InterruptedException {
		// The touch goes to the toast's first child, the message view, and a lone ACTION_DOWN is
		// enough to trigger the open.
		View message = ((ViewGroup) toast).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		RaceApp.runUntil(() -> false, 300);
	}
}
