/*
 * Checks that values kept in the model's units come out of StringUtils formatted for the screens,
 * first with metric display on and then off, and that each pair of Conversions methods gives back
 * its input.
 */
package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The units the model keeps (miles, feet, mph, ms, grams, °F) as the screens show them (J7, J9, J14, J15, J16). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConversionsTest {
	@Test
	public void modelUnitsAsShown() {
		// Formatting reads these static fields, so the context and the metric flag are set before
		// any call in each half.
		ResourceUtils.context = RuntimeEnvironment.getApplication();
		StringUtils.metric = true;
		assertEquals("134.8 km", StringUtils.formatDistance(83.78, true, false));
		assertEquals("1609m", StringUtils.formatLengthInFeet(1.0, true, false));
		assertEquals("21℃", StringUtils.formatTemperature(71.6));
		// 11560000 ms is 11560 s, which is 3 h (10800 s), 12 min (720 s) and 40 s.
		assertEquals("3:12:40", StringUtils.formatTimeFromMillis(11560000));
		assertEquals("36:10", StringUtils.formatTimeFromMillis(2170999));				// whole seconds, rounded down
		// The extra half minute is dropped, so 1.5 minutes reads as one minute.
		assertEquals("1 day, 2 hours, 1 minute", StringUtils.formatMillisWithWords(Conversions.daysToMilliseconds(1)
				+ Conversions.hoursToMilliseconds(2) + Conversions.minutesToMilliseconds(1.5), false));
		StringUtils.metric = false;
		assertEquals("52.1 mi", StringUtils.formatDistance(Conversions.kilometersToMiles(83.78), true, false));
		assertEquals("5' 10\"", StringUtils.formatHeight(179));
		assertEquals("141 lbs", StringUtils.formatWeight(64000));
		// Each value goes there and back, so a mismatch between the two factors would show as an
		// error beyond 1e-9.
		assertEquals(5280.0, Conversions.milesToFeet(Conversions.feetToMiles(5280.0)), 1e-9);
		assertEquals(1000.0, Conversions.feetToMeters(Conversions.metersToFeet(1000.0)), 1e-9);
	}
}
