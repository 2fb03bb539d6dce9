// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK).
// The view that shows a GoogleMap (it draws no map tiles; see GoogleMap). Its owner forwards the
// lifecycle: getMapAsync callbacks are delivered on the main thread once onCreate has been called,
// and taps on the view go to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final GoogleMap map;
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
	private final GestureDetector tapDetector;
	private boolean created;
	private boolean destroyed;

	public MapView(Context context) {
		this(context, new GoogleMap());
	}

	/** A view for an existing map (SupportMapFragment keeps its map while its view is remade). */
	MapView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		map.attachTo(this);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				MapView.this.map.onTap(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		created = true;
		for (OnMapReadyCallback callback : waitingCallbacks) {
			deliver(callback);
		}
		waitingCallbacks.clear();
	}

	/** Nothing to start: the stand-in loads no map tiles. */
	public void onResume() {
	}

	/** Nothing to stop: the stand-in loads no map tiles. */
	public void onPause() {
	}

	/** Callbacks not yet delivered are dropped. */
	public void onDestroy() {
		destroyed = true;
		waitingCallbacks.clear();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (created) {
			deliver(callback);
		} else {
			waitingCallbacks.add(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					callback.onMapReady(map);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return tapDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.onViewSizeChanged();
	}
}
