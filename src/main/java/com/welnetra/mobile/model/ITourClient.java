package com.welnetra.mobile.model;

/**
 * Something that shows one tour; ITourClientUtils keeps it given the tracker's current tour.
 */
public interface ITourClient
{
	void setTour(Tour tour);
}
