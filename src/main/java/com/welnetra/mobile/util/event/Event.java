package com.welnetra.mobile.util.event;

/**
 * An event: its type (matched by exact string), optional data, and the dispatcher that sent it,
 * set by the dispatcher when it sends the event.
 */
public class Event {
	public String type;
	public Object data;
	public Object host;

	public Event(String type) {
		this.type = type;
	}

	public Event(String type, Object data) {
		this.type = type;
		this.data = data;
	}
}
