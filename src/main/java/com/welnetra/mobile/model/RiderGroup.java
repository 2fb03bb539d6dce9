package com.welnetra.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A group on the road: its riders, where it is, and how far it is from the finish (distanceToGo,
 * miles) and behind the lead group (distanceGap in miles, timeGap in ms). The group named
 * "peloton" is the main field; the group named "break" is the breakaway.
 */
public class RiderGroup implements Cloneable
{
	public String name;
	public String fancyName;
	public ArrayList<Rider> riders = new ArrayList<Rider>();
	public GpsState location = new GpsState();
	public double distanceToGo;
	public double distanceGap;
	public long timeGap;
	public double grade;
	public long reportedRiderCount;
	public boolean numRidersUnknown;
	public boolean isLeadGroup;

	private long timestamp;

	public RiderGroup(String name)
	{
		this.name = name;
		this.fancyName = fancyNameFor(name);
	}

	/**
	 * "peloton" gives "Peloton", "chase 1" gives "Chase 1".
	 */
	private static String fancyNameFor(String name)
	{
		if (name == null || name.length() == 0) return "";
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public String getFancyName()
	{
		return (fancyName != null && fancyName.length() > 0) ? fancyName : name;
	}

	public boolean isPeloton()
	{
		return "peloton".equalsIgnoreCase(name);
	}

	public boolean isBreak()
	{
		return "break".equalsIgnoreCase(name);
	}

	public double getDistance()
	{
		return location.distance;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long value)
	{
		timestamp = value;
	}

	public void addRider(Rider rider)
	{
		if (rider != null && !riders.contains(rider)) riders.add(rider);
	}

	/**
	 * Takes everything but the name from another group; the rider list is copied.
	 */
	public void takeDataFrom(RiderGroup other)
	{
		fancyName = other.fancyName;
		if (other.riders != riders)
		{
			riders.clear();
			riders.addAll(other.riders);
		}
		location.copyGpsState(other.location);
		distanceToGo = other.distanceToGo;
		distanceGap = other.distanceGap;
		timeGap = other.timeGap;
		grade = other.grade;
		reportedRiderCount = other.reportedRiderCount;
		numRidersUnknown = other.numRidersUnknown;
		timestamp = other.timestamp;
	}

	@Override
	public RiderGroup clone()
	{
		RiderGroup group = new RiderGroup(name);
		group.takeDataFrom(this);
		group.isLeadGroup = isLeadGroup;
		return group;
	}

	void unloading()
	{
		riders.clear();
	}

	/**
	 * By team (team name, then bib) or, by default, by general classification position.
	 */
	public void sortRidersForDisplay(Boolean byTeam)
	{
		if (byTeam != null && byTeam)
		{
			Collections.sort(riders, new Comparator<Rider>()
			{
				public int compare(Rider lhs, Rider rhs)
				{
					String lhsTeam = (lhs.team != null) ? lhs.team.name : "";
					String rhsTeam = (rhs.team != null) ? rhs.team.name : "";
					int result = lhsTeam.compareToIgnoreCase(rhsTeam);
					if (result != 0) return result;
					return (lhs.bibInt < rhs.bibInt) ? -1 : ((lhs.bibInt > rhs.bibInt) ? 1 : 0);
				}
			});
		}
		else
		{
			Collections.sort(riders, new Rider.RiderPositionCompare());
		}
	}

	public boolean includesLeader()
	{
		for (Rider rider : riders) if (rider.position == 1) return true;
		return false;
	}

	public boolean includesKomLeader()
	{
		for (Rider rider : riders) if (rider.komPosition == 1) return true;
		return false;
	}

	public boolean includesSprintLeader()
	{
		for (Rider rider : riders) if (rider.sprintPosition == 1) return true;
		return false;
	}

	public boolean includesPointsLeader()
	{
		for (Rider rider : riders) if (rider.pointsPosition == 1) return true;
		return false;
	}

	public boolean includesYoungLeader()
	{
		for (Rider rider : riders) if (rider.youngPosition == 1) return true;
		return false;
	}
}
