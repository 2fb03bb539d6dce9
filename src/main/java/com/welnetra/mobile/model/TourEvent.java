package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;

/**
 * An event about one tour; data holds what was loaded, if anything.
 */
public class TourEvent extends Event
{
	public Tour tour;

	public TourEvent(Tour tour, String type)
	{
		super(type);
		this.tour = tour;
	}

	public TourEvent(Tour tour, String type, Object data)
	{
		super(type, data);
		this.tour = tour;
	}
}
