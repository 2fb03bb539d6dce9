/*
 * Forwards the outcome of a teams request to the TourLoader given at construction, through its
 * success or error callback with the XML and request data.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XMLLoaderEvent;

/**
 * Passes the answer for teams.xml back to the TourLoader that asked for it.
 */
public class TeamsHandler implements IEventListener
{
	private final TourLoader tourLoader;

	public TeamsHandler(TourLoader tourLoader)
	{
		this.tourLoader = tourLoader;
	}

	public void handleEvent(Event event)
	{
		// Every event reaching this listener must be an XMLLoaderEvent; types other than Loaded
		// and Error are ignored.
		XMLLoaderEvent loaderEvent = (XMLLoaderEvent) event;
		if (event.type.equals(XMLLoaderEvent.Loaded)) tourLoader.teamsSuccessCallback(loaderEvent.xml, loaderEvent.data);
		else if (event.type.equals(XMLLoaderEvent.Error)) tourLoader.teamsErrorCallback(loaderEvent.xml, loaderEvent.data);
	}
}
