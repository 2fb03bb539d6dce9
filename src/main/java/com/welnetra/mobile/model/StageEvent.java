package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;

/**
 * An event about one stage; data holds what was loaded, if anything.
 */
public class StageEvent extends Event
{
	public Stage stage;

	public StageEvent(Stage stage, String type)
	{
		super(type);
		this.stage = stage;
	}

	public StageEvent(Stage stage, String type, Object data)
	{
		super(type, data);
		this.stage = stage;
	}
}
