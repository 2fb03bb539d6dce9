package com.welnetra.mobile.util.event;

/**
 * Receives the events that an EventDispatcher sends to the types it was registered for.
 */
public interface IEventListener {
	void handleEvent(Event event);
}
