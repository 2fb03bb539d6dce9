package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XMLLoaderEvent;

/**
 * Passes the answer for a stage's route file back to the TourLoader that asked for it; data is the
 * stage.
 */
public class StageHandler implements IEventListener
{
	private final TourLoader tourLoader;

	public StageHandler(TourLoader tourLoader)
	{
		this.tourLoader = tourLoader;
	}

	public void handleEvent(Event event)
	{
		XMLLoaderEvent loaderEvent = (XMLLoaderEvent) event;
		if (event.type.equals(XMLLoaderEvent.Loaded)) tourLoader.stageSuccessCallback(loaderEvent.xml, loaderEvent.data);
		else if (event.type.equals(XMLLoaderEvent.Error)) tourLoader.stageErrorCallback(loaderEvent.xml, loaderEvent.data);
	}
}
