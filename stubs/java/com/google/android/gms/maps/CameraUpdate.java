// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK).
// A move of the camera, made by CameraUpdateFactory and applied by GoogleMap.moveCamera or
// animateCamera: to a new target (keeping the zoom), or to fit bounds with a padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng target;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
	}
}
