// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK).
// A marker on the map, made by GoogleMap.addMarker. Its info window shows its title and snippet;
// the map shows one info window at a time.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

	private final Consumer<Marker> onRemove;
	private final Consumer<Marker> onShowInfoWindow;
	private LatLng position;
	private BitmapDescriptor icon;
	private float anchorU;
	private float anchorV;
	private String title;
	private String snippet;
	private boolean infoWindowShown;

	/** Made by the stand-in GoogleMap, which is told when the marker is removed or opens its window. */
	public Marker(MarkerOptions options, Consumer<Marker> onRemove, Consumer<Marker> onShowInfoWindow) {
		this.onRemove = onRemove;
		this.onShowInfoWindow = onShowInfoWindow;
		this.position = options.position;
		this.icon = options.icon;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setAnchor(float anchorU, float anchorV) {
		this.anchorU = anchorU;
		this.anchorV = anchorV;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/** Opens the info window; a marker without a title has none. */
	public void showInfoWindow() {
		if (title == null) {
			return;
		}
		onShowInfoWindow.accept(this);
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		onRemove.accept(this);
	}
}
