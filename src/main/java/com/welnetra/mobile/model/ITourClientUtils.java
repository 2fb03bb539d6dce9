package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.IdentityHashMap;

/**
 * Keeps clients given the tracker's current tour: useTour(client, true) gives the client the tour
 * now and again whenever a tour loads (null when it unloads); useTour(client, false) stops that.
 */
public class ITourClientUtils
{
	private static final IdentityHashMap<ITourClient, IEventListener> listeners = new IdentityHashMap<ITourClient, IEventListener>();

	public static void useTour(final ITourClient client, boolean use)
	{
		Tracker tracker = Tracker.getInstance();
		IEventListener listener;
		synchronized (listeners)
		{
			listener = listeners.remove(client);
		}
		if (listener != null)
		{
			tracker.removeEventListener("Tracker_TourLoaded", listener);
			tracker.removeEventListener("Tracker_TourUnloaded", listener);
		}
		if (!use) return;

		listener = new IEventListener()
		{
			public void handleEvent(Event event)
			{
				client.setTour(event.type.equals("Tracker_TourLoaded") ? Tracker.getInstance().tour : null);
			}
		};
		synchronized (listeners)
		{
			listeners.put(client, listener);
		}
		tracker.addEventListener("Tracker_TourLoaded", listener);
		tracker.addEventListener("Tracker_TourUnloaded", listener);
		client.setTour(tracker.tour);
	}
}
