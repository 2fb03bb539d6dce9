/*
 * Shows a Google map inside a sponsored frame layout, together with a progress spinner, a message
 * label, a maps-hidden label, an options button and an optional stage navigation bar. The map is
 * fetched lazily through getMap; the first ready callback installs the click listeners, restores
 * the saved map type and calls mapNowAvailable, which hands over to the routeLoaded hook that
 * subclasses fill in, as they do updateMarkers and zoomToCourse. Every map pin is a BaseAnnotation
 * linked to its Marker through an AnnotMapObject and kept in the shared annotations list plus one
 * per-category list such as courseMarkers. The options button builds a list dialog whose row
 * positions are stored in the show*Index fields, and listClickListener matches the tapped row
 * against them. onCreate registers a metric listener that onDestroy removes, and onResume reports
 * the page view and reapplies the map settings.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welnetra.mobile.activities.BaseFragmentActivity;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.RiderGroupAnnotation;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.GpsBounds;
import com.welnetra.mobile.model.GpsPoint;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.ITourClient;
import com.welnetra.mobile.model.ITourClientUtils;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.PresentedByView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragmentBase extends SupportMapFragment implements ITourClient, IStageClient, IDataClient, ITitleClient, IStackHandlerClient, FragmentManager.OnBackStackChangedListener {
	/**
	 * Only gates the lifecycle log lines in onCreate, onDestroy and onPause.
	 */
	public static boolean sDebug = false;

	/**
	 * Values are in density-independent units and are scaled with scaleInt; this one is applied as
	 * the options button's left margin.
	 */
	protected static long ZOOM_BUTTON_PADDING_RIGHT = 15;
	protected static long ZOOM_BUTTON_PADDING_TOP = 15;
	/**
	 * Seconds; startRouteTimer multiplies by 1000, so the default waits 5000 ms before
	 * routeTimerFired shows the message label.
	 */
	protected static long WAIT_BEFORE_NO_ROUTE_MESSAGE = 5;

	protected Tour tour;
	protected Stage stage;
	protected IStackHandler stackHandler;
	/**
	 * Holds whatever setData received; onDestroy clears it with setData(null).
	 */
	protected Object _data;
	protected String baseName;
	protected String _title;

	/**
	 * Per-category list; every entry here is also in annotations, because addAnnotationToArray and
	 * removeAnnotationFromArray update both lists together.
	 */
	protected List<BaseAnnotation> courseMarkers = new ArrayList<BaseAnnotation>();
	/**
	 * Every annotation added through addAnnotationToArray, whichever category list it went to;
	 * positionAnnotations and annotationFromMarker walk this list.
	 */
	protected List<BaseAnnotation> annotations = new ArrayList<BaseAnnotation>();

	protected ImageView optionsButton;

	protected FrameLayout frame;
	/**
	 * Remembered so that onCreateView can reapply the state to the button after the frame is
	 * rebuilt.
	 */
	private boolean optionsButtonEnabled;
	/**
	 * Row positions in the options dialog, -1 when a row is absent; they are reset and reassigned
	 * each time the dialog is built.
	 */
	protected int showHybridIndex;
	protected int showTerrainIndex;
	protected int showNormalIndex;
	protected int showCourseIndex;
	protected int showMarkersIndex;
	/**
	 * Assigned only by the first onMapReady delivery and never cleared here.
	 */
	private GoogleMap googleMap;
	private MetricChangedHandler metricChangedHandler;

	protected ProgressBar progressView;
	protected TextView messageLabel;
	protected View mapView;
	protected TextView mapsHiddenLabel;
	/**
	 * Non-null only while a no-route check is pending; startRouteTimer uses that to avoid
	 * scheduling twice.
	 */
	protected Timer routeTimer;

	protected String pageViewNameOverride;
	protected String presentedByText;
	protected int presentedByTextId;
	protected String pageName;

	protected PhotoView imageView;

	/**
	 * Diameter of the rider group circle in density-independent units; it is also the height of
	 * the generated marker bitmap.
	 */
	protected int RiderGroupIconSize = 20;

	protected View stageNavigationBar;
	protected boolean stageNavigationBarVisible;
	protected ImageView previousStageButton;
	protected ImageView nextStageButton;
	protected TextView stageNameView;
	protected View hostView;
	/**
	 * With onlyReportPageViewOnce true, the first reportPageView call sets haveReportedPageView
	 * and every later call returns at once.
	 */
	protected boolean onlyReportPageViewOnce = true;
	protected boolean haveReportedPageView = false;

	public String getResourceString(int id) {
		return StringUtils.getResourceString(id);
	}

	/**
	 * Returns "" for a non-positive id; otherwise replaces every occurrence of placeholderName, so
	 * a text containing $COUNT$ with value "12" gets "12" in its place.
	 */
	public String getResourceString(int id, String placeholderName, String value) {
		if (id > 0) {
			String result = getResourceString(id);
			return result.replace(placeholderName, value);
		}
		return "";
	}

	public MapFragmentBase() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (sDebug) {
			LogUtils.log(getClass().getName() + ".onCreate");
		}
		// The instance is retained across configuration changes, so the widgets built below
		// outlive their views and are re-added to each new frame by onCreateView.
		super.onCreate(savedInstanceState);
		baseName = "CourseMapViewController";
		setRetainInstance(true);

		pageName = Sponsor.Map;
		pageViewNameOverride = "Map";

		// Wraps the application context in the app theme so the widgets get themed styling without
		// keeping a reference to the activity.
		Context context = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.AppTheme);
		progressView = new ProgressBar(context);
		progressView.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		progressView.setVisibility(View.INVISIBLE);

		optionsButton = new ImageView(context);
		optionsButton.setImageResource(R.drawable.map_options_button);
		optionsButton.setOnClickListener(getOptionsClickListener());

		messageLabel = new TextView(context);
		messageLabel.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		messageLabel.setVisibility(View.INVISIBLE);
		messageLabel.setTextSize(16);

		mapsHiddenLabel = new TextView(context);
		mapsHiddenLabel.setLines(3);
		mapsHiddenLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		// Each padding side is 40 scaled by density, for example 80 px at a density of 2.
		mapsHiddenLabel.setPadding(scaleInt(40), scaleInt(40), scaleInt(40), scaleInt(40));
		mapsHiddenLabel.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mapsHiddenLabel.setVisibility(View.INVISIBLE);
		mapsHiddenLabel.setTextSize(16);
		mapsHiddenLabel.setText(R.string.map_hidden_message);

		// The null check keeps a repeated onCreate from registering a second listener; onDestroy
		// unregisters it and sets the field back to null.
		if (metricChangedHandler == null) {
			metricChangedHandler = new MetricChangedHandler();
			Tracker.getInstance().addEventListener("Tracker_MetricChanged", metricChangedHandler);
		}
	}

	@Override
	public void onDestroy() {
		if (sDebug) {
			LogUtils.log("" + getClass().getName() + ".onDestroy");
		}
		if (metricChangedHandler != null) {
			Tracker.getInstance().removeEventListener("Tracker_MetricChanged", metricChangedHandler);
			metricChangedHandler = null;
		}
		// Called with false, then data is cleared, before the superclass tears the fragment down.
		useTour(false);
		useTodayStage(false);
		setData(null);
		super.onDestroy();
	}

	/**
	 * Receives the tracker's "Tracker_MetricChanged" event and forwards it to metricChanged, which
	 * redraws markers via updateMarkers.
	 */
	private class MetricChangedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			metricChanged();
		}
	}

	protected void metricChanged() {
		updateMarkers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The retained widgets may still sit in the previous frame, and a view can have only one
		// parent, so they are detached before being added again below.
		if (frame != null) {
			frame.removeAllViews();
		}
		try {
			mapView = super.onCreateView(inflater, container, savedInstanceState);
		}
		catch (Exception ex) {
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setText("Google Maps require an SD card to be installed.");
			return textView;
		}
		// Hidden when the subclass says the map should not show or the tracker's hide_maps flag is
		// set.
		mapView.setVisibility(mapShouldBeVisible() && mapsAreAllowed() ? View.VISIBLE : View.INVISIBLE);
		hostView = inflater.inflate(R.layout.sponsored_fragment_layout, container, false);
		frame = ((FrameLayout) hostView.findViewById(R.id.sponsored_fragment_layout_frame));
		// -1 is MATCH_PARENT in both directions, so the map fills the frame; views added later are
		// drawn above it.
		frame.addView(mapView, new FrameLayout.LayoutParams(-1, -1));
		frame.addView(progressView);
		frame.addView(messageLabel);
		frame.addView(mapsHiddenLabel);
		// Pins the options button to the top-left corner; both margins are 15 units scaled, for
		// example 30 px at a density of 2.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		params.leftMargin = scaleInt(ZOOM_BUTTON_PADDING_RIGHT);
		params.topMargin = scaleInt(ZOOM_BUTTON_PADDING_TOP);
		frame.addView(optionsButton, params);
		enableOptionsButton(optionsButtonEnabled);

		stageNavigationBar = hostView.findViewById(R.id.stage_navigation_bar);
		// Applies the visibility chosen by an earlier showStageNavigationBar call, which may have
		// run before this view existed.
		showStageNavigationBar(stageNavigationBarVisible);
		previousStageButton = (ImageView) hostView.findViewById(R.id.stage_navigation_bar_left_arrow);
		if (previousStageButton != null) {
			previousStageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPreviousStage();
				}
			});
		}
		nextStageButton = (ImageView) hostView.findViewById(R.id.stage_navigation_bar_right_arrow);
		if (nextStageButton != null) {
			nextStageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNextStage();
				}
			});
		}
		stageNameView = (TextView) hostView.findViewById(R.id.stage_navigation_bar_stage_name);

		// Re-adds an image view set up before the view was rebuilt; it fills the frame and covers
		// the map.
		if (imageView != null)
			frame.addView(imageView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

		return hostView;
	}

	@Override
	public View getView() {
		// Returns the inner map view, not hostView, so callers of getView get the map and not the
		// sponsored layout.
		return mapView;
	}

	/**
	 * Returns null until the map is ready. Every call made while it is null asks for another
	 * callback, so the callback keeps only the first map it gets, and only that first delivery
	 * installs the listeners, restores the saved map type and runs mapNowAvailable.
	 */
	protected GoogleMap getMap() {
		if (googleMap == null) {
			getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					if (googleMap == null) {
						googleMap = map;
						googleMap.setOnInfoWindowClickListener(getInfoClickListener());
						googleMap.setMapType(UserDefaults.getInstance().getInt("last_map_type", GoogleMap.MAP_TYPE_NORMAL));
						googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker marker) {
								marker.showInfoWindow();
								// Returning true consumes the click, so the map does not move its
								// camera on its own; only the info window is shown.
								return true;
							}
						});
						mapNowAvailable();
					}
				}
			});
		}
		return googleMap;
	}

	protected void enableOptionsButton(boolean enabled) {
		optionsButtonEnabled = enabled;
		if (optionsButton != null) {
			setEnabled(optionsButton, enabled);
		}
	}

	/**
	 * Runs once per map instance from the ready callback; routeLoaded is skipped while maps are
	 * hidden or the subclass hides the map.
	 */
	protected void mapNowAvailable() {
		if (mapsAreAllowed() && mapShouldBeVisible()) {
			routeLoaded();
		}
	}

	protected View.OnClickListener getOptionsClickListener() {
		return new BaseOnClickListener();
	}

	/**
	 * -1 can never equal a tapped dialog position, so handlers ignore rows that were not added
	 * this time.
	 */
	protected void resetListIndexes() {
		showTerrainIndex = -1;
		showHybridIndex = -1;
		showNormalIndex = -1;
		showMarkersIndex = -1;
		showCourseIndex = -1;
	}

	/**
	 * i is the position of the next row; with i = 0 the course row lands at 0 and 1 is returned
	 * for the next builder.
	 */
	protected int addShowCourse(ArrayList<BaseArrayAdapterItem> items, int i) {
		items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_course)));
		showCourseIndex = i++;
		return i;
	}

	protected String getMenuString(int resourceId) {
		return "" + getResourceString(resourceId);
	}

	protected String getMenuString(String s) {
		return "" + s;
	}

	/**
	 * Adds nothing while the map is not ready. Starting from i = 1, the separator takes 1, normal
	 * 2, satellite 3, terrain 4, the second separator 5 and the to-go toggle 6, and 7 is returned;
	 * separators advance i without storing an index.
	 */
	protected int addMapTypes(ArrayList<BaseArrayAdapterItem> items, int i) {
		if (getMap() != null) {
			items.add(new BaseArrayAdapterItem("-"));
			i++;
			showNormalIndex = i++;
			items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_normal)));
			showHybridIndex = i++;
			items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_satellite)));
			showTerrainIndex = i++;
			items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_terrain)));
			items.add(new BaseArrayAdapterItem("-"));
			i++;
			showMarkersIndex = i++;
			// The toggle's label shows the opposite of the current setting.
			if (getShowToGoMarkers()) {
				items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_hide_togo)));
			}
			else {
				items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_togo)));
			}
		}
		return i;
	}

	/**
	 * The dialog is closed first; the handlers are then tried in order and the first that claims
	 * the position ends the search.
	 */
	private DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			if (handleShowCourse(which)) {
				return;
			}
			if (handleMapTypes(which)) {
				return;
			}
			if (handleShowToGoMarkers(which)) {
				return;
			}
		}
	};

	protected boolean handleShowCourse(int which) {
		if (which == showCourseIndex) {
			zoomToCourse(true);
			return true;
		}
		return false;
	}

	/**
	 * The choice is saved under "last_map_type", the same key getMap and onResume read to restore
	 * the map type.
	 */
	protected boolean handleMapTypes(int which) {
		if (which == showNormalIndex) {
			getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
			UserDefaults.getInstance().setInt("last_map_type", GoogleMap.MAP_TYPE_NORMAL);
			return true;
		}
		else if (which == showHybridIndex) {
			getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
			UserDefaults.getInstance().setInt("last_map_type", GoogleMap.MAP_TYPE_HYBRID);
			return true;
		}
		else if (which == showTerrainIndex) {
			getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			UserDefaults.getInstance().setInt("last_map_type", GoogleMap.MAP_TYPE_TERRAIN);
			return true;
		}
		return false;
	}

	protected boolean handleShowToGoMarkers(int which) {
		if (which == showMarkersIndex) {
			setShowToGoMarkers(!getShowToGoMarkers());
			return true;
		}
		return false;
	}

	/**
	 * Base version reports that nothing was zoomed.
	 */
	protected boolean zoomToCourse(boolean animated) {
		return false;
	}

	protected boolean getShowToGoMarkers() {
		// Defaults to true when the setting has never been stored.
		return UserDefaults.getInstance().getBoolean("MapFragment.showToGoMarkers", true);
	}

	/**
	 * Saving the new value triggers updateMarkers so the map reflects it right away.
	 */
	protected void setShowToGoMarkers(boolean showToGo) {
		UserDefaults.getInstance().setBoolean("MapFragment.showToGoMarkers", showToGo);
		updateMarkers();
	}

	protected void updateMarkers() {
		// Override in sub-classes
	}

	protected boolean mapShouldBeVisible() {
		return true;
	}

	protected boolean mapsAreAllowed() {
		// Maps are allowed unless the tracker parameter hide_maps is true; it defaults to false.
		return !Tracker.getInstance().getParamBooleanForKey("hide_maps", false);
	}

	/**
	 * Converts units to pixels by density and truncates, so 15 at a density of 1.5 gives 22; if
	 * the density lookup throws, the result is 1 whatever the input.
	 */
	protected int scaleInt(float i) {
		try {
			return (int) (ResourceUtils.getDensity() * i);
		}
		catch (Exception ex) {
		}
		return 1;
	}

	/**
	 * Same conversion without truncation; on failure the input is returned unscaled.
	 */
	protected float scale(float f) {
		try {
			return ResourceUtils.getDensity() * f;
		}
		catch (Exception ex) {
		}
		return f;
	}

	/**
	 * Builds bounds from the south-west and north-east corners of routeBounds and frames them with
	 * 50 units of padding. Returns false when the map is not ready or the camera update throws, as
	 * newLatLngBounds does on a map that has not been laid out yet.
	 */
	protected boolean zoomToBounds(GpsBounds routeBounds, boolean animated) {
		GoogleMap map = getMap();
		if (map != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(routeBounds.minLatitude, routeBounds.minLongitude));
			builder.include(new LatLng(routeBounds.maxLatitude, routeBounds.maxLongitude));
			try {
				if (animated) {
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) scale(50)));
				}
				else {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) scale(50)));
				}
				return true;
			}
			catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Runs on the Timer's own thread, so it only forwards to the main thread, where
	 * routeTimerFired can touch views.
	 */
	protected class RouteTimerFiredTask extends TimerTask {
		@Override
		public void run() {
			TaskUtils.runTaskInMainThread(new RouteTimerFiredInMainThreadTask());
		}
	}

	protected class RouteTimerFiredInMainThreadTask implements TaskUtils.ITask {
		@Override
		public void run() {
			routeTimerFired();
		}
	}

	/**
	 * Schedules one check at most; a second call while one is pending does nothing.
	 */
	protected void startRouteTimer() {
		if (routeTimer == null) {
			routeTimer = new Timer();
			routeTimer.schedule(new RouteTimerFiredTask(), WAIT_BEFORE_NO_ROUTE_MESSAGE * 1000L);
		}
	}

	/**
	 * Cancelling the Timer drops the pending task, and nulling the field lets startRouteTimer
	 * schedule again.
	 */
	protected void stopRouteTimer() {
		if (routeTimer != null) {
			routeTimer.cancel();
			routeTimer = null;
		}
	}

	/**
	 * Replaces the spinner with the message label once the wait has run out without the timer
	 * being stopped.
	 */
	protected void routeTimerFired() {
		stopRouteTimer();
		progressView.setVisibility(View.INVISIBLE);
		messageLabel.setVisibility(View.VISIBLE);
	}

	protected void routeLoaded() {
		// Override in sub-classes
	}

	protected void removeImageView() {
		if (imageView != null) {
			frame.removeView(imageView);
			imageView = null;
		}
	}

	/**
	 * Returns null while the map is not ready. The width is scaled by density, and an exception
	 * from setting the colour is ignored, leaving the default colour.
	 */
	protected Polyline addPolyline(CoursePoint[] pointList, int color, int width) {
		if (getMap() != null) {
			PolylineOptions polylineOptions = new PolylineOptions();
			for (int i = 0; i < pointList.length; i++) {
				GpsPoint point = pointList[i];
				LatLng latLng = new LatLng(point.latitude, point.longitude);
				polylineOptions.add(latLng);
			}
			try {
				polylineOptions.color(color);
			}
			catch (Exception ex) {
			}
			polylineOptions.width(scale(width));
			return getMap().addPolyline(polylineOptions);
		}
		return null;
	}

	/**
	 * Moves every tracked marker and refreshes its title and snippet. Rider group icons are
	 * rebuilt only when getHash differs from lastHash, so unchanged groups skip the bitmap work.
	 */
	protected void positionAnnotations() {
		for (int i = 0; i < annotations.size(); i++) {
			BaseAnnotation annot = annotations.get(i);
			// The cast holds because addAnnotationToArray gives every annotation it lists an
			// AnnotMapObject.
			Marker marker = ((AnnotMapObject) annot.mapObject).marker;
			if (marker != null) {
				marker.setPosition(new LatLng(annot.location().latitude, annot.location().longitude));
				marker.setTitle(annot.title());
				marker.setSnippet(annot.subtitle());
				RiderGroup riderGroup = ((AnnotMapObject) annot.mapObject).riderGroup;
				if (riderGroup != null) {
					long hash = annot.getHash();
					if (hash != annot.lastHash) {
						annot.lastHash = hash;
						Bitmap bitmap = createRiderGroupBitmap(riderGroup, false);
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
						// The x anchor puts the circle's centre on the position: with a density of
						// 2, scale(10) is 20 px, and a 100 px wide bitmap gives 0.2. The integer
						// division turns the default 20 into 10 before scaling.
						marker.setAnchor(scale(RiderGroupIconSize / 2) / bitmap.getWidth(), 0.5f);
						// An open info window is reopened so it shows the refreshed title and
						// snippet.
						if (marker.isInfoWindowShown()) {
							marker.showInfoWindow();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null and stores nothing while the map is not ready. Rider groups get a composed
	 * circle-and-label icon anchored on the circle; other annotations use their scaled image when
	 * image() is positive, centred. The snippet is set only together with a non-empty title.
	 */
	protected Marker addAnnotationToArray(BaseAnnotation annot, List<BaseAnnotation> array) {
		// Add the pin to the map (GoogleMaps)
		GoogleMap map = getMap();
		if (map != null) {
			AnnotMapObject mapObject = new AnnotMapObject();
			MarkerOptions options = new MarkerOptions();
			LatLng latLng = new LatLng(annot.location().latitude, annot.location().longitude);
			options.position(latLng);
			if (annot instanceof RiderGroupAnnotation) {
				RiderGroupAnnotation riderGroupAnnot = (RiderGroupAnnotation) annot;
				Bitmap bitmap = createRiderGroupBitmap(riderGroupAnnot.riderGroup, false);
				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				options.anchor(scale(RiderGroupIconSize / 2) / bitmap.getWidth(), 0.5f);
				mapObject.riderGroup = riderGroupAnnot.riderGroup;
			}
			else {
				if (annot.image() > 0) {
					options.icon(BitmapDescriptorFactory.fromBitmap(annot.scaledImageBitmap()));
				}
				options.anchor(0.5f, 0.5f);
			}
			if (annot.title().length() > 0) {
				options.title(annot.title());
				if (annot.subtitle().length() > 0) {
					options.snippet(annot.subtitle());
				}
			}
			Marker marker = map.addMarker(options);
			// A bitmap from the annotation replaces whatever icon the marker was created with.
			Bitmap bitmap = annot.bitmap();
			if (bitmap != null) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
			}

			mapObject.marker = marker;
			annot.mapObject = mapObject;
			array.add(annot);
			annotations.add(annot);
			return marker;
		}
		return null;
	}

	/**
	 * Linear search over annotations by marker equality; null when no tracked annotation owns the
	 * marker.
	 */
	protected BaseAnnotation annotationFromMarker(Marker marker) {
		for (BaseAnnotation annot : annotations) {
			if (((AnnotMapObject) annot.mapObject).marker.equals(marker)) {
				return annot;
			}
		}
		return null;
	}

	/**
	 * Removes the marker from the map when there is one and unlinks it, then drops the annotation
	 * from both the given list and annotations.
	 */
	protected void removeAnnotationFromArray(BaseAnnotation annot, List<BaseAnnotation> array) {
		Marker marker = ((AnnotMapObject) annot.mapObject).marker;
		if (marker != null) {
			marker.remove();
			annot.mapObject = null;
		}
		array.remove(annot);
		annotations.remove(annot);
	}

	/**
	 * Always removes the first entry until the list is empty, so removal never skips items the way
	 * index-based iteration would.
	 */
	protected void removeAllAnotationsFromArray(List<BaseAnnotation> array) {
		while (array.size() > 0) {
			removeAnnotationFromArray(array.get(0), array);
		}
	}

	/**
	 * Clears only courseMarkers; annotations added to other lists stay on the map.
	 */
	protected void removeAllAnnotations() {
		removeAllAnotationsFromArray(courseMarkers);
	}

	/**
	 * Links an annotation to its map marker; a non-null riderGroup marks the markers that
	 * positionAnnotations redraws.
	 */
	protected class AnnotMapObject {
		public Marker marker;
		public RiderGroup riderGroup = null;
	}

	class BaseInfoClickListener implements GoogleMap.OnInfoWindowClickListener {
		@Override
		public void onInfoWindowClick(Marker marker) {
			handleCourseMarkerInfoClick(marker);
		}
	}

	/**
	 * Opens climb details only for course markers that are climbs, sprints or points; returns true
	 * when it pushed a fragment, false for every other marker.
	 */
	protected boolean handleCourseMarkerInfoClick(Marker marker) {
		BaseAnnotation annotation = annotationFromMarker(marker);
		if (annotation != null) {
			if (annotation instanceof CourseMarkerAnnotation) {
				CourseMarkerAnnotation courseMarkerAnnotation = (CourseMarkerAnnotation) annotation;
				if (courseMarkerAnnotation.courseMarker.isClimb() || courseMarkerAnnotation.courseMarker.isSprint() || courseMarkerAnnotation.courseMarker.isPoints()) {
					ClimbDetailsFragment fragment = new ClimbDetailsFragment();
					fragment.setData(courseMarkerAnnotation.courseMarker);
					pushFragment(fragment);
					return true;
				}
			}
		}
		return false;
	}

	protected GoogleMap.OnInfoWindowClickListener getInfoClickListener() {
		return new BaseInfoClickListener();
	}

	/**
	 * Draws a coloured circle of RiderGroupIconSize with a bike icon, and a red label pill
	 * starting overlap pixels before the circle's right edge. With a density of 2 the circle is 40
	 * px, labelLeft is 32 and the padding 8 px per side, so a 60 px label gives a 108 x 40 px
	 * bitmap.
	 */
	protected Bitmap createRiderGroupBitmap(RiderGroup riderGroup, boolean showLabel) {
		int color = Color.argb(255, 0, 128, 196);
		// Groups that include the leader get a yellow circle and the black bike icon; others get a
		// blue circle.
		if (riderGroup.includesLeader()) {
			color = Color.argb(255, 255, 207, 64);
		}

		int size = scaleInt(RiderGroupIconSize);
		Rect rectangle = new Rect(0, 0, size, size);

		float radius = rectangle.width() / 2;

		Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		text_paint.setStyle(Paint.Style.FILL);
		text_paint.setColor(Color.WHITE);
		text_paint.setTextSize(scaleInt(12));
		text_paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		// A single rider is labelled by last name, a reported count above one by the
		// groups_n_riders text with $COUNT$ replaced, and anything else by the group's fancy name.
		String label = "";
		if (riderGroup.riders.size() == 1) {
			label = riderGroup.riders.get(0).lastName;
		}
		else if (riderGroup.reportedRiderCount > 1) {
			label = getResourceString(R.string.groups_n_riders, "$COUNT$", "" + riderGroup.reportedRiderCount);
		}
		else {
			label = riderGroup.getFancyName();
		}
		// A positive time gap is appended; otherwise, for the lead group only, the distance to go
		// is appended when the group is past 1 km and more than 0.2 km from the finish, both
		// thresholds converted to miles.
		if (riderGroup.timeGap > 0) {
			label = label + " " + StringUtils.formatTimeOrGap(0, riderGroup.timeGap);
		}
		else if (riderGroup.isLeadGroup && riderGroup.getDistance() > Conversions.kilometersToMiles(1.0) && riderGroup.distanceToGo > Conversions.kilometersToMiles(.2)) {
			label = label + " " + StringUtils.formatDistance(riderGroup.distanceToGo, false, false);
		}

		Rect bounds = new Rect();
		text_paint.getTextBounds(label, 0, label.length(), bounds);
		int textWidth = bounds.width();
		int textHeight = bounds.height();

		int labelPaddingHorizontal = scaleInt(4);
		int labelPaddingVertical = scaleInt(2);
		int labelHeight = textHeight + labelPaddingVertical + labelPaddingVertical;
		int labelTop = scaleInt(0);
		int overlap = scaleInt(4);
		int labelLeft = size - overlap;
		Bitmap bitmap = Bitmap.createBitmap(labelLeft + textWidth + labelPaddingHorizontal + labelPaddingHorizontal, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(color);
		canvas.drawCircle(rectangle.width() / 2, rectangle.height() / 2, radius, paint);
		paint.setStrokeWidth(scaleInt(1));
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(rectangle.width() / 2, rectangle.height() / 2, radius, paint);

		// When bearing icons are enabled and the bearing is above 180 degrees, the 270 variants of
		// the bike icons are used.
		Boolean useBearing = Tracker.getInstance().getParamBooleanForKey("useBearingForMapIcons", true) && riderGroup.location.bearing > 180.0;
		Bitmap iconBitmap = BitmapFactory.decodeResource(getActivity().getResources(), riderGroup.includesLeader() ? (useBearing ? R.drawable.bike_icon_black_270 : R.drawable.bike_icon_black) : (useBearing ? R.drawable.bike_icon_270 : R.drawable.bike_icon));
		Rect contractRectangle = new Rect(rectangle);
		// The icon is drawn 4 units inside the circle on every side.
		contractRectangle.inset(scaleInt(4), scaleInt(4));
		ImageHelper.drawBitmapIntoRect(canvas, iconBitmap, contractRectangle);

		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		int radius2 = scaleInt(5);
		ImageHelper.drawRoundRect(canvas, labelLeft, labelTop, labelLeft + textWidth + labelPaddingHorizontal + labelPaddingHorizontal, labelTop + labelHeight, radius2, paint);
		// The baseline sits one vertical padding above the pill's bottom edge.
		canvas.drawText(label, labelLeft + labelPaddingHorizontal - scaleInt(1), labelTop + labelHeight - labelPaddingVertical, text_paint);
		return bitmap;
	}

	/**
	 * If the superclass resume throws, nothing below runs. Otherwise the map type and click
	 * listeners are reapplied to an already ready map; when the map is not ready yet, getMap only
	 * requests it and the ready callback applies them later.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
		}
		catch (Exception ex){
			return;
		}
		updateTitle();
		updateSponsor();
		reportPageView();
		if (getFragmentManager() != null) {
			getFragmentManager().addOnBackStackChangedListener(this);
		}
		// Called once directly so the Up button state is right before any back stack change
		// arrives.
		onBackStackChanged();
		if (getMap() != null) {
			getMap().setMapType(UserDefaults.getInstance().getInt("last_map_type", GoogleMap.MAP_TYPE_NORMAL));
			getMap().setOnInfoWindowClickListener(getInfoClickListener());
			getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					marker.showInfoWindow();
					return true;
				}
			});
		}
	}

	/**
	 * Removes the back stack listener that onResume added, so only a resumed fragment updates the
	 * Up button.
	 */
	@Override
	public void onPause() {
		if (sDebug) {
			LogUtils.log(getClass().getName() + ".onPause()");
		}
		if (getFragmentManager() != null) {
			getFragmentManager().removeOnBackStackChangedListener(this);
		}
		try {
			super.onPause();
		}
		catch (Exception ex) {
		}
	}

	@Override
	public void onBackStackChanged() {
		// enable Up button only  if there are entries on the back stack
		if (stackHandler != null) {
			// A stack handler's answer takes precedence over the fragment manager's back stack
			// count.
			BaseApplication.getInstance().setGoBackEnabled(stackHandler.canGoBack());
		}
		else if (getFragmentManager() != null) {
			BaseApplication.getInstance().setGoBackEnabled(getFragmentManager().getBackStackEntryCount() > 0);
		}
	}

	public void setDefaultTitle(int titleId) {
		if (titleId > 0) {
			setDefaultTitle(getResourceString(titleId));
		}
	}

	/**
	 * Applies the title only when none has been set yet, so an explicit setTitle wins over later
	 * defaults.
	 */
	public void setDefaultTitle(String title) {
		if (_title == null) {
			setTitle(title);
		}
	}

	@Override
	public void setTitle(String title) {
		_title = title;
		if (getActivity() != null) {
			getActivity().setTitle(_title);
		}
	}

	public Object getData() {
		return _data;
	}

	@Override
	public void setData(Object data) {
		_data = data;
	}

	public void useTour(boolean load) {
		ITourClientUtils.useTour(this, load);
	}

	public void useTodayStage(boolean load) {
		IStageClientUtils.useTodaysStage(this, load);
	}

	public void useTodaysStageOrFirst(boolean load) {
		IStageClientUtils.useTodaysStageOrFirst(this, load);
	}

	public Tour getTour() {
		return tour;
	}

	public void setTour(Tour tour) {
		this.tour = tour;
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * Refreshes the navigation bar and sponsor, since both depend on the current stage.
	 */
	@Override
	public void setStage(Stage stage) {
		this.stage = stage;
		updateStageNavigationBar();
		updateSponsor();
	}

	public void showStageNavigationBar(boolean show) {
		stageNavigationBarVisible = show;
		if (stageNavigationBar != null) {
			stageNavigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Previous is enabled when the index is above 0, next when it is below numStages - 1; with 21
	 * stages, index 20 disables next. The alpha set here overrides the one setEnabled applied,
	 * giving 0.75 or 0.25.
	 */
	protected void updateStageNavigationBar() {
		if (stageNameView != null) {
			stageNameView.setText(stage != null ? StringHelper.localizedStageName(stage) : "");
		}
		if (previousStageButton != null) {
			setEnabled(previousStageButton, stage != null && stage.index > 0);
			previousStageButton.setAlpha(stage != null && stage.index > 0 ? 0.75f : 0.25f);
		}
		if (nextStageButton != null) {
			setEnabled(nextStageButton, stage != null && stage.tour != null && stage.index < stage.tour.numStages - 1);
			nextStageButton.setAlpha(stage != null && stage.tour != null && stage.index < stage.tour.numStages - 1 ? 0.75f : 0.25f);
		}
	}

	/**
	 * Disabled views are drawn at half opacity.
	 */
	protected void setEnabled(View view, Boolean enabled) {
		view.setEnabled(enabled);
		view.setAlpha(enabled ? 1.0f : 0.5f);
	}

	/**
	 * Uses the same bounds as the navigation bar, so a tap at either end does nothing.
	 */
	protected void showPreviousStage() {
		if (stage != null && stage.tour != null && stage.index > 0) {
			setStage(stage.tour.getStageByIndex(stage.index - 1));
		}
	}

	protected void showNextStage() {
		if (stage != null && stage.tour != null && stage.index < stage.tour.numStages - 1) {
			setStage(stage.tour.getStageByIndex(stage.index + 1));
		}
	}

	protected void showToast(int resId) {
		showToast(getResourceString(resId));
	}

	protected void showToast(String string) {
		BaseApplication.getInstance().showToast(string);
	}

	protected void showAlert(int messageId) {
		showAlert(getResourceString(messageId));
	}

	protected void showAlert(String message) {
		if (getActivity() != null) {
			Alert.showAlert(getActivity(), message);
		}
	}

	protected void updateTitle() {
		if (_title != null) {
			BaseApplication.getInstance().setTitle(_title);
			if (getActivity() != null) {
				getActivity().setTitle(_title);
			}
		}
	}

	/**
	 * Does nothing before onCreateView has built hostView or when the layout lacks a presented-by
	 * view.
	 */
	protected void updateSponsor() {
		if (hostView != null) {
			PresentedByView presentedByView = (PresentedByView) hostView.findViewById(R.id.sponsored_fragment_layout_presented_by_view);
			if (presentedByView != null) {
				presentedByView.setPresentedByText(getSponsorText());
				IDrawableClient drawableClient = presentedByView;
				presentedByView.setSponsorImage(getSponsorImage(drawableClient));
			}
		}
	}

	/**
	 * Null when no page name is set; onCreate sets it to the map sponsor page.
	 */
	protected Drawable getSponsorImage(IDrawableClient drawableClient) {
		if (pageName != null && pageName.length() > 0) {
			return SponsorHelper.sponsorImageForPage(pageName, drawableClient);
		}
		return null;
	}

	public String getPageViewName() {
		// Priority is pageViewNameOverride, then the title, then baseName; since onCreate sets the
		// override to "Map", that is the result unless a subclass changes it.
		String result = pageViewNameOverride != null ? pageViewNameOverride : _title != null ? _title : baseName != null ? baseName : null;
		return result;
	}

	/**
	 * Priority is the literal text, then a positive resource id, then a string resource named
	 * after pageName plus "_presented_by"; null when none yields text.
	 */
	protected String getSponsorText() {
		if (presentedByText != null) {
			return presentedByText;
		}
		else if (presentedByTextId > 0) {
			return getResourceString(presentedByTextId);
		}
		else if (pageName != null && pageName.length() > 0) {
			String s = ResourceUtils.getResourceString(pageName + "_presented_by");
			if (s != null && s.length() > 0) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The flag is set before the task runs, so a second call during the delay is also ignored. The
	 * work is queued to the main thread with a delay argument of 250.
	 */
	protected void reportPageView() {
		if (onlyReportPageViewOnce && haveReportedPageView) {
			return;
		}
		haveReportedPageView = true;
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			@Override
			public void run() {
				// a screen left before the task runs has no fragment manager any more
				if (!isAdded()) return;
				String pageViewName = getPageViewName();
				if (pageViewName != null && pageViewName.length() > 0) {
					if (stackHandler == null) {
						//get stack info from fragment manager
						for (int i = getFragmentManager().getBackStackEntryCount() - 2; i >= 0; i--) {
							FragmentManager.BackStackEntry backStackEntry = getFragmentManager().getBackStackEntryAt(i);
							String name = backStackEntry.getName();
							if (name != null && name.length() > 0) {
								String prefixedPageViewName = name + "|||" + pageViewName;
								pageViewName = prefixedPageViewName;
							}
						}
					}
					FragmentActivity activity = getActivity();
					// The activity's main fragment name is prepended when it is a different
					// BaseFragment; a LiveTabActivity gets the "Live" prefix.
					if (activity != null && BaseFragmentActivity.class.isInstance(activity)) {
						BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
						Fragment fragmentBelow = baseFragmentActivity.fragment;
						if (BaseFragment.class.isInstance(fragmentBelow)) {
							BaseFragment fragment = (BaseFragment) fragmentBelow;
							if ((Object) fragment != MapFragmentBase.this) {
								String aboveFragmentPageViewName = fragment.getPageViewName();
								if (aboveFragmentPageViewName != null && aboveFragmentPageViewName.length() > 0) {
									String prefixedPageViewName = aboveFragmentPageViewName + "|||" + pageViewName;
									pageViewName = prefixedPageViewName;
								}
							}
						}
					}
					else if (activity != null && LiveTabActivity.class.isInstance(activity)) {
						pageViewName = "Live|||" + pageViewName;
					}
					reportPageView(pageViewName);
				}
			}
		}, 250);
	}

	protected void reportPageView(String pageViewName) {
		Analytics.reportPageView(pageViewName);
	}

	public void setStackHandler(IStackHandler stackHandler) {
		this.stackHandler = stackHandler;
	}

	/**
	 * Plays a click sound, then with a stack handler passes that handler on to the new fragment
	 * and lets it push. Without one, the fragment replaces the fragment container and is added to
	 * the back stack under its page view name, which reportPageView later reads as a prefix.
	 */
	protected void pushFragment(Fragment fragment) {
		mapView.playSoundEffect(SoundEffectConstants.CLICK);
		if (stackHandler != null) {
			if (IStackHandlerClient.class.isInstance(fragment)) {
				IStackHandlerClient stackHandlerClient = (IStackHandlerClient) fragment;
				stackHandlerClient.setStackHandler(stackHandler);
			}
			stackHandler.pushFragment(fragment);
		}
		else {
			if (BaseFragment.class.isInstance(fragment)) {
				BaseFragment baseFragment = (BaseFragment) fragment;
				baseFragment.fragment_container = R.id.fragment_container;
			}
			String pageViewName = null;
			if (BaseFragment.class.isInstance(fragment)) {
				BaseFragment baseFragment = (BaseFragment) fragment;
				pageViewName = baseFragment.getPageViewName();
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, fragment);
			ft.addToBackStack(pageViewName);
			ft.commit();
		}
	}

	/**
	 * Rebuilds the dialog rows on each click after resetting the indexes, so the positions match
	 * the map's readiness and the to-go setting at that moment.
	 */
	protected class BaseOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
			resetListIndexes();
			int i = 0;
			i = addShowCourse(items, i);
			i = addMapTypes(items, i);

			Alert.showListDialog(getActivity(), null, items, listClickListener);
		}
	}
}
