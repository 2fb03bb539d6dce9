package com.welnetra.mobile.util.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sends events to the listeners registered for their type. A listener registered twice for a type
 * is called once, and listeners may add or remove listeners while an event is being sent.
 */
public class EventDispatcher implements IEventDispatcher {
	private final HashMap<String, ArrayList<IEventListener>> listeners = new HashMap<>();

	public EventDispatcher() {
	}

	public void addEventListener(String type, IEventListener listener) {
		if (type == null || listener == null) return;
		synchronized (listeners) {
			ArrayList<IEventListener> list = listeners.get(type);
			if (list == null) listeners.put(type, list = new ArrayList<>());
			if (!list.contains(listener)) list.add(listener);
		}
	}

	public void removeEventListener(String type, IEventListener listener) {
		synchronized (listeners) {
			ArrayList<IEventListener> list = listeners.get(type);
			if (list != null) list.remove(listener);
		}
	}

	public void removeAllListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public void dispatchEvent(String type) {
		dispatchEvent(new Event(type));
	}

	/**
	 * Sends the event now, on this thread, to a copy of the listener list.
	 */
	public void dispatchEvent(Event event) {
		if (event == null) return;
		event.host = this;
		List<IEventListener> targets;
		synchronized (listeners) {
			ArrayList<IEventListener> list = listeners.get(event.type);
			if (list == null || list.isEmpty()) return;
			targets = new ArrayList<>(list);
		}
		for (IEventListener listener : targets) {
			listener.handleEvent(event);
		}
	}

	public void dispatchEventOnMainThread(String type) {
		dispatchEventOnMainThread(new Event(type));
	}

	public void dispatchEventOnMainThread(String type, Object data) {
		dispatchEventOnMainThread(new Event(type, data));
	}

	/**
	 * Posts the event to the main looper, so it is sent there after the current task, from any
	 * thread.
	 */
	public void dispatchEventOnMainThread(final Event event) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				dispatchEvent(event);
			}
		});
	}
}
