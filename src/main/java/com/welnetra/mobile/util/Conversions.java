/*
 * Static conversions between metric and the imperial units the app uses, and between milliseconds
 * and larger time units. Each one is a single multiply or divide by one constant, and the int
 * forms round to the nearest unit.
 */
package com.welnetra.mobile.util;

/**
 * Unit conversions. The app keeps distance in miles, height in feet, speed in mph and time in
 * milliseconds. The milliseconds-to-time forms return whole units, rounded down.
 */
public class Conversions {
	private static final long MillisecondsPerSecond = 1000L;
	/**
	 * Chained from the second: 60,000 ms a minute, 3,600,000 an hour and 86,400,000 a day.
	 */
	public static final long MillisecondsPerMinute = 60L * MillisecondsPerSecond;
	public static final long MillisecondsPerHour = 60L * MillisecondsPerMinute;
	public static final long MillisecondsPerDay = 24L * MillisecondsPerHour;

	private static final double KilometersPerMile = 1.609344;
	private static final double FeetPerMile = 5280.0;
	private static final double MetersPerFoot = 0.3048;
	private static final double CentimetersPerInch = 2.54;
	private static final double GramsPerPound = 453.59237;

	// -----------------------------------------------------
	// distance and height
	// -----------------------------------------------------

	public static double kilometersToMiles(double kilometers) {
		return kilometers / KilometersPerMile;
	}

	public static float kilometersToMiles(float kilometers) {
		// Divides in double and then narrows the result to float.
		return (float) (kilometers / KilometersPerMile);
	}

	/**
	 * Returns double so that whole kilometers are not divided as integers: 10 gives about 6.2137.
	 */
	public static double kilometersToMiles(int kilometers) {
		return kilometers / KilometersPerMile;
	}

	public static double milesToKilometers(double miles) {
		return miles * KilometersPerMile;
	}

	public static double milesToFeet(double miles) {
		return miles * FeetPerMile;
	}

	public static double feetToMiles(double feet) {
		return feet / FeetPerMile;
	}

	public static double metersToFeet(double meters) {
		// Divides by meters per foot: 100 m gives about 328.08 ft.
		return meters / MetersPerFoot;
	}

	public static double feetToMeters(double feet) {
		return feet * MetersPerFoot;
	}

	public static int centimetersToInches(int centimeters) {
		// Rounds to the nearest inch: 180 cm is 70.87 in, which gives 71.
		return (int) Math.round(centimeters / CentimetersPerInch);
	}

	public static int gramsToPounds(int grams) {
		return (int) Math.round(grams / GramsPerPound);
	}

	public static double kphToMph(double kph) {
		// Uses the same factor as distance because both sides are per hour: 40 kph gives about
		// 24.85 mph.
		return kilometersToMiles(kph);
	}

	// -----------------------------------------------------
	// temperature
	// -----------------------------------------------------

	public static double fahrenheitToCelsius(double fahrenheit) {
		// For example, 212 F gives (212 - 32) * 5 / 9 = 100 C.
		return (fahrenheit - 32.0) * 5.0 / 9.0;
	}

	public static double celsiusToFahrenheit(double celsius) {
		return celsius * 9.0 / 5.0 + 32.0;
	}

	// -----------------------------------------------------
	// time
	// -----------------------------------------------------

	public static long daysToMilliseconds(long days) {
		return days * MillisecondsPerDay;
	}

	public static long hoursToMilliseconds(double hours) {
		// Rounds to the nearest millisecond: 1.5 hours gives 5,400,000.
		return Math.round(hours * MillisecondsPerHour);
	}

	public static long minutesToMilliseconds(double minutes) {
		return Math.round(minutes * MillisecondsPerMinute);
	}

	public static long secondsToMilliseconds(double seconds) {
		return Math.round(seconds * MillisecondsPerSecond);
	}

	public static long millisecondsToDays(long milliseconds) {
		// Integer division drops the remainder: 90,000,000 ms gives 1 day.
		return milliseconds / MillisecondsPerDay;
	}

	public static long millisecondsToHours(long milliseconds) {
		return milliseconds / MillisecondsPerHour;
	}

	public static long millisecondsToMinutes(long milliseconds) {
		return milliseconds / MillisecondsPerMinute;
	}

	public static long millisecondsToSeconds(long milliseconds) {
		return milliseconds / MillisecondsPerSecond;
	}

	public static double millisecondsToDoubleSeconds(long milliseconds) {
		// Keeps the fraction: 1,500 ms gives 1.5.
		return milliseconds / (double) MillisecondsPerSecond;
	}
}
