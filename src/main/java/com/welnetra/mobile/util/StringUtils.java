/*
 * Static string helpers for the app: version comparison, path and URL handling, query-string
 * parsing, localized formatting of durations, distances, speeds, temperatures, dates and names, a
 * character-substitution codec, and HMAC signing. The public static fields metric and
 * localeOverride act as global settings. Unit formatters read metric unless they are handed an
 * explicit flag, and formatDate reads localeOverride. User-visible words come from string
 * resources through the getResourceString wrappers, which delegate to ResourceUtils, and tokens
 * like $COUNT$ or $NUMBER$ are substituted into them. Each overload family funnels into one
 * full-argument method that holds the logic, so behaviour changes belong there.
 */
package com.welnetra.mobile.util;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

	/**
	 * Global unit switch: true gives metric output from every formatter that does not take its own
	 * blnMetric argument. Changing it affects all later calls app-wide.
	 */
	public static boolean metric = true;
	/**
	 * When non-null, formatDate builds its SimpleDateFormat with this locale; otherwise the device
	 * default locale is used.
	 */
	public static Locale localeOverride = null;

	/**
	 * Splits on literal dots (the regex escape is needed because split takes a pattern) and
	 * compares numerically part by part. For example, "1.10" against "1.9" gives 1, and "1.0"
	 * against "1" also gives 1 because the longer list wins once the shared parts tie.
	 */
	public static int compareVersions(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		return compareVersionParts(parts1, parts2);
	}

	/**
	 * Recursive comparison that strips the first element on each call. Non-numeric parts parse to
	 * 0, so "1.beta" compares equal to "1.0". Arrays that are empty on both sides compare equal,
	 * and an exhausted side is smaller.
	 */
	private static int compareVersionParts(String[] parts1, String[] parts2) {
		if ((parts1.length == 0) && (parts2.length == 0))
			return 0;
		if ((parts1.length == 0) && (parts2.length > 0))
			return -1;
		if ((parts1.length > 0) && (parts2.length == 0))
			return 1;

		long part1 = parseLong(parts1[0], 0);
		long part2 = parseLong(parts2[0], 0);
		if (part1 < part2)
			return -1;
		if (part1 > part2)
			return 1;

		return compareVersionParts(Arrays.copyOfRange(parts1, 1, parts1.length), Arrays.copyOfRange(parts2, 1, parts2.length));
	}

	/**
	 * Returns the first path segment after one optional leading slash. For example, "/a/b/c" gives
	 * "a", and "a" gives "a". A null or empty path gives null.
	 */
	public static String navigateToPathHead(String strPath) {
		if ((strPath == null) || (strPath.length() == 0))
			return null;
		if (strPath.startsWith("/"))
			strPath = strPath.substring(1);
		if (strPath.indexOf("/") >= 0)
			strPath = strPath.substring(0, strPath.indexOf("/"));
		return strPath;
	}

	/**
	 * Returns everything after the first segment. For example, "/a/b/c" gives "b/c", while a
	 * single segment such as "/a" has no tail and gives null.
	 */
	public static String navigateToPathTail(String strPath) {
		if ((strPath == null) || (strPath.length() == 0))
			return null;
		if (strPath.startsWith("/"))
			strPath = strPath.substring(1);
		if (strPath.indexOf("/") >= 0)
			return strPath.substring(strPath.indexOf("/") + 1);
		return null;
	}

	/**
	 * With no slash, lastIndexOf returns -1, so the whole string is returned.
	 */
	public static String filenameFromPath(String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * Precondition: the path must contain a slash, otherwise substring(0, -1) throws
	 * StringIndexOutOfBoundsException. "a/b/c" gives "a/b".
	 */
	public static String pathByDeletingLastPathComponent(String path) {
		return path.substring(0, path.lastIndexOf("/"));
	}

	public static String pathByAppendingPathComponent(String prefix, String suffix) {
		return prefix + "/" + suffix;
	}

	/**
	 * Case-insensitive scheme check. A null argument throws NullPointerException.
	 */
	public static boolean isHttpOrHttps(String strString) {
		strString = strString.toLowerCase();
		return (strString.startsWith("http://") || strString.startsWith("https://"));
	}

	public static boolean arrayOfStringsContainsString(String[] stringArray, String string) {
		for (String element : stringArray)
			if (element.equals(string)) return true;
		return false;
	}

	/**
	 * Join built on appendWithSeparator, so empty elements are skipped rather than producing
	 * doubled separators, and an empty array gives "".
	 */
	public static String fromArrayOfStringsWithSeparator(String[] stringArray, String separator) {
		String strRet = "";
		for (String element : stringArray)
			strRet = appendWithSeparator(strRet, element, separator);
		return strRet;
	}

	/**
	 * Round-trips through a comma-joined string. Elements that themselves contain commas are split
	 * into several elements, and empty strings vanish. For example, ["a","b"] plus "c" gives
	 * ["a","b","c"].
	 */
	public static String[] appendStringToArrayOfStrings(String[] stringArray, String string) {
		String strArray = fromArrayOfStringsWithSeparator(stringArray, ",");
		strArray = appendWithSeparator(strArray, string, ",");
		stringArray = strArray.split(",");
		return stringArray;
	}

	/**
	 * Removes every equal occurrence, not just the first, and preserves the order of the rest. The
	 * result is a new array.
	 */
	public static String[] removeStringFromArrayOfStrings(String[] stringArray, String string) {
		ArrayList<String> alNewStrings = new ArrayList<String>();
		for (String element : stringArray)
			if (!element.equals(string))
				alNewStrings.add(element);
		String[] newStringArray = new String[alNewStrings.size()];
		for (int n = 0; n < newStringArray.length; n++)
			newStringArray[n] = alNewStrings.get(n);
		return newStringArray;
	}

	/**
	 * Masks off the alpha byte and prints six uppercase hex digits. For example, 0xFF336699 gives
	 * "#336699".
	 */
	public static String intToHexColor(int intColor) {
		int rgb = intColor & 0x00FFFFFF;
		String hexColor = String.format("#%06X", rgb);
		return hexColor;
	}

	public static String formatMillisWithWords(long millis) {
		return formatMillisWithWords(millis, true);
	}

	/**
	 * Always shows hours and minutes; only the seconds part is optional.
	 */
	public static String formatMillisWithWords(long millis, boolean seconds) {
		return formatMillisWithWords(millis, true, true, seconds);
	}

	@SuppressLint("SuspiciousIndentation")
	public static String formatMillisWithWords(long millis, boolean hours, boolean minutes, boolean seconds) {
		long millisDays = millis;
		long millisHours = (millis % Conversions.MillisecondsPerDay);
		long millisMinutes = (millis % Conversions.MillisecondsPerHour);
		long millisSeconds = (millis % Conversions.MillisecondsPerMinute);

		long days = Conversions.millisecondsToDays(millisDays);
		long hrs = Conversions.millisecondsToHours(millisHours);
		long mins = Conversions.millisecondsToMinutes(millisMinutes);
		long secs = Conversions.millisecondsToSeconds(millisSeconds);

		String time = "";

		// Days are always included when non-zero. Counts of two or more use the $COUNT$ template;
		// exactly one uses the singular resource.
		if (days >= 2)
			time = getResourceString(R.string.time_n_days, "$COUNT$", "" + days);
		else if (days == 1)
			time = getResourceString(R.string.time_1_day);

		if (hours) {
			if (hrs >= 2)
				time = appendWithSeparator(time, getResourceString(R.string.time_n_hours, "$COUNT$", "" + hrs), ", ");
			else if (hrs == 1)
				time = appendWithSeparator(time, getResourceString(R.string.time_1_hour), ", ");
		}
		if (minutes) {
			if (mins >= 2)
				time = appendWithSeparator(time, getResourceString(R.string.time_n_minutes, "$COUNT$", "" + mins), ", ");
			else if (mins == 1)
				time = appendWithSeparator(time, getResourceString(R.string.time_1_minute), ", ");
		}
		if (seconds) {
			if (secs >= 2)
				time = appendWithSeparator(time, getResourceString(R.string.time_n_seconds, "$COUNT$", "" + secs), ", ");
			else if (secs == 1)
				time = appendWithSeparator(time, getResourceString(R.string.time_1_second), ", ");
		}

		return time;
	}

	public static String encodeURL(String url) {
		try {
			URL u = new URL(url);
			URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
			url = uri.toASCIIString();
		} catch (Exception ex) {
			// Do nothing
		}
		return url;
	}

	/**
	 * Substring match: the input is lowercased and stripped of spaces, then checked against each
	 * list entry. A hit inside a longer, harmless word also returns true.
	 */
	public static boolean stringIncludesBadWord(String strText) {
		String[] strBadWords = "anal,anus,arse,ass,ballsack,balls,bastard,bitch,biatch,bloody,blowjob,blow job,bollock,bollok,boner,boob,bugger,bum,butt,buttplug,clitoris,cock,coon,crap,cunt,damn,dick,dildo,dyke,fag,feck,fellate,fellatio,felching,fuck,f u c k,fudgepacker,fudge packer,flange,Goddamn,God damn,hell,homo,jerk,jizz,knobend,knob end,labia,lmao,lmfao,muff,nigger,nigga,omg,penis,piss,poop,prick,pube,pussy,queer,scrotum,sex,shit,shit,sh1t,slut,smegma,spunk,tit,tosser,turd,twat,vagina,wank,whore,wtf,fart".split(",");
		for (String strBadWord : strBadWords) {
			String strTest = strText.toLowerCase().replaceAll(" ", "");
			if (strTest.contains(strBadWord))
				return true;
		}
		return false;
	}

	public static boolean stringIsEmail(String strText) {
		return strText.matches("^.+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*$");
	}

	public static boolean containsStringInsensitive(String string, String stringToFind) {
		return string.toLowerCase().contains(stringToFind.toLowerCase());
	}

	public static boolean startsWithStringInsensitive(String string, String stringStart) {
		return string.toLowerCase().startsWith(stringStart.toLowerCase());
	}

	/**
	 * Each separator character is tried separately, splitting the whole string on it. Because
	 * split takes a regex, a separator such as '.' or '|' acts as a pattern, not a literal.
	 */
	public static boolean subwordStartsWithStringInsensitiveWithSeparators(String string, String stringStart, String separators) {
		for (int n = 0; n < separators.length(); n++) {
			String[] nameWords = string.split("" + separators.charAt(n));
			for (String strWord : nameWords)
				if (strWord.toLowerCase().startsWith(stringStart.toLowerCase()))
					return true;
		}
		return false;
	}

	public static boolean subwordStartsWithStringInsensitive(String string, String stringStart) {
		return subwordStartsWithStringInsensitiveWithSeparators(string, stringStart, " ");
	}

	/**
	 * Strips every leading '0', so "007" gives "7" and "000" gives "".
	 */
	public static String removeLeadingZeros(String strString) {
		if (strString == null)
			return null;
		while ((strString.length() > 0) && (strString.startsWith("0")))
			strString = strString.substring(1);
		return strString;
	}

	/**
	 * Any parse failure, including null or blank input, returns the supplied default instead of
	 * throwing.
	 */
	public static long parseLong(String strValue, long lnDefaultValue) {
		try {
			return Long.parseLong(strValue);
		} catch (Exception ex) {
			return lnDefaultValue;
		}
	}

	public static int parseInt(String strValue, int nDefaultValue) {
		try {
			return Integer.parseInt(strValue);
		} catch (Exception ex) {
			return nDefaultValue;
		}
	}

	/**
	 * Commas are turned into dots first, so "1,5" parses as 1.5. Input with both grouping commas
	 * and a decimal dot, such as "1,000.5", fails and returns the default.
	 */
	public static double parseDouble(String strValue, double fltDefaultValue) {
		try {
			return Double.parseDouble(strValue.replace(",", "."));
		} catch (Exception ex) {
			return fltDefaultValue;
		}
	}

	public static String getResourceString(int nResourceID, String[] strings, String[] replacements) {
		return ResourceUtils.getResourceString(nResourceID, strings, replacements);
	}

	public static String getResourceString(int nResourceID, String string, String replacement) {
		return ResourceUtils.getResourceString(nResourceID, string, replacement);
	}

	public static String getResourceString(int nResourceID, String string, long replacement) {
		return ResourceUtils.getResourceString(nResourceID, string, replacement);
	}

	public static String getResourceString(int nResourceID) {
		return ResourceUtils.getResourceString(nResourceID);
	}

	public static String getResourceString(int nResourceID, String strings) {
		return ResourceUtils.getResourceString(nResourceID, strings);
	}

	public static String getResourceString(String strResourceID) {
		return ResourceUtils.getResourceString(strResourceID);
	}

	public static String getResourceString(String strResourceID, String strings) {
		return ResourceUtils.getResourceString(strResourceID, strings);
	}

	public static boolean hasPrefix(String string, String prefix) {
		return string.startsWith(prefix);
	}

	public static boolean hasSuffix(String string, String prefix) {
		return string.endsWith(prefix);
	}

	/**
	 * Left-pads with zeros to nDigits characters. For example, addZeros(7, 3) gives "007", and a
	 * number already that long is unchanged.
	 */
	public static String addZeros(long lnNumber, long nDigits) {
		String strNumber = Long.toString(lnNumber);
		while (strNumber.length() < nDigits)
			strNumber = "0" + strNumber;
		return strNumber;
	}

	/**
	 * Joins only when both sides are non-empty. An empty or null base returns strAppend as given,
	 * which may itself be null.
	 */
	public static String appendWithSeparator(String strBase, String strAppend, String strSeparator) {
		if ((strBase == null) || (strBase.length() == 0))
			return strAppend;
		if ((strAppend == null) || (strAppend.length() == 0))
			return strBase;
		return strBase + strSeparator + strAppend;
	}

	public static String dotAndSpaces() {
		return " " + getResourceString(R.string.string_utils_dot) + " ";
	}

	/**
	 * Same null and empty rules as appendWithSeparator, but the separator is the localized dot
	 * resource padded by spaces.
	 */
	public static String appendWithDot(String strBase, String strAppend) {
		if ((strBase == null) || (strBase.length() == 0))
			return strAppend;
		if ((strAppend == null) || (strAppend.length() == 0))
			return strBase;
		return strBase + dotAndSpaces() + strAppend;
	}

	/**
	 * The two appended pieces are joined first, so an empty middle piece does not leave a doubled
	 * dot.
	 */
	public static String appendWithDot(String strBase, String strFirstAppend, String strSecondAppend) {
		return appendWithDot(strBase, appendWithDot(strFirstAppend, strSecondAppend));
	}

	/**
	 * In imperial mode, total inches are split into whole feet and leftover inches. For example,
	 * 70 inches gives 5 feet and 10 inches.
	 */
	public static String formatHeight(int nCentimeters) {
		String strHeight = "";
		if (metric)
			strHeight = getResourceString(R.string.height_cm).replace("$NUMBER$", "" + nCentimeters);
		else {
			strHeight = getResourceString(R.string.height_feet_inches);
			int nInches = Conversions.centimetersToInches(nCentimeters);
			int nFeet = nInches / 12;
			nInches = nInches % 12;
			strHeight = strHeight.replace("$FEET$", "" + nFeet);
			strHeight = strHeight.replace("$INCHES$", "" + nInches);
		}
		return strHeight;
	}

	/**
	 * Metric output uses integer division, so 75,500 g shows as 75 and the fraction is truncated,
	 * not rounded.
	 */
	public static String formatWeight(int nGrams) {
		String strWeight = "";
		if (metric)
			strWeight = getResourceString(R.string.weight_kg).replace("$NUMBER$", "" + nGrams / 1000);
		else
			strWeight = getResourceString(R.string.weight_lbs).replace("$NUMBER$", "" + Conversions.gramsToPounds(nGrams));
		return strWeight;
	}

	public static String formatDistance(double fltMiles) {
		return formatDistance(fltMiles, false, false);
	}

	public static String formatDistance(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm) {
		return formatDistance(fltMiles, blnIncludeUnits, blnLongForm, 1);
	}

	public static String formatDistance(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm, int nNumberDecimals) {
		return formatDistance(fltMiles, blnIncludeUnits, blnLongForm, nNumberDecimals, metric);
	}

	/**
	 * Converts to kilometres when metric, then formats to the requested decimals. The singular
	 * kilometre word is chosen when the formatted text parses back to exactly 1, so 0.96 km at one
	 * decimal ("1.0") is singular. parseDouble's comma handling covers locales whose decimal
	 * separator is a comma.
	 */
	public static String formatDistance(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm, int nNumberDecimals, boolean blnMetric) {
		String strDistance = getFormattedString(blnMetric ? Conversions.milesToKilometers(fltMiles) : fltMiles, nNumberDecimals);
		if (blnIncludeUnits) {
			if (blnMetric)
				strDistance += " " + getResourceString(parseDouble(strDistance, 0) == 1 ? R.string.kilometer_short : R.string.kilometers_short);
			else
				strDistance += " " + getResourceString(blnLongForm ? R.string.miles : R.string.miles_short);
		}
		return strDistance;
	}

	/**
	 * Builds a DecimalFormat pattern of "0" plus the requested number of decimal zeros. For
	 * example, 2 gives "0.00", so 3.14159 formats as "3.14", while 0 or less gives "0" and rounds
	 * to a whole number. The separator follows the default locale.
	 */
	private static String getFormattedString(double fltNumber, int nDecimalsToShow) {
		String strFormat = "0";
		if (nDecimalsToShow > 0) {
			strFormat += ".";
			while (nDecimalsToShow > 0) {
				strFormat += "0";
				nDecimalsToShow--;
			}
		}
		DecimalFormat df = new DecimalFormat(strFormat);
		return df.format(fltNumber);
	}

	public static String formatDistanceOnRoute(double fltMiles) {
		return formatDistanceOnRoute(fltMiles, false, false);
	}

	public static String formatDistanceOnRoute(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm) {
		return formatDistanceOnRoute(fltMiles, blnIncludeUnits, blnLongForm, 1);
	}

	public static String formatDistanceOnRoute(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm, int nNumberDecimals) {
		return formatDistanceOnRoute(fltMiles, blnIncludeUnits, blnLongForm, nNumberDecimals, metric);
	}

	/**
	 * Unlike formatDistance, the metric unit is placed before the number, and the whole string
	 * goes through capitalize, which uppercases the first character and lowercases the rest.
	 */
	public static String formatDistanceOnRoute(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm, int nNumberDecimals, boolean blnMetric) {
		String strDistance = getFormattedString(blnMetric ? Conversions.milesToKilometers(fltMiles) : fltMiles, nNumberDecimals);
		if (blnIncludeUnits) {
			if (blnMetric)
				strDistance = capitalize(getResourceString(R.string.kilometer_short) + " " + strDistance);
			else
				strDistance += " " + getResourceString(blnLongForm ? R.string.miles : R.string.miles_short);
		}
		return strDistance;
	}

	public static String formatLength(double fltMiles) {
		return formatLength(fltMiles, false, false);
	}

	public static String formatLength(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm) {
		return formatLength(fltMiles, blnIncludeUnits, blnLongForm, 1);
	}

	public static String formatLength(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm, int nNumberDecimals) {
		return formatLength(fltMiles, blnIncludeUnits, blnLongForm, nNumberDecimals, metric);
	}

	public static String formatLength(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm, int nNumberDecimals, boolean blnMetric) {
		String strDistance = getFormattedString(blnMetric ? Conversions.milesToKilometers(fltMiles) : fltMiles, nNumberDecimals);
		if (blnIncludeUnits) {
			if (blnMetric)
				strDistance += " " + getResourceString(parseDouble(strDistance, 0) == 1 ? R.string.kilometer_short : R.string.kilometers_short);
			else
				strDistance += " " + getResourceString(blnLongForm ? R.string.miles : R.string.miles_short);
		}
		return strDistance;
	}

	public static String formatLengthInFeet(double fltMiles) {
		return formatLengthInFeet(fltMiles, false, false);
	}

	public static String formatLengthInFeet(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm) {
		return formatLengthInFeet(fltMiles, blnIncludeUnits, blnLongForm, metric);
	}

	/**
	 * Metric output is metres (kilometres × 1000) and imperial output is feet, both rounded to
	 * whole numbers. The short unit is appended with no space, and the long form gets a space.
	 */
	public static String formatLengthInFeet(double fltMiles, boolean blnIncludeUnits, boolean blnLongForm, boolean blnMetric) {
		double fltLength = blnMetric ? Conversions.milesToKilometers(fltMiles) * 1000.0 : Conversions.milesToFeet(fltMiles);
		String strDistance = getFormattedString(fltLength, 0);
		if (blnIncludeUnits) {
			if (blnLongForm)
				strDistance += " " + getResourceString(blnMetric ? R.string.meters : R.string.feet);
			else
				strDistance += "" + getResourceString(blnMetric ? R.string.meters_short : R.string.feet_short);
		}
		return strDistance;
	}

	/**
	 * The input is always in feet. Metric divides by feet-per-metre, so 1000 ft gives "305". The
	 * "#" pattern rounds to a whole number.
	 */
	public static String formatElevation(double fltFeet, boolean blnIncludeUnits, boolean blnLongForm) {
		DecimalFormat df = new DecimalFormat("#");
		if (metric) {
			if (blnIncludeUnits)
				return df.format(fltFeet / 3.2808399) + (blnLongForm ? " " : "") + getResourceString(blnLongForm ? R.string.meters : R.string.meters_short);
			else
				return df.format(fltFeet / 3.2808399);
		} else {
			if (blnIncludeUnits)
				return df.format(fltFeet) + " " + getResourceString(blnLongForm ? R.string.feet : R.string.feet_short);
			else
				return df.format(fltFeet);
		}
	}

	/**
	 * Divides miles per hour by miles per kilometre to get km/h. The "#.#" pattern keeps at most
	 * one decimal and drops a trailing zero, so 10 mph gives "16.1" and 20 mph gives "32.2".
	 */
	public static String formatSpeed(double fltMPH, boolean blnIncludeUnits) {
		DecimalFormat df = new DecimalFormat("#.#");
		if (metric) {
			if (blnIncludeUnits)
				return df.format(fltMPH / 0.621371192237) + " " + getResourceString(R.string.kph);
			else
				return df.format(fltMPH / 0.621371192237);
		} else {
			if (blnIncludeUnits)
				return df.format(fltMPH) + " " + getResourceString(R.string.mph);
			else
				return df.format(fltMPH);
		}
	}

	/**
	 * Same conversion as formatSpeed, but "#" rounds to a whole number: 10 mph gives "16".
	 */
	public static String formatSpeedDecimal(double fltMPH, boolean blnIncludeUnits) {
		DecimalFormat df = new DecimalFormat("#");
		if (metric) {
			if (blnIncludeUnits)
				return df.format(fltMPH / 0.621371192237) + " " + getResourceString(R.string.kph);
			else
				return df.format(fltMPH / 0.621371192237);
		} else {
			if (blnIncludeUnits)
				return df.format(fltMPH) + " " + getResourceString(R.string.mph);
			else
				return df.format(fltMPH);
		}
	}

	/**
	 * Input is a fraction. For example, 0.055 becomes "5.5%".
	 */
	public static String formatGrade(double fltGrade) {
		return new DecimalFormat("#.#").format(fltGrade * 100) + "%";
	}

	public static String formatGradeWithSpace(double fltGrade) {
		return new DecimalFormat("#.#").format(fltGrade * 100) + " %";
	}

	/**
	 * With the word requested, exactly one point uses the singular resource; every other count,
	 * including zero, uses the $COUNT$ template.
	 */
	public static String formatPoints(long nPoints, boolean blnPointsWord, boolean blnLong) {
		if (blnPointsWord)
			if (nPoints == 1)
				return getResourceString(blnLong ? R.string.one_point : R.string.one_point_short);
			else
				return getResourceString(blnLong ? R.string.n_points : R.string.n_points_short, "$COUNT$", "" + nPoints);
		else
			return "" + nPoints;
	}

	/**
	 * The cast truncates toward zero instead of rounding, so 21.9 shows as 21.
	 */
	public static String formatTemperature(double fltTemperatureInFahrenheit) {
		double fltTemperature = metric ? Conversions.fahrenheitToCelsius(fltTemperatureInFahrenheit) : fltTemperatureInFahrenheit;
		return "" + (int)fltTemperature + (metric ? "℃" : "℉");
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date dateTime, String strFormat) {
		strFormat = strFormat.replace(" zzz", "");
		SimpleDateFormat sdfNew = localeOverride != null ? new SimpleDateFormat(strFormat, localeOverride) : new SimpleDateFormat(strFormat);
		return sdfNew.format(dateTime);
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date dateTime, int nFormatID) {
		String strFormat = getResourceString(nFormatID);
		return formatDate(dateTime, strFormat);
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(long lnDateTime, String strFormat) {
		Date dateTime = new Date(lnDateTime);
		return formatDate(dateTime, strFormat);
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(long lnDateTime, int nFormatID) {
		String strFormat = getResourceString(nFormatID);
		return formatDate(lnDateTime, strFormat);
	}

	/**
	 * The resource is a comma-separated suffix list. A single entry is used for every number.
	 * Otherwise the number indexes the list directly when it is smaller than the list length, and
	 * with ten or more entries larger numbers use their last digit. For example, 23 with ten
	 * entries takes entry 3. In any other case the plain number is returned.
	 */
	public static String formatOrdinalNumber(long nNumber) {
		String strOrdinals = getResourceString(R.string.ordinal_number_suffixes);
		if (strOrdinals.length() == 0)
			return "" + nNumber;
		String[] strSuffixes = strOrdinals.split(",");
		if (strSuffixes.length == 1)
			return nNumber + strSuffixes[0];
		else {
			if (nNumber < strSuffixes.length)
				return nNumber + strSuffixes[(int)nNumber];
			else if (strSuffixes.length >= 10)
				return nNumber + strSuffixes[(int)(nNumber % 10)];
		}
		return "" + nNumber;
	}

	public static String formatTimeOrGap(long lnTime, long lnGapTime) {
		return formatTimeOrGap(lnTime, lnGapTime, true);
	}

	/**
	 * Zero for both values gives "". A non-zero gap wins over the time and is prefixed with "+",
	 * so gap 5000 shows as "+0:05".
	 */
	public static String formatTimeOrGap(long lnTime, long lnGapTime, boolean blnZeroMinutes) {
		String strTime = "";
		if ((lnTime == 0) && (lnGapTime == 0))
			strTime = "";
		else if (lnGapTime == 0)
			strTime = formatTimeFromMillis(lnTime, blnZeroMinutes);
		else
			strTime = "+" + formatTimeFromMillis(lnGapTime, blnZeroMinutes);
		return strTime;
	}

	public static String timeOrGapForTimeAndGapWithTenths(long lnTime, long lnGapTime) {
		return (lnTime == 0) && (lnGapTime == 0) ? "" : (lnGapTime == 0) ? formatTimeFromMillisWithTenths(lnTime) : "+" + formatTimeFromMillisWithTenths(lnGapTime);
	}

	public static String formatTimeFromMillisWithTenths(long lnTime) {
		return formatTimeFromMillis(lnTime, ":", ":", "", true, true);
	}

	public static String formatTimeFromMillis(long lnTime) {
		return formatTimeFromMillis(lnTime, ":", ":", "");
	}

	public static String formatTimeFromMillis(long lnTime, boolean blnZeroMinutes) {
		return formatTimeFromMillis(lnTime, ":", ":", "", blnZeroMinutes);
	}

	/**
	 * Shows hours and zero-padded minutes, or just ":mm" under an hour. For example, 3,900,000 ms
	 * leaves 300,000 ms after the hour modulo and prints "1:05", and 300,000 ms prints ":05". Zero
	 * gives "0".
	 */
	public static String formatTimeNoSecondsFromMillis(long lnTime) {
		if (lnTime == 0)
			return "0";
		long nHours = Conversions.millisecondsToHours(lnTime);
		long nMinutes = Conversions.millisecondsToMinutes(lnTime % 3600000L);
		if (nHours > 0)
			return "" + nHours + ":" + addZeros(nMinutes, 2);
		else
			return ":" + addZeros(nMinutes, 2);
	}

	public static String formatTimeFromMillis(long lnTime, String strHourSeparator, String strMinuteSuffix, String strSecondSuffix) {
		return formatTimeFromMillis(lnTime, strHourSeparator, strMinuteSuffix, strSecondSuffix, true);
	}

	public static String formatTimeFromMillis(long lnTime, String strHourSeparator, String strMinuteSuffix, String strSecondSuffix, boolean blnZeroMinutes) {
		return formatTimeFromMillis(lnTime, strHourSeparator, strMinuteSuffix, strSecondSuffix, blnZeroMinutes, false);
	}

	/**
	 * Zero returns "0". Hours, when present, force two-digit minutes. Otherwise minutes appear
	 * when blnZeroMinutes is set or they are non-zero. Seconds are always two digits when a suffix
	 * is given. The sub-second part is the fraction times 100, padded to two digits. With the ":"
	 * defaults, 65,250 ms gives "1:05.25", 3,725,000 ms gives "1:02:05", and 5,000 ms gives
	 * "0:05", or "05" without zero minutes.
	 */
	public static String formatTimeFromMillis(long lnTime, String strHourSeparator, String strMinuteSuffix, String strSecondSuffix, boolean blnZeroMinutes, boolean blnIncludeTenths) {
		if (lnTime == 0)
			return "0";
		long nHours = Conversions.millisecondsToHours(lnTime);
		long nMinutes = Conversions.millisecondsToMinutes(lnTime % 3600000L);
		long lnTimeForSeconds = (lnTime % 60000L);
		long nSeconds = Conversions.millisecondsToSeconds(lnTimeForSeconds);
		long nTenthsOfSeconds = (long)Math.round((Conversions.millisecondsToDoubleSeconds(lnTimeForSeconds) - nSeconds) * 100);
		String strTime = "";
		if (nHours > 0)
			strTime = "" + nHours + strHourSeparator + addZeros(nMinutes, 2) + strMinuteSuffix;
		else if ((blnZeroMinutes && (nMinutes >= 0)) || (nMinutes > 0))
			strTime = "" + nMinutes + strMinuteSuffix;
		if (strSecondSuffix != null) {
			strTime += addZeros(nSeconds, 2) + strSecondSuffix;
			// The fraction is added only when it is non-zero and was requested, so whole seconds
			// never get a ".00" tail.
			if ((nTenthsOfSeconds > 0) && blnIncludeTenths)
				strTime += "." + addZeros(nTenthsOfSeconds, 2);
		}
		return strTime;
	}

	/**
	 * Adds a slash only when the path lacks a trailing one, so "a/" and "a" both give "a/x".
	 */
	public static String appendPathElement(String strPath, String strNewElement) {
		if (!strPath.endsWith("/"))
			return strPath + "/" + strNewElement;
		return strPath + strNewElement;
	}

	/**
	 * Replacements are search/replace pairs applied in order, with an odd trailing element
	 * ignored. Later pairs also act on text produced by earlier ones. For example,
	 * {"$A$","x","$B$","y"} turns "$A$-$B$" into "x-y".
	 */
	public static String stringFromTemplateAndReplacements(String strTemplate, String[] strReplacements) {
		for (int nReplacement = 0; nReplacement < strReplacements.length - 1; nReplacement += 2) {
			String strSearch = strReplacements[nReplacement];
			String strReplace = strReplacements[nReplacement + 1];
			strTemplate = strTemplate.replace(strSearch, strReplace);
		}
		return strTemplate;
	}

	public static String stringFromLong(long n) {
		return Long.toString(n);
	}

	public static String stringFromLongWithLength(long lnNumber, long nDigits) {
		String strNumber = Long.toString(lnNumber);
		while (strNumber.length() < nDigits)
			strNumber = "0" + strNumber;
		return strNumber;
	}

	/**
	 * Rounds the current time down to a multiple of lnSeconds seconds. With 5, every call inside
	 * the same five-second window returns the same value. Zero or negative returns the exact
	 * millisecond time.
	 */
	public static String getTimestampWithAccuracy(long lnSeconds) {
		long lnTimestamp = System.currentTimeMillis();
		if (lnSeconds > 0)
			lnTimestamp -= lnTimestamp % (lnSeconds * 1000L);
		return "" + lnTimestamp;
	}

	/**
	 * Default window in seconds for the "random" query value. It is also the fallback when a
	 * caller passes zero or less.
	 */
	public static long randomTimestampAccuracy = 5;
	public static String addRandomToUrlString(String strURL) {
		return addRandomToUrlString(strURL, randomTimestampAccuracy);
	}

	/**
	 * Appends "random=<rounded timestamp>", so repeated requests within one window share a URL
	 * while later ones differ.
	 */
	public static String addRandomToUrlString(String strURL, long lnTimestampAccuracy) {
		if (lnTimestampAccuracy <= 0)
			lnTimestampAccuracy = randomTimestampAccuracy;
		return addQueryToUrlString(strURL, "random=" + getTimestampWithAccuracy(lnTimestampAccuracy));
	}

	/**
	 * Only http and https URLs are changed. The query is joined with "&" when a "?" already
	 * exists, else with "?". Other schemes are returned untouched.
	 */
	public static String addQueryToUrlString(String strURL, String strQuery) {
		if (isHttpOrHttps(strURL)) {
			if (strURL.indexOf("?") >= 0)
				return strURL + "&" + strQuery;
			else
				return strURL + "?" + strQuery;
		}
		return strURL;
	}

	public static String formatFirstName(String strName) {
		String[] nameParts = splitName(strName);
		if (nameParts.length > 0)
			return nameParts[0];
		else
			return "";
	}

	public static String formatLastName(String strName) {
		String[] nameParts = splitName(strName);
		if (nameParts.length > 1)
			return nameParts[1];
		else
			return "";
	}

	@SuppressLint("DefaultLocale")
	public static String capitalize(String strText) {
		if (strText == null)
			strText = "";
		else if (strText.length() != 0) {
			if (strText.length() == 1)
				strText = strText.toUpperCase();
			else
				strText = strText.substring(0, 1).toUpperCase() + strText.substring(1).toLowerCase();
		}
		return strText;
	}

	@SuppressLint("DefaultLocale")
	public static String[] splitName(String strName) {
		String[] splitWords = {"", ""};
		String strLastName = "";
		String strFirstName = "";
		String[] nameParts = strName.split(" ");
		for (int nNamePart = 0; nNamePart < nameParts.length; nNamePart++) {
			String strPart = nameParts[nNamePart];
			if (strPart.equals(strPart.toUpperCase()))
				strLastName += (strLastName == "" ? "" : " ") + strPart;
			else
				strFirstName += (strFirstName == "" ? "" : " ") + strPart;
		}
		if (strLastName == "") {
			strLastName = nameParts[0];
			strFirstName = "";
			for (int nNamePart = 1; nNamePart < nameParts.length; nNamePart++)
				strFirstName += (strFirstName == "" ? "" : " ") + nameParts[nNamePart];
		}
		splitWords[0] = toMixed(strFirstName);
		splitWords[1] = toMixed(strLastName);
		return splitWords;
	}

	/**
	 * Capitalizes each space-separated word and rejoins with single spaces. For example, "mc
	 * DONALD" gives "Mc Donald".
	 */
	public static String toMixed(String strString) {
		String strFinal = "";
		String[] finalParts = strString.split(" ");
		for (int nPart = 0; nPart < finalParts.length; nPart++) {
			String strFinalPart = finalParts[nPart];
			if (strFinal == "")
				strFinal = capitalize(strFinalPart);
			else
				strFinal += " " + capitalize(strFinalPart);
		}
		return strFinal;
	}

	/**
	 * Values that already look like usable stream locations (http, https, the RTMP/RTSP family,
	 * app-local schemes, or manifest and FLV suffixes) pass through unchanged. Anything else is
	 * run through the substitution decode.
	 */
	public static String videoStreamDecode(String strVideoURL) {
		if (StringUtils.isHttpOrHttps(strVideoURL))
			return strVideoURL;
		if (StringUtils.hasPrefix(strVideoURL, "rtmp://") ||
			StringUtils.hasPrefix(strVideoURL, "rtmps://") ||
			StringUtils.hasPrefix(strVideoURL, "rtsp://") ||
			StringUtils.hasPrefix(strVideoURL, "rtsps://"))
			return strVideoURL;
		if (StringUtils.hasPrefix(strVideoURL, "documents://"))
			return strVideoURL;
		if (StringUtils.hasPrefix(strVideoURL, "bundle://"))
			return strVideoURL;
		if (StringUtils.hasPrefix(strVideoURL, "app:/"))
			return strVideoURL;
		if (StringUtils.hasPrefix(strVideoURL, "app-storage:/"))
			return strVideoURL;
		if (StringUtils.hasSuffix(strVideoURL, ".smil"))
			return strVideoURL;
		if (StringUtils.hasSuffix(strVideoURL, ".f4m"))
			return strVideoURL;
		if (StringUtils.hasSuffix(strVideoURL, ".flv"))
			return strVideoURL;
		return StringUtils.decode(strVideoURL);
	}

	/**
	 * The two tables pair characters by position: the character at index i in one stands for the
	 * character at index i in the other. Editing either table changes every previously encoded
	 * value.
	 */
	private static String encodingDest = "Rv3n/HWtgDqI6T:ep7Sdl8cEb5Yrhw GFX2Lj_JB4fCsiKU9QkoAm.uM0ZPzaN-1OVyx";
	private static String encodingSource = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789/:.-_ ";

	public static String decode(String strText) {
		return code(strText, encodingDest, encodingSource);
	}

	public static String encode(String strText) {
		return code(strText, encodingSource, encodingDest);
	}

	/**
	 * Each character is looked up in strFrom; on the first match it is replaced by the character
	 * at the same index in strTo. Characters not found pass through unchanged. encode and decode
	 * simply swap which table plays which role.
	 */
	private static String code(String strText, String strFrom, String strTo) {
		StringBuilder sbBuilder = new StringBuilder();
		for (int nChar = 0; nChar < strText.length(); nChar++) {
			char nVal = strText.charAt(nChar);
			for (int nLetter = 0; nLetter < strFrom.length(); nLetter++) {
				if (nVal == strFrom.charAt(nLetter)) {
					nVal = strTo.charAt(nLetter);
					break;
				}
			}
			sbBuilder.append(nVal);
		}
		return sbBuilder.toString();
	}

	/**
	 * Entries are separated by "||" and each key and value by a single "|". For example,
	 * "a|1||b|2" gives a=1, b=2. Entries that do not split into exactly two parts, such as "a|" or
	 * "a|b|c", are dropped.
	 */
	public static KeyValueDictionary dictionaryFromInfoString(String strInfo) {
		KeyValueDictionary dictionary = new KeyValueDictionary();
		String[] strValues = strInfo.split("\\|\\|");
		for (String strValue : strValues) {
			String[] strKeyValue = strValue.split("\\|");
			if (strKeyValue.length == 2)
				dictionary.setValue(strKeyValue[0], strKeyValue[1]);
		}
		return dictionary;
	}

	/**
	 * Dictionaries are separated by "|||" before each piece is parsed by dictionaryFromInfoString.
	 * This split must come first, or the "||" entry split would cut through dictionary boundaries.
	 */
	public static ArrayList<KeyValueDictionary> arrayOfDictionariesFromInfoString(String strInfo) {
		ArrayList<KeyValueDictionary> alDictionaries = new ArrayList<KeyValueDictionary>();
		String[] strDictionaries = strInfo.split("\\|\\|\\|");
		for (String strDictionary : strDictionaries)
			alDictionaries.add(dictionaryFromInfoString(strDictionary));
		return alDictionaries;
	}

	/**
	 * Pairs must contain exactly one '=' with non-empty text on both sides, so "flag", "a=" and
	 * "a=b=c" are skipped. Names and values are URL-decoded. A repeated key keeps its last value.
	 */
	public static HashMap<String, String> dictionaryFromQueryString(String strQuery) {
		HashMap<String, String> hmPairs = new HashMap<String, String>();
		String[] pairs = strQuery.split("&");
		for (String pair : pairs) {
			String[] strPair = pair.split("=");
			if (strPair.length == 2) {
				String strPropertyName = stringByDecodingURLFormat(strPair[0]);
				String strPropertyValue = stringByDecodingURLFormat(strPair[1]);
				hmPairs.put(strPropertyName, strPropertyValue);
			}
		}
		return hmPairs;
	}

	/**
	 * Like dictionaryFromQueryString, but every value of a repeated key is kept in order of
	 * appearance. For example, "a=1&a=2" gives a=[1,2].
	 */
	public static HashMap<String, ArrayList<String>> dictionaryOfArraysFromQueryString(String strQuery) {
		HashMap<String, ArrayList<String>> hmPairs = new HashMap<String, ArrayList<String>>();
		String[] pairs = strQuery.split("&");
		for (String pair : pairs) {
			String[] strPair = pair.split("=");
			if (strPair.length == 2) {
				String strPropertyName = stringByDecodingURLFormat(strPair[0]);
				String strPropertyValue = stringByDecodingURLFormat(strPair[1]);
				ArrayList<String> alValues = hmPairs.get(strPropertyName);
				if (alValues == null) {
					alValues = new ArrayList<String>();
					hmPairs.put(strPropertyName, alValues);
				}
				alValues.add(strPropertyValue);
			}
		}
		return hmPairs;
	}

	/**
	 * Names come from getQueryParameterNames and values from Uri.getQueryParameter, which returns
	 * the first value of a repeated name. An opaque URI such as "mailto:x" makes the name lookup
	 * throw UnsupportedOperationException, which propagates to the caller.
	 */
	public static HashMap<String, String> queryDictionaryFromURL(String strURL) {
		HashMap<String, String> hmPairs = new HashMap<String, String>();
		Uri uri = Uri.parse(strURL);
		if (uri != null)
			for (String strParameterName : getQueryParameterNames(uri))
				hmPairs.put(strParameterName, uri.getQueryParameter(strParameterName));
		return hmPairs;
	}

	public static String queryValueFromURL(String strURL, String strProperty) {
		HashMap<String, String> hmPairs = queryDictionaryFromURL(strURL);
		String strValue = hmPairs.get(strProperty);
		return strValue;
	}

	/**
	 * Walks the raw query one '&'-delimited pair at a time, taking the name up to the pair's '='
	 * or its end and URL-decoding it. A LinkedHashSet removes duplicates while keeping first-seen
	 * order, so "a=1&b&a=2" gives {a, b}. An empty but present query still adds "" once.
	 */
	private static Set<String> getQueryParameterNames(Uri uri) {
		if (uri.isOpaque())
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		String query = uri.getEncodedQuery();
		if (query == null)
			return Collections.emptySet();
		Set<String> names = new LinkedHashSet<String>();
		int start = 0;
		do {
			int next = query.indexOf('&', start);
			int end = (next == -1) ? query.length() : next;
			int separator = query.indexOf('=', start);
			// An '=' found beyond the current pair belongs to a later pair, so the name runs to
			// the pair's end.
			if (separator > end || separator == -1)
			separator = end;
			String name = query.substring(start, separator);
			names.add(Uri.decode(name));
			start = end + 1;
		} while (start < query.length());
		return Collections.unmodifiableSet(names);
	}

	/**
	 * Decodes '+' to a space and %XX escapes as UTF-8. The catch covers only the
	 * unsupported-charset case; a malformed escape such as "%zz" throws IllegalArgumentException
	 * to the caller.
	 */
	public static String stringByDecodingURLFormat(String strProperty) {
		String strResult = strProperty;
		try {
			strResult = URLDecoder.decode(strProperty, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Do nothing
		}
		return strResult;
	}

	/**
	 * HMAC-SHA1 of the data, Base64-encoded. Key and data bytes use the platform default charset.
	 * Any failure is rethrown as SignatureException carrying the original message.
	 */
	public static String HMAC(String strData, String strKey) throws java.security.SignatureException {
		String strResult;
		try {
			SecretKeySpec signingKey = new SecretKeySpec(strKey.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(strData.getBytes());
			strResult = Base64.encode(rawHmac);
		} catch (Exception e) {
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
		return strResult;
	}

	public static String akamaiTokenThing(String strToken, long lnStartTime, long lnDuration) {
		String strMessage = "st=" + lnStartTime + "~exp=" + (lnStartTime + lnDuration) + "~acl=/*";
		return "token=" + strMessage + "~hmac=" + akamaiHmacSHA256ForTextAndKey(strMessage, strToken);
	}

	/**
	 * The key is hex-decoded first. An odd-length or non-hex key throws inside parseHexBinary and
	 * yields "". A failure inside hmacDigest instead yields its null result.
	 */
	public static String akamaiHmacSHA256ForTextAndKey(String strText, String strKey) {
		try {
			return hmacDigest(strText, parseHexBinary(strKey), "HmacSHA256");
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Turns each pair of hex digits into one byte, high nibble first. For example, "0aFF" gives
	 * {0x0A, (byte)0xFF}. Odd length or any non-hex character throws IllegalArgumentException.
	 */
	public static byte[] parseHexBinary(String s) {
		final int len = s.length();
		if (len % 2 != 0)
			throw new IllegalArgumentException("hexBinary needs to be even-length: " + s);
		byte[] out = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int h = hexToBin(s.charAt(i));
			int l = hexToBin(s.charAt(i + 1));
			if (h == -1 || l == -1)
				throw new IllegalArgumentException("contains illegal character for hexBinary: " + s);
			out[i / 2] = (byte)(h * 16 + l);
		}
		return out;
	}

	public static String hmacSHA256ForTextAndKey(String strText, String strKey) {
		return hmacDigest(strText, strKey, "HmacSHA256");
	}

	/**
	 * The key is taken as UTF-8 bytes. Only a failure in that conversion returns "" here; MAC
	 * failures come back as null from the byte overload.
	 */
	public static String hmacDigest(String strText, String strKey, String strAlgorithm) {
		try {
			return hmacDigest(strText, strKey.getBytes("UTF-8"), strAlgorithm);
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Signs the text's ASCII bytes, in which non-ASCII characters become '?'. The MAC is written
	 * as lowercase hex, two digits per byte, so byte 0x0A becomes "0a" and SHA-256 gives 64
	 * characters. Any failure, such as an unknown algorithm name, returns null.
	 */
	public static String hmacDigest(String strText, byte[] btKey, String strAlgorithm) {
		String strDigest = null;
		try {
			SecretKeySpec key = new SecretKeySpec(btKey, strAlgorithm);
			Mac mac = Mac.getInstance(strAlgorithm);
			mac.init(key);
			byte[] bytes = mac.doFinal(strText.getBytes("ASCII"));
			StringBuffer hash = new StringBuffer();
			for (int nIndex = 0; nIndex < bytes.length; nIndex++) {
				// Masking with 0xFF keeps negative bytes from sign-extending into "ffffff.."
				// strings, and the padding below keeps single-digit values two characters wide.
				String strHex = Integer.toHexString(bytes[nIndex] & 0xFF);
				if (strHex.length() == 1)
					hash.append('0');
				hash.append(strHex);
			}
			strDigest = hash.toString();
		} catch (Exception exception) {
			// Do nothing
		}
		return strDigest;
	}

	/**
	 * Returns the value of one hex digit in either case, or -1 for any other character, which
	 * parseHexBinary treats as an error.
	 */
	private static int hexToBin(char ch) {
		if ('0' <= ch && ch <= '9')
			return ch - '0';
		if ('A' <= ch && ch <= 'F')
			return ch - 'A' + 10;
		if ('a' <= ch && ch <= 'f')
			return ch - 'a' + 10;
		return -1;
	}

}
