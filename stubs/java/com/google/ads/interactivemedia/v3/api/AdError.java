// Stand-in for com.google.ads.interactivemedia.v3.api.AdError (IMA SDK, not served here).
// Why ads could not be loaded or played; the message says what went wrong.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {

	AdError(String message) {
		super(message);
	}

	AdError(String message, Throwable cause) {
		super(message, cause);
	}
}
