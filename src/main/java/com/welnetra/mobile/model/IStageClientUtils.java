package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.IdentityHashMap;

/**
 * Keeps clients given today's stage of the tracker's tour (or, with useTodaysStageOrFirst, the
 * first stage when no stage is today): the client gets the stage now and again when a tour loads
 * or today's stage changes, and null when the tour unloads. Passing false stops that.
 */
public class IStageClientUtils
{
	private static class Binding implements IEventListener
	{
		IStageClient client;
		boolean orFirst;
		Tour tour;
		Stage stage;

		public void handleEvent(Event event)
		{
			update(event.type.equals("Tracker_TourUnloaded") ? null : Tracker.getInstance().tour, false);
		}

		void update(Tour newTour, boolean always)
		{
			if (newTour != tour)
			{
				if (tour != null) tour.removeEventListener(Tour.TodaysStageChanged, this);
				tour = newTour;
				if (tour != null) tour.addEventListener(Tour.TodaysStageChanged, this);
			}
			Stage newStage = null;
			if (tour != null)
			{
				newStage = tour.todaysStage;
				if (newStage == null && orFirst) newStage = tour.getFirstStage();
			}
			if (!always && newStage == stage) return;
			stage = newStage;
			client.setStage(newStage);
		}

		void stop()
		{
			Tracker tracker = Tracker.getInstance();
			tracker.removeEventListener("Tracker_TourLoaded", this);
			tracker.removeEventListener("Tracker_TourUnloaded", this);
			if (tour != null) tour.removeEventListener(Tour.TodaysStageChanged, this);
			tour = null;
		}
	}

	private static final IdentityHashMap<IStageClient, Binding> bindings = new IdentityHashMap<IStageClient, Binding>();

	public static void useTodaysStage(IStageClient client, boolean use)
	{
		use(client, use, false);
	}

	public static void useTodaysStageOrFirst(IStageClient client, boolean use)
	{
		use(client, use, true);
	}

	private static void use(IStageClient client, boolean use, boolean orFirst)
	{
		Binding binding;
		synchronized (bindings)
		{
			binding = bindings.remove(client);
		}
		if (binding != null) binding.stop();
		if (!use) return;

		binding = new Binding();
		binding.client = client;
		binding.orFirst = orFirst;
		synchronized (bindings)
		{
			bindings.put(client, binding);
		}
		Tracker tracker = Tracker.getInstance();
		tracker.addEventListener("Tracker_TourLoaded", binding);
		tracker.addEventListener("Tracker_TourUnloaded", binding);
		binding.update(tracker.tour, true);
	}
}
