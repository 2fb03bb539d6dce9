// Stand-in for com.google.ads.conversiontracking.AdWordsConversionReporter (AdWords conversion
// tracking SDK, not served here). Reports an app conversion. There is no ad service to send the
// ping to here, so the conversion is written to the log (tag "AdWordsConversion"); a conversion
// that is not repeatable is reported only once per install.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class AdWordsConversionReporter {

	private static final String TAG = "AdWordsConversion";

	private AdWordsConversionReporter() {
	}

	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
		SharedPreferences reported = context.getSharedPreferences("adwords_conversions", Context.MODE_PRIVATE);
		String key = conversionId + "/" + label;
		if (!isRepeatable && reported.getBoolean(key, false)) {
			return;
		}
		reported.edit().putBoolean(key, true).apply();
		Log.i(TAG, "conversion id=" + conversionId + " label=" + label + " value=" + value + " repeatable=" + isRepeatable);
	}
}
