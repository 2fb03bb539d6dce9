/*
 * Checks EventDispatcher's listener rules under Robolectric: a listener added twice for one type
 * is registered once, a listener may remove itself during a dispatch, types are matched
 * case-sensitively, and dispatchEventOnMainThread delivers through the main looper with the
 * dispatcher as host and the given data.
 */
package com.welnetra.mobile.util.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dispatch rules every job rests on (J1–J35). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventDispatcherTest {
	/**
	 * Holds listener names in call order; JUnit makes a new instance per test, so the list starts
	 * empty each time.
	 */
	private final List<String> calls = new ArrayList<>();

	@Test
	public void listenerAddedTwiceIsCalledOnceAndMayRemoveItselfDuringDispatch() {
		final EventDispatcher dispatcher = new EventDispatcher();
		IEventListener once = new IEventListener() {
			public void handleEvent(Event event) {
				calls.add("once");
				dispatcher.removeEventListener(event.type, this);
			}
		};
		IEventListener always = event -> calls.add("always");
		dispatcher.addEventListener("Tracker_TourLoaded", once);
		dispatcher.addEventListener("Tracker_TourLoaded", once);
		dispatcher.addEventListener("Tracker_TourLoaded", always);
		dispatcher.dispatchEvent("Tracker_TourLoaded");
		dispatcher.dispatchEvent("Tracker_TourLoaded");
		dispatcher.dispatchEvent("tracker_tourloaded");
		// Traced: the first dispatch runs once and then always, the second runs only always
		// because once removed itself, and the lower-case type reaches no listener.
		assertEquals(List.of("once", "always", "always"), calls);
	}

	@Test
	public void mainThreadDispatchArrivesFromTheLooperWithHostAndData() {
		EventDispatcher dispatcher = new EventDispatcher();
		List<Event> got = new ArrayList<>();
		dispatcher.addEventListener("Loaded", got::add);
		dispatcher.dispatchEventOnMainThread("Loaded", 42L);
		// Nothing has arrived before the looper is idled, so the event is posted rather than
		// delivered inside the call.
		assertEquals(0, got.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		assertEquals(42L, got.get(0).data);
		assertSame(dispatcher, got.get(0).host);
	}
}
