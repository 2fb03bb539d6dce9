// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base).
// The result of a call to a Google API client; the stand-in services finish at once, so await()
// returns straight away.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

	/** Waits for the result and returns it. */
	public abstract R await();
}
