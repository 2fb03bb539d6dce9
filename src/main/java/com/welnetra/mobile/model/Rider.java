/*
 * Describes one rider with identity fields, race positions and points, fantasy data and a favorite
 * flag. It dispatches events when the favorite changes or the rider is unloaded. The favorite is
 * not a field: it is read from and written to UserDefaults under a key built from the best valid
 * identifier. setUci feeds setNationalityCode and setBirthdayString, which derive nationality,
 * birthday and age, and setBib derives the numeric and zero-free bib forms. includeInSearch
 * matches search text, and the nested comparators give list orders.
 */
package com.welnetra.mobile.model;

import android.annotation.SuppressLint;

import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Rider extends EventDispatcher
{
	public static final String		FavoriteChanged = "Rider_FavoriteChanged";
	public static final String		FantasyChanged = "Rider_FantasyavoriteChanged";
	public static final String 		Unloading = "Rider_Unloading";

	public Rider()
	{
	}

	/**
	 * Copies identity fields only. Positions, points, fantasy data, photos, DNF state and type
	 * keep their defaults, and team and birthday are shared references.
	 */
	public Rider(Rider rhs)
	{
		this.name = rhs.name;
		this.firstName = rhs.firstName;
		this.lastName = rhs.lastName;
		this.fullName = rhs.fullName;
		this.uci = rhs.uci;
		this.uciDataRide = rhs.uciDataRide;
		this.nationalityCode = rhs.nationalityCode;
		this.nationality = rhs.nationality;
		this.birthday = rhs.birthday;
		this.age = rhs.age;
		this.biography = rhs.biography;
		this.heightCM = rhs.heightCM;
		this.weightG = rhs.weightG;
		this.team = rhs.team;
		this.bib = rhs.bib;
		this.bibInt = rhs.bibInt;
		this.bibWithoutZeros = rhs.bibWithoutZeros;
	}
	
	/*package*/ void unloading()
	{
		// Cleared before the event is dispatched, so listeners already see the rider without a
		// fantasy team.
		fantasyTeam = null;
		dispatchEvent(Unloading);
	}

	public static final String	Type_GC = "gc";
	public static final String	Type_Sprints = "sprint";
	public static final String	Type_Mountains = "kom";

	public static final int		Position_START = 0;
	/**
	 * isStillRacing and the "dnf" search treat this position as out of the race. A true
	 * dnfReported flag also counts as out for isStillRacing.
	 */
	public static final int		Position_DNF = 666;

	public String			name = "";
	public String			firstName = "";
	public String			lastName = "";
	public String			fullName = "";
	public String			uci = "";
	public String			uciDataRide = "";
	public String			nationalityCode = "";
	public String			nationality = "";
	public Date		birthday;
	public int				age;
	public String			biography = "";
	public int				heightCM;
	public int				weightG;
	public Team				team;
	public String 			bib = "";
	public int 				bibInt;
	public String 			bibWithoutZeros = "";
	public String []		photosURLs = new String[0];
	public int              dnfStageIndex = -1;
	public String           dnfReason = "";
	public long				position;
	public String			type = "";
	public boolean			dnfReported;
	
	public long			komPosition;
	public long			komPoints;
	public long			sprintPoints;
	public long			sprintPosition;
	public long			combinationPosition;
	public long			combinationPoints;
	public long			pointsPosition;
	public long			pointsPoints;
	
	public long			youngPosition;
	
	public long			stageWins;
	
	public long 		fantasyPoints;
	public long			fantasyPosition;
	public long			fantasyTeamCount;
	public Team			fantasyTeam;
	public boolean		fantasy;
	
	
	public long			timeGap;			// gc time gap
	public long			youngTimeGap;
	public long			totalTime;
	
	public boolean		hideTourData;
	

	public static final String Dnf_Abandon = "abandon";
	public static final String Dnf_Time = "time";
	public static final String Dnf_Crash = "crash";
	public static final String Dnf_Died = "died";
	public static final String Dnf_Disqualified = "disqualified";
	public static final String Dnf_DidNotStart = "didnotstart";
	public static final String Dnf_Unknown = "unknown";



	// ================================================================================================================
	// region Helpers

	public boolean    isStillRacing() { return position != Position_DNF && !dnfReported; }

	public boolean	getFavorite()
	{
		// Reads false when nothing has been stored under the key.
		return UserDefaults.getInstance().getBoolean(favoriteKey(), false);
	}

	public void		setFavorite(boolean value)
	{
		// An unchanged value writes nothing and dispatches no event.
		if (value == getFavorite()) return;

		UserDefaults.getInstance().setBoolean(favoriteKey(), value);
		
		dispatchEvent(FavoriteChanged);
	}


	/**
	 * Prefers uciDataRide, then uci, then fullName. The key, and with it the stored flag, changes
	 * if a preferred identifier becomes valid later.
	 */
	private String	favoriteKey()
	{
		if (uciDataRideIsValid()) return "favorite_" + uciDataRide;
		if (uciIsValid()) return "favorite_" + uci;
		return "favorite_" + fullName;
	}


	public boolean	uciIsValid()
	{
		// Valid means exactly eleven characters that do not end in four zeros.
		if (uci == null || uci.length() != 11) return false;
		if (uci.endsWith("0000")) return false;

		return true;
	}

	public boolean	uciDataRideIsValid()
	{
		if (uciDataRide == null || uciDataRide.length() != 11) return false;
		if (uciDataRide.equals("00000000000")) return false;

		return true;
	}


	/**
	 * Checks in this order: full-name prefix, word prefixes of first and last name, bib,
	 * nationality, code, "dnf", "fav", then team name, returning on the first hit. text must not
	 * be null. The bib check ignores leading zeros and any "#", so "7" and "#7" both match bib
	 * "007".
	 */
	@SuppressLint("DefaultLocale")
	public boolean      includeInSearch(String text)
	{
		if (text.equals("#")) return true;			// "#" matches every rider
		
        if (fullName.toLowerCase().startsWith(text.toLowerCase())) return true;
        
		if (StringUtils.subwordStartsWithStringInsensitive(firstName, text)) return true;
		if (StringUtils.subwordStartsWithStringInsensitive(lastName, text)) return true;
        if (bibWithoutZeros != null && bibWithoutZeros.equals(text)) return true;
		if (bibWithoutZeros != null && bibWithoutZeros.equals(text.replace("#", ""))) return true;

		if (this.nationality != null && StringUtils.subwordStartsWithStringInsensitive(this.nationality, text)) return true;
		if (this.nationalityCode != null && StringUtils.startsWithStringInsensitive(this.nationalityCode, text)) return true;
		if (this.position == Position_DNF && text.toLowerCase().equals("dnf")) return true;
 
		if (getFavorite() && text.toLowerCase().startsWith("fav")) return true;		// fav matches favorites

		if (this.fantasy && text.toLowerCase().startsWith("fav")) return true;		// fav matches fantasy riders

		// match by team name
		if (this.team != null && StringUtils.subwordStartsWithStringInsensitive(this.team.name, text)) return true;
		
		return false;
	}


	public void     setBib(String value)
	{
		this.bib = value;
		if (value.length() > 0)
		{
			// value must be all digits, or parseInt throws. For example, "007" gives bibInt 7 and
			// bibWithoutZeros "7". An empty value keeps the earlier derived fields.
			this.bibInt = Integer.parseInt(this.bib);
			this.bibWithoutZeros = "" + this.bibInt;
		}
	}
	
	
	public void     setUci(String value)
	{
		this.uci = value;
		// An eleven-character UCI is split into a three-character nationality code and an
		// eight-digit birth date. For example, "ABC19900315" gives "ABC" and 15 March 1990.
		if (this.uci.length() == 11)
		{
			this.setNationalityCode(this.uci.substring(0, 3));
			this.setBirthdayString(this.uci.substring(3));
		}
	}
	
	
	public void     setNationalityCode(String value)
	{
		if (value.length() != 3) return;
		this.nationalityCode = value;
		this.nationality = Nationalities.nationalityForCode(this.nationalityCode);
	}
	
	
	public void     setBirthdayString(String value)
	{
		// Expects yyyymmdd. Non-digit parts throw before anything is set, and the catch leaves
		// birthday and age unchanged.
		if (value.length() != 8) return;
		try
		{
			int			y = Integer.parseInt(value.substring(0, 4));
			int			m = Integer.parseInt(value.substring(4, 6));
			int			d = Integer.parseInt(value.substring(6, 8));
			Calendar  c = new GregorianCalendar();
			// Calendar months start at 0, hence m - 1.
			c.set(y, m - 1, d);
			this.birthday = c.getTime();
			
			Calendar  now = new GregorianCalendar();
			
			// Counts full years. Someone born on 15 March who is checked on 10 March of a later
			// year gets the year difference minus one, because the birthday has not come yet that
			// year.
			int     age = now.get(Calendar.YEAR) - c.get(Calendar.YEAR);
			if (now.get(Calendar.MONTH) < c.get(Calendar.MONTH))
				age--;
			else if (now.get(Calendar.MONTH) == c.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < c.get(Calendar.DAY_OF_MONTH))
				age--;
			
			this.age = age;
		}
		catch (Exception e) {}
	}
	
	

	public static class RiderNameCompare implements java.util.Comparator<Rider>
	{
		public int compare(Rider lhs, Rider rhs)
		{
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	}


	/**
	 * Lower position first, with ties ordered by last name ignoring case.
	 */
	public static class RiderPositionCompare implements java.util.Comparator<Rider>
	{
		public int compare(Rider lhs, Rider rhs)
		{
			if (lhs.position == rhs.position) return lhs.lastName.compareToIgnoreCase(rhs.lastName);
			return lhs.position < rhs.position ? -1 : 1;
		}
	}


	public static class RiderBibCompare implements java.util.Comparator<Rider>
	{
		public int compare(Rider lhs, Rider rhs)
		{
			if (lhs.bibInt == rhs.bibInt) return lhs.name.compareToIgnoreCase(rhs.name);
			return lhs.bibInt < rhs.bibInt ? -1 : 1;
		}
	}
	
	
	/**
	 * Most stage wins first, with ties ordered by name.
	 */
	public static class RiderStageWinsCompare implements java.util.Comparator<Rider>
	{
		public int compare(Rider lhs, Rider rhs)
		{
			if (lhs.stageWins == rhs.stageWins) return lhs.name.compareToIgnoreCase(rhs.name);
			return lhs.stageWins < rhs.stageWins ? 1 : -1;
		}
	}

	// endregion

}
