// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services tasks).
// Used by the other stand-ins (Firebase messaging) to hand back their finished work.
package com.google.android.gms.tasks;

public final class Tasks {

	private Tasks() {
	}

	/** A task that has already succeeded with the given result. */
	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<>(result);
	}
}
