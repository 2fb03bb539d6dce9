// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK).
// An androidx Fragment whose view is a MapView. The fragment keeps one GoogleMap for its whole
// life (a remade view shows the same map) and forwards its lifecycle to the MapView. getMapAsync
// calls made before the view exists wait for it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(inflater.getContext(), map);
		mapView.onCreate(savedInstanceState);
		for (OnMapReadyCallback callback : waitingCallbacks) {
			mapView.getMapAsync(callback);
		}
		waitingCallbacks.clear();
		return mapView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroyView();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mapView != null) {
			mapView.getMapAsync(callback);
		} else {
			waitingCallbacks.add(callback);
		}
	}
}
