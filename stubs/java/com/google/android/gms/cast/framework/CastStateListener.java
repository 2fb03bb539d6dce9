// Stand-in for com.google.android.gms.cast.framework.CastStateListener (Google Play services
// cast-framework).
package com.google.android.gms.cast.framework;

public interface CastStateListener {

	/** newState is one of the CastState values. */
	void onCastStateChanged(int newState);
}
