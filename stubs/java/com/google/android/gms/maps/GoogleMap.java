// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK).
// The map of a MapView. It keeps what the app puts on it (markers, polylines, the camera and the
// map type) and works out where things are on screen (getProjection). It draws no map tiles.
// Taps on the MapView are handled as on the real map: a tap near a marker (within 24 dp of its
// position) is a marker click (by default the marker's info window opens and the camera centres
// on it), a tap on the open info window (a 200 x 64 dp box above its marker) is an info window
// click, and a tap elsewhere closes the info window. Camera changes are reported on the main
// thread to the OnCameraChangeListener.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private static final float MARKER_TOUCH_RADIUS_DP = 24f;
	private static final float INFO_WINDOW_WIDTH_DP = 200f;
	private static final float INFO_WINDOW_HEIGHT_DP = 64f;

	public interface OnMarkerClickListener {
		/** Returns true when the click is handled, false to let the map open the info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private MapView view;
	private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private Marker infoWindowMarker;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	private final Consumer<Marker> markerRemoved = new Consumer<Marker>() {
		@Override
		public void accept(Marker marker) {
			markers.remove(marker);
			if (infoWindowMarker == marker) {
				infoWindowMarker = null;
			}
		}
	};

	private final Consumer<Marker> infoWindowShown = new Consumer<Marker>() {
		@Override
		public void accept(Marker marker) {
			if (infoWindowMarker != null && infoWindowMarker != marker) {
				infoWindowMarker.hideInfoWindow();
			}
			infoWindowMarker = marker;
		}
	};

	GoogleMap() {
	}

	/** The MapView now showing this map. */
	void attachTo(MapView view) {
		this.view = view;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markerRemoved, infoWindowShown);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		for (Marker marker : markers) {
			marker.hideInfoWindow();
		}
		markers.clear();
		polylines.clear();
		infoWindowMarker = null;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition position;
		if (update.bounds != null) {
			position = fitBounds(update);
		} else {
			position = CameraPosition.fromLatLngZoom(update.target, cameraPosition.zoom);
		}
		setCameraPosition(position);
	}

	/** Moves the camera at once; the stand-in does not animate. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(cameraPosition, view != null ? view.getWidth() : 0, view != null ? view.getHeight() : 0, density());
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.onCameraChangeListener = listener;
	}

	/** Not in the real SDK: the markers now on the map, for a test to read. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(markers));
	}

	/** Not in the real SDK: the polylines now on the map, for a test to read. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<>(polylines));
	}

	/** A tap at view pixel (x, y). */
	void onTap(float x, float y) {
		Projection projection = getProjection();
		float density = density();
		if (infoWindowMarker != null) {
			Point anchor = projection.toScreenLocation(infoWindowMarker.getPosition());
			float bottom = anchor.y - MARKER_TOUCH_RADIUS_DP * density;
			float halfWidth = INFO_WINDOW_WIDTH_DP * density / 2;
			if (Math.abs(x - anchor.x) <= halfWidth && y <= bottom && y >= bottom - INFO_WINDOW_HEIGHT_DP * density) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
				}
				return;
			}
		}
		Marker hit = null;
		double radius = MARKER_TOUCH_RADIUS_DP * density;
		// The last marker added lies on top.
		for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
			Point point = projection.toScreenLocation(markers.get(i).getPosition());
			if (Math.hypot(point.x - x, point.y - y) <= radius) {
				hit = markers.get(i);
			}
		}
		if (hit == null) {
			if (infoWindowMarker != null) {
				infoWindowMarker.hideInfoWindow();
				infoWindowMarker = null;
				}
			return;
		}
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit)) {
			return;
		}
		hit.showInfoWindow();
		moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
	}

	/** The view's size changed, which changes what the camera shows. */
	void onViewSizeChanged() {
		setCameraPosition(cameraPosition);
	}

	private CameraPosition fitBounds(CameraUpdate update) {
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		if (width == 0 || height == 0) {
			throw new IllegalStateException("The map view has no size yet (it has not been laid out), so bounds cannot be fitted.");
		}
		double west = Projection.worldX(update.bounds.southwest.longitude);
		double east = Projection.worldX(update.bounds.northeast.longitude);
		double north = Projection.worldY(update.bounds.northeast.latitude);
		double south = Projection.worldY(update.bounds.southwest.latitude);
		double worldSizeAtZero = Projection.worldSize(0, density());
		double zoom = MAX_ZOOM;
		double availableWidth = Math.max(1, width - 2 * update.padding);
		double availableHeight = Math.max(1, height - 2 * update.padding);
		if (east > west) {
			zoom = Math.min(zoom, log2(availableWidth / ((east - west) * worldSizeAtZero)));
		}
		if (south > north) {
			zoom = Math.min(zoom, log2(availableHeight / ((south - north) * worldSizeAtZero)));
		}
		zoom = Math.max(MIN_ZOOM, zoom);
		LatLng center = new LatLng(Projection.latitude((north + south) / 2), (update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2);
		return CameraPosition.fromLatLngZoom(center, (float) zoom);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private void setCameraPosition(final CameraPosition position) {
		cameraPosition = position;
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null && cameraPosition == position) {
					onCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	private float density() {
		return view != null ? view.getResources().getDisplayMetrics().density : 1f;
	}
}
