/*
 * Parses a "tours" XML element into Tour objects and keeps the same objects in four lists, each in
 * its own order: document order, oldest start first, newest start first, and grouped by start
 * year. Parsing appends to the lists and never empties them, so callers reloading data must call
 * clearTours first or every tour appears twice. Once parsing finishes, Loaded is dispatched on the
 * main thread, even when the response had no tours element. An error response dispatches Error
 * instead.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class ToursLoader extends BaseLoader
{
    /**
     * All four lists hold the same Tour instances, so a change made to a tour through one list
     * shows in the others.
     */
    public ArrayList<Tour> toursOldToNew = new ArrayList<Tour>();
    public ArrayList<Tour> toursNewToOld = new ArrayList<Tour>();
    public ArrayList<Tour> toursByYear = new ArrayList<Tour>();
    public ArrayList<Tour> toursInOriginalOrder = new ArrayList<Tour>();
    
    public static final String Loaded = "ToursLoader_Loaded";
    public static final String Error = "ToursLoader_Error";
    
    @Override
    protected void loadErrorXMLWithData(XML xml, Object data) throws Exception
    {
        dispatchEventOnMainThread(Error);
    }
    
    /**
     * Empties all four lists together so their contents stay in step; call this before a reload,
     * because loadFromXMLWithData only appends.
     */
    public void clearTours()
    {
        toursOldToNew.clear();
        toursNewToOld.clear();
        toursByYear.clear();
        toursInOriginalOrder.clear();
    }
    
    /**
     * Liveness is judged against the clock at parse time and stored in isLive. It is not
     * recomputed later, so a loader kept across midnight can report a stale value.
     */
    private boolean tourIsLive(Tour tour)
    {
        Date startDate = new Date(tour.startTime);
        Date finishDate = new Date(tour.finishTime);
        return DateUtils.isDayBetween(new Date(), startDate, finishDate, tour.timezone);
    }
    
    @Override
    protected void loadFromXMLWithData(XML xml, Object data) throws Exception
    {
        // With no tours child the lists are left untouched, but Loaded is still dispatched below.
        XML toursXML = xml.getChild("tours");
        if (toursXML != null)
        {
            Iterator<XML> it = toursXML.getChildrenIterator("tour");
            while (it.hasNext())
            {
                XML tourXML = it.next();
                Tour tour = new Tour();
                tour.tour_id = tourXML.getChildLong("id", 0L);
                tour.name = tourXML.getChildString("name", "");
                // adminName falls back to the name read on the line above, so the two reads must
                // stay in this order.
                tour.adminName = tourXML.getChildString("adminName", tour.name);
                tour.startTime = tourXML.getChildLong("startTime", 0L);
                tour.finishTime = tourXML.getChildLong("finishTime", 0L);
                // date is derived from startTime, so a missing startTime (default 0) gives the
                // epoch, which the year sort then places last.
                tour.date = new Date(tour.startTime);
                tour.timezone = tourXML.getChildInt("timezone", 0);
                tour.nationalityCode = tourXML.getChildString("nationality", "");
                tour.startCity = tourXML.getChildString("startCity", "");
                tour.finishCity = tourXML.getChildString("finishCity", "");
                tour.type = tourXML.getChildString("type", "");
                // Missing elements default to status "public" and hasLiveCoverage true, so an
                // absent element counts as public and covered.
                tour.status = tourXML.getChildString("status", "public");
                tour.numStages = tourXML.getChildLong("numStages", 0L);
                tour.hasLiveCoverage = tourXML.getChildBoolean("hasLiveCoverage", true);
                // Must run after startTime, finishTime and timezone have been filled in, since
                // tourIsLive reads all three.
                tour.isLive = tourIsLive(tour);
                toursOldToNew.add(tour);
                toursInOriginalOrder.add(tour);
                toursNewToOld.add(tour);
                toursByYear.add(tour);
            }
            // Explicit comparisons are used rather than subtracting the long times, which could
            // overflow when cast to int. Collections.sort is stable, so tours with equal start
            // times keep their document order.
            Collections.sort(toursOldToNew, new Comparator<Tour>() {
                public int compare(Tour tour1, Tour tour2)
                {
                    return (tour1.startTime < tour2.startTime ? -1 : (tour1.startTime > tour2.startTime ? 1 : 0));
                }
            });
            Collections.sort(toursNewToOld, new Comparator<Tour>() {
                public int compare(Tour tour1, Tour tour2)
                {
                    return (tour1.startTime < tour2.startTime ? 1 : (tour1.startTime > tour2.startTime ? -1 : 0));
                }
            });
            // Newest year first, then ascending start time within a year
            Collections.sort(toursByYear, new Comparator<Tour>() {
                public int compare(Tour tour1, Tour tour2)
                {
                    // getYear counts years from 1900 in the device's default time zone, not the
                    // tour's. For example, a tour in year Y sorts before one in year Y-1, while
                    // two tours in year Y fall back to ascending startTime.
                    if (tour1.date.getYear() < tour2.date.getYear()) return 1;
                    else if (tour1.date.getYear() > tour2.date.getYear()) return -1;
                    else
                    {
                        return (tour1.startTime < tour2.startTime ? -1 : (tour1.startTime > tour2.startTime ? 1 : 0));
                    }
                }
            });
        }
        dispatchEventOnMainThread(Loaded);
    }
    
}
