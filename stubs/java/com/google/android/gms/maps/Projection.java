// Stand-in for com.google.android.gms.maps.Projection (Google Maps SDK).
// Turns points on the earth into pixels of the map view for one camera position, with the
// Web Mercator projection the map uses: at zoom z the world is 256 * 2^z dp wide and the camera
// target is at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	/** Latitudes beyond this are outside the square Mercator world. */
	static final double MAX_LATITUDE = 85.05112878;
	static final double TILE_SIZE_DP = 256.0;

	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final float density;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.density = density;
	}

	public Point toScreenLocation(LatLng location) {
		double worldSize = worldSize(camera.zoom, density);
		double x = (worldX(location.longitude) - worldX(camera.target.longitude)) * worldSize + width / 2.0;
		double y = (worldY(location.latitude) - worldY(camera.target.latitude)) * worldSize + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** The world's width in pixels at a zoom. */
	static double worldSize(float zoom, float density) {
		return TILE_SIZE_DP * density * Math.pow(2, zoom);
	}

	/** A longitude as a fraction of the world's width, 0 at -180 and 1 at 180. */
	static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** A latitude as a fraction of the world's height, 0 at the top and 1 at the bottom. */
	static double worldY(double latitude) {
		double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
	}

	/** The latitude at a fraction of the world's height (the inverse of worldY). */
	static double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}
}
