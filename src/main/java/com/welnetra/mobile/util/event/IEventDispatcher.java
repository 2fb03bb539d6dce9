package com.welnetra.mobile.util.event;

/**
 * What a class offers when it sends events, either itself or through an EventDispatcher it owns.
 */
public interface IEventDispatcher {
	void addEventListener(String type, IEventListener listener);
	void removeEventListener(String type, IEventListener listener);
}
