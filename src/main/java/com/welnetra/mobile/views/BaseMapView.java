/*
 * Hosts a Google MapView inside this view, with a hidden progress spinner, an options button, a
 * message label and a maps-hidden label layered above it as children. The map object arrives
 * asynchronously in onMapReady, which restores the saved map type, installs marker and info-window
 * click handling, and calls the routeLoaded hook when maps are permitted. Annotations become
 * markers through addAnnotationToArray and are tracked both in a caller-chosen list and in the
 * shared annotations list, with an AnnotMapObject linking each one to its Marker and any
 * RiderGroup. The options button opens a list dialog whose row positions are stored in the
 * show*Index fields and matched when a row is tapped. The host must forward onResume, onPause and
 * onDestroy so the MapView follows the lifecycle.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.RiderGroupAnnotation;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.ClimbDetailsFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.GpsBounds;
import com.welnetra.mobile.model.GpsPoint;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseMapView extends BaseView implements OnMapReadyCallback {
    /**
     * Preference key under which the chosen map type is saved by handleMapTypes and read back in
     * mapNowAvailable.
     */
    private static String LastMapTypeKey = "last_map_type";
    /**
     * Seconds. startRouteTimer multiplies by 1000, so 5 gives a 5000 ms delay before
     * routeTimerFired shows messageLabel.
     */
    protected static long WAIT_BEFORE_NO_ROUTE_MESSAGE = 5;
    /**
     * Applied as the options button's left margin after scaleInt; the TOP value below is its top
     * margin.
     */
    protected static long ZOOM_BUTTON_PADDING_RIGHT = 15;
    protected static long ZOOM_BUTTON_PADDING_TOP = 15;
    protected PhotoView imageView;
    protected TextView messageLabel;
    protected TextView mapsHiddenLabel;
    protected ImageView optionsButton;
    protected ProgressBar progressView;
    /**
     * Only the annotations added with this list as target; removeAllAnnotations clears just these.
     */
    protected List<BaseAnnotation> courseMarkers = new ArrayList<>();
    /**
     * Every annotation added through addAnnotationToArray, whatever list it was also put in;
     * searched by annotationFromMarker and refreshed by positionAnnotations.
     */
    protected List<BaseAnnotation> annotations = new ArrayList<>();
    /**
     * Unscaled diameter of the rider group circle; scaleInt turns it into pixels for the bitmap,
     * and half of it sets the marker's horizontal anchor.
     */
    protected int RiderGroupIconSize = 20;
    /**
     * Null until onMapReady runs; methods that need it return null or false, or do nothing, while
     * it is missing.
     */
    private GoogleMap googleMap;
    protected MapView mapView;
    /**
     * Non-null only while a countdown is pending; stopRouteTimer resets it so another can start.
     */
    protected Timer routeTimer;
    private BaseFragment fragment;
    /**
     * Remembered so the state can be applied whether or not the button exists yet; initView
     * applies whatever it holds when the button is created.
     */
    private boolean optionsButtonEnabled;
    /**
     * Each show*Index is the dialog row position of an option, or -1 after resetListIndexes when
     * that row is not in the current list.
     */
    protected int showTerrainIndex;
    protected int showHybridIndex;
    protected int showNormalIndex;
    protected int showMarkersIndex;
    protected int showCourseIndex;

    /**
     * Every constructor runs initView after the superclass is set up, so the child views exist
     * once construction returns.
     */
    public BaseMapView(Context context) {
        super(context);
        initView(getContext());
    }

    public BaseMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(getContext());
    }

    public BaseMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(getContext());
    }

    //-------------------------------------------------------------------------
    // Create
    //-------------------------------------------------------------------------

    private void initView(Context context) {
        // No saved state is passed to onCreate; getMapAsync later delivers the map to onMapReady.
        mapView = new MapView(context);
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        FrameLayout.LayoutParams mapViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Added first so the widgets added after it are drawn on top of the map.
        addView(mapView, mapViewParams);

        progressView = new ProgressBar(context);
        progressView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressView.setVisibility(INVISIBLE);
        addView(progressView);

        optionsButton = new ImageView(context);
        optionsButton.setImageResource(R.drawable.map_options_button);
        optionsButton.setOnClickListener(getOptionsClickListener());
        FrameLayout.LayoutParams zoomButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        // Margins go through scaleInt so the 15-unit offsets grow with the display scale.
        zoomButtonParams.leftMargin = scaleInt(ZOOM_BUTTON_PADDING_RIGHT);
        zoomButtonParams.topMargin = scaleInt(ZOOM_BUTTON_PADDING_TOP);
        addView(optionsButton, zoomButtonParams);
        // Applies the remembered enabled state to the newly created button.
        enableOptionsButton(optionsButtonEnabled);

        messageLabel = new TextView(context);
        messageLabel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        messageLabel.setVisibility(INVISIBLE);
        messageLabel.setTextSize(16);
        addView(messageLabel);

        mapsHiddenLabel = new TextView(context);
        mapsHiddenLabel.setLines(3);
        mapsHiddenLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        mapsHiddenLabel.setPadding(scaleInt(40f), scaleInt(40f), scaleInt(40f), scaleInt(40f));
        mapsHiddenLabel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mapsHiddenLabel.setVisibility(INVISIBLE);
        mapsHiddenLabel.setTextSize(16);
        mapsHiddenLabel.setText(R.string.map_hidden_message);
        addView(mapsHiddenLabel);

        // Registers for metric changes so metricChanged can redraw the route.
        setListenForMetricChanged(true);
    }

    /**
     * Re-runs the subclass route hook whenever the superclass reports a metric change.
     */
    @Override
    protected void metricChanged() {
        updateRoute();
    }

    public void onResume() {
        if (mapView != null)
            mapView.onResume();

        // Also retries hooking up click listeners in case the map was delivered before resume; the
        // call does nothing once they are set.
        tryToConnectToInfoClick();
    }

    public void onPause() {
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();

        // Stops metric notifications before the superclass teardown so updateRoute is not
        // triggered on a destroyed view.
        setListenForMetricChanged(false);
        super.onDestroy();
    }

    //-------------------------------------------------------------------------
    // Maps
    //-------------------------------------------------------------------------

    public void onMapReady(GoogleMap googleMap) {
        // A repeat delivery of the same map object is ignored, so mapNowAvailable runs once per
        // map instance.
        if (googleMap == this.googleMap)
            return;

        this.googleMap = googleMap;
        mapNowAvailable();
    }

    protected void mapNowAvailable() {
        // Restores the map type the user last picked, falling back to the normal map.
        googleMap.setMapType(UserDefaults.getInstance().getInt(LastMapTypeKey, GoogleMap.MAP_TYPE_NORMAL));

        tryToConnectToInfoClick();

        // routeLoaded runs only when the tracker's hide_maps parameter is false and the subclass
        // reports that the map should show.
        if (mapsAreAllowed() && mapShouldBeVisible())
            routeLoaded();
    }

    public GoogleMap getMap() {
        return googleMap;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    protected boolean mapsAreAllowed() {
        return !Tracker.getInstance().getParamBooleanForKey("hide_maps", false);
    }

    /**
     * Builds bounds from the two corner points and fits the camera to them with 50 scaled units of
     * padding. Any exception from the camera update is caught and reported as false, as is a
     * missing map, so callers can try again later.
     */
    protected boolean zoomToBounds(GpsBounds bounds, boolean animate) {
        if (googleMap != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(bounds.minLatitude, bounds.minLongitude));
            builder.include(new LatLng(bounds.maxLatitude, bounds.maxLongitude));
            try {
                if (animate) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) scale(50f)));
                }
                else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) scale(50f)));
                }
                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    protected void startRouteTimer() {
        // Does nothing while a countdown is pending, so repeated calls do not restart the delay.
        if (routeTimer == null) {
            routeTimer = new Timer();
            routeTimer.schedule(new RouteTimerFiredTask(), WAIT_BEFORE_NO_ROUTE_MESSAGE * 1000);
        }
    }

    protected void stopRouteTimer() {
        if (routeTimer != null) {
            routeTimer.cancel();
            routeTimer = null;
        }
    }

    /**
     * Runs on the main thread through RouteTimerFiredInMainThreadTask; it clears the timer, swaps
     * the spinner for the message label, and leaves the message visible until other code hides it.
     */
    protected void routeTimerFired() {
        stopRouteTimer();
        progressView.setVisibility(INVISIBLE);
        messageLabel.setVisibility(VISIBLE);
    }

    protected void removeImageView() {
        // Removes the image view from the layout and drops the reference so a later call is a
        // no-op.
        if (imageView != null) {
            removeView(imageView);
            imageView = null;
        }
    }

    protected void routeLoaded() {
        // subclass
    }

    protected void updateRoute() {
        // subclass
    }

    /**
     * Converts each course point to a LatLng in order and adds the line to the map. A color the
     * options reject is ignored and the default color stays; width is scaled. Returns null without
     * drawing when no map is available yet.
     */
    protected Polyline addPolyline(CoursePoint[] points, int hexColor, int width) {
        if (googleMap != null) {
            PolylineOptions polyOptions = new PolylineOptions();
            for (int i = 0; i < points.length; ++i) {
                GpsPoint point = points[i];
                polyOptions.add(new LatLng(point.latitude, point.longitude));
            }
            try {
                polyOptions.color(hexColor);
            }
            catch (Exception ex) {
                // ignore an invalid color
            }
            polyOptions.width(scale(width));
            return googleMap.addPolyline(polyOptions);
        }
        return null;
    }

    //-------------------------------------------------------------------------
    // Annotations
    //-------------------------------------------------------------------------

    protected boolean zoomToCourse(boolean animate) {
        // subclass
        return false;
    }

    /**
     * Moves each marker to its annotation's current location and refreshes title and snippet. For
     * rider groups the icon bitmap is rebuilt only when getHash differs from the stored lastHash,
     * so an unchanged group keeps its icon.
     */
    protected void positionAnnotations() {
        for (int i=0; i < annotations.size(); ++i) {
            BaseAnnotation annotation = annotations.get(i);
            AnnotMapObject objects = (AnnotMapObject) annotation.mapObject;
            Marker marker = objects.marker;
            if (marker != null) {
                marker.setPosition(new LatLng(annotation.location().latitude, annotation.location().longitude));
                marker.setTitle(annotation.title());
                marker.setSnippet(annotation.subtitle());
                RiderGroup riderGroup = objects.riderGroup;
                if (riderGroup != null) {
                    long hash = annotation.getHash();
                    if (hash != annotation.lastHash) {
                        annotation.lastHash = hash;
                        Bitmap bitmap = createRiderGroupBitmap(riderGroup, false);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        // The x anchor places the circle's centre, not the bitmap's centre, on the
                        // position: 20 / 2 = 10, so with scale(10) = 20 and a 148 px wide bitmap
                        // the anchor is about 0.14.
                        marker.setAnchor((scale(RiderGroupIconSize / 2) / bitmap.getWidth()), 0.5f);
                        // An open info window is shown again so it stays attached after the icon
                        // and anchor change.
                        if (marker.isInfoWindowShown())
                            marker.showInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * Rider group annotations get a drawn circle-and-label icon anchored at the circle; others use
     * scaledImageBitmap when image() is positive and a centred anchor. A title is set only when
     * non-empty, and a snippet only alongside a title. Without a map it returns null and records
     * nothing.
     */
    protected Marker addAnnotationToArray(BaseAnnotation annotation, List<BaseAnnotation> array) {
        if (googleMap != null) {
            AnnotMapObject objects = new AnnotMapObject();
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(annotation.location().latitude, annotation.location().longitude));
            if (annotation instanceof RiderGroupAnnotation) {
                RiderGroupAnnotation riderGroupAnnotation = (RiderGroupAnnotation)annotation;
                Bitmap bitmap = createRiderGroupBitmap(riderGroupAnnotation.riderGroup, false);
                options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                options.anchor((scale(RiderGroupIconSize / 2) / bitmap.getWidth()), 0.5f);
                objects.riderGroup = riderGroupAnnotation.riderGroup;
            }
            else {
                if(annotation.image() > 0) {
                    Bitmap bitmap = annotation.scaledImageBitmap();
                    options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                }
                options.anchor(0.5f, 0.5f);
            }
            if (annotation.title().length() > 0) {
                options.title(annotation.title());
                if (annotation.subtitle().length() > 0)
                    options.snippet(annotation.subtitle());
            }
            Marker marker = googleMap.addMarker(options);

            // A non-null bitmap() replaces whatever icon the options set.
            Bitmap b = annotation.bitmap();
            if (b != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
            }

            objects.marker = marker;
            // Links the annotation to its marker and adds it to both the target list and the
            // shared annotations list, which the removal methods rely on.
            annotation.mapObject = objects;
            array.add(annotation);
            annotations.add(annotation);

            return marker;
        }
        else {
            return null;
        }
    }

    /**
     * Linear scan of the shared list comparing markers with equals; returns null when the marker
     * belongs to no tracked annotation.
     */
    protected BaseAnnotation annotationFromMarker(Marker marker) {
        for(BaseAnnotation annotation : annotations) {
            AnnotMapObject objects = (AnnotMapObject)annotation.mapObject;
            if(objects.marker.equals(marker)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Takes the marker off the map, clears the link, and removes the annotation from both the
     * given list and the shared list.
     */
    protected void removeAnnotationFromArray(BaseAnnotation annotation, List<BaseAnnotation> array) {
        AnnotMapObject objects = (AnnotMapObject) annotation.mapObject;
        Marker marker = objects.marker;
        if (marker != null) {
            marker.remove();
            annotation.mapObject = null;
        }
        array.remove(annotation);
        annotations.remove(annotation);
    }

    protected void removeAllAnotationsFromArray(List<BaseAnnotation> array) {
        // Always takes the first element; each removal shrinks the list, so the loop ends once it
        // is empty without skipping items as index-based removal would.
        while (array.size() > 0) {
            BaseAnnotation annotation = array.get(0);
            removeAnnotationFromArray(annotation, array);
        }
    }

    protected void removeAllAnnotations() {
        // Clears only course markers; annotations added to other lists stay on the map.
        removeAllAnotationsFromArray(courseMarkers);
    }

    protected Bitmap createRiderGroupBitmap(RiderGroup riderGroup, boolean ignored) {

        // Create a bitmap that we will draw into and return.
        int finishBackgroundColor = Color.argb(0xff, 0xff, 0xcf, 0x40);
        int leadBackgroundColor = Color.argb(0xff, 0, 128, 196);
        // Groups for which includesLeader is true use the yellow-orange fill, all others the blue
        // one.
        int backgroundColor = (riderGroup.includesLeader() == true) ? finishBackgroundColor : leadBackgroundColor;
        int iconSize = scaleInt(RiderGroupIconSize);
        Rect rect = new Rect(0, 0, iconSize, iconSize);

        float circleRadius = rect.width() / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(scaleInt(12f));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        String labelText = "";
        // Label text: one rider shows the last name, a reported count above one fills the count
        // into the resource string, otherwise the group's fancy name.
        if (riderGroup.riders.size() == 1) {
            labelText = riderGroup.riders.get(0).lastName;
        }
        else if (riderGroup.reportedRiderCount > 1) {
            labelText = StringUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", "" + riderGroup.reportedRiderCount);
        }
        else {
            labelText = riderGroup.getFancyName();
        }

        // A positive time gap is appended; failing that, a lead group gets its distance to go, but
        // only past 1 km covered and with more than 0.2 km left, both compared in miles (1 km is
        // about 0.62 miles).
        if (riderGroup.timeGap > 0) {
            labelText += " " + StringUtils.formatTimeOrGap(0, riderGroup.timeGap);
        }
        else if (riderGroup.isLeadGroup && riderGroup.getDistance() > Conversions.kilometersToMiles(1) && riderGroup.distanceToGo > Conversions.kilometersToMiles(0.2)) {
            labelText += " " + StringUtils.formatDistance(riderGroup.distanceToGo, false, false);
        }

        Rect labelRect = new Rect();
        paint.getTextBounds(labelText, 0, labelText.length(), labelRect);
        int labelTextWidth = labelRect.width();
        int labelTextHeight = labelRect.height();

        int labelPaddingX = scaleInt(4f);
        int labelPaddingY = scaleInt(2f);
        // Text width plus 4 scaled units of padding on each side; the label's left edge sits 4
        // units inside the circle so the two overlap.
        int labelWidth = labelTextWidth + labelPaddingX + labelPaddingX;
        int labelHeight = labelTextHeight + labelPaddingY + labelPaddingY;

        int labelTop = scaleInt(0f);
        int labelOffsetX = -scaleInt(4f);

        int labelLeft = iconSize + labelOffsetX;
        int labelRight = labelLeft + labelWidth;
        int labelBottom = labelTop + labelHeight;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Width is labelRight. With iconSize 40 and scaled padding of 8, a 100 px text gives
        // labelWidth 116, labelLeft 32 and a 148 by 40 bitmap.
        Bitmap bmp = Bitmap.createBitmap((labelRight), iconSize, conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);
        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        paint2.setColor(backgroundColor);
        canvas.drawCircle(rect.width() / 2, rect.height() / 2, circleRadius, paint2);

        // Draws a black 1-unit outline over the filled circle just drawn.
        paint2.setStrokeWidth(scaleInt(1f));
        paint2.setColor(Color.BLACK);
        paint2.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(rect.width() / 2, rect.height() / 2, circleRadius, paint2);

        Boolean hasBearing = Tracker.getInstance().getParamBooleanForKey("useBearingForMapIcons", true);
        // Bearing is used only when the tracker parameter allows it and the bearing exceeds 180
        // degrees; then the rotated bike icon is chosen.
        hasBearing = (hasBearing && riderGroup.location.bearing > 180);

        int iconResourceId = (riderGroup.includesLeader() == true) ? (hasBearing)? R.drawable.bike_icon_black_270 : R.drawable.bike_icon_black :  (hasBearing)? R.drawable.bike_icon_270 : R.drawable.bike_icon;
        Bitmap bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), iconResourceId);
        Rect iconRect = new Rect(rect);
        // The bike icon is inset 4 scaled units inside the circle's square.
        iconRect.inset(scaleInt(4f), scaleInt(4f));
        ImageHelper.drawBitmapIntoRect(canvas, bitmap, iconRect);

        Paint labelPaint = new Paint();
        labelPaint.setColor(Color.RED);
        labelPaint.setStyle(Paint.Style.FILL);
        ImageHelper.drawRoundRect(canvas, labelLeft, labelTop, labelRight, labelBottom, scaleInt(5f), labelPaint);

        // The baseline sits at the bottom padding, and text starts one scaled unit left of the
        // padded edge.
        canvas.drawText(labelText, labelLeft + labelPaddingX - scaleInt(1f), labelBottom - labelPaddingY, paint);

        return bmp;
    }

    //-------------------------------------------------------------------------
    // Options
    //-------------------------------------------------------------------------

    protected void enableOptionsButton(boolean enabled) {
        // Stores the state first so initView can apply it when the button does not exist yet.
        optionsButtonEnabled = enabled;
        if (optionsButton != null) {
            setEnabled(optionsButton, enabled);
        }
    }

    protected View.OnClickListener getOptionsClickListener() {
        return new BaseOnClickListener();
    }

    protected class BaseOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // The list and indexes are rebuilt on every tap, and resetListIndexes runs first so
            // rows missing this time cannot match stale positions. Show course takes row 0, then
            // map types occupy rows 1 to 4 with the separator at 1.
            ArrayList<BaseArrayAdapterItem> list = new ArrayList<>();

            resetListIndexes();
            int index = addShowCourse(list, 0);
            addMapTypes(list, index);

            Alert.showListDialog(getContext(), null, list, listClickListener);
        }
    }

    private DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Handlers are tried in order and the first whose index matches wins; indexes of -1
            // never equal a tapped row.
            dialog.cancel();
            if (handleShowCourse(which))
                return;

            if (handleMapTypes(which))
                return;

            handleShowToGoMarkers(which);
        }
    };

    protected void resetListIndexes() {
        showTerrainIndex = -1;
        showHybridIndex = -1;
        showNormalIndex = -1;
        showMarkersIndex = -1;
        showCourseIndex = -1;
    }

    protected int addShowCourse(ArrayList<BaseArrayAdapterItem> list, int index) {
        list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_course)));
        // Records the current position and then advances, so the caller gets the next free row.
        showCourseIndex = index++;
        return index;
    }

    protected String getMenuString(int resId) {
        return "" + StringUtils.getResourceString(resId);
    }

    protected String getMenuString(String str) {
        return "" + str;
    }

    protected int addMapTypes(ArrayList<BaseArrayAdapterItem> list, int index) {
        if (googleMap != null) {
            // The separator still consumes a position so the stored indexes match the dialog rows.
            list.add(new BaseArrayAdapterItem("-"));
            ++index;

            list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_normal)));
            showNormalIndex = index++;

            list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_satellite)));
            showHybridIndex = index++;

            list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_terrain)));
            showTerrainIndex = index++;
        }
        return index;
    }

    protected int addShowToGoMarkers(ArrayList<BaseArrayAdapterItem> list, int index) {
        if (googleMap != null) {
            list.add(new BaseArrayAdapterItem("-"));
            ++index;

            // The row text reflects the current setting, so selecting it toggles markers on or
            // off.
            if (getShowToGoMarkers())
                list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_hide_togo)));
            else
                list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_togo)));
            showMarkersIndex = index++;
        }
        return index;
    }

    protected boolean handleShowCourse(int which) {
        if (which == showCourseIndex) {
            zoomToCourse(true);
            return true;
        }
        return false;
    }

    protected boolean handleMapTypes(int which) {
        // These indexes are set only by addMapTypes, which requires a map, so a match means
        // googleMap is present. The chosen type is applied and saved for the next mapNowAvailable.
        if (which == showNormalIndex) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            UserDefaults.getInstance().setInt(LastMapTypeKey, GoogleMap.MAP_TYPE_NORMAL);
            return true;
        }

        if (which == showHybridIndex) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            UserDefaults.getInstance().setInt(LastMapTypeKey, GoogleMap.MAP_TYPE_HYBRID);
            return true;
        }

        if (which == showTerrainIndex) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            UserDefaults.getInstance().setInt(LastMapTypeKey, GoogleMap.MAP_TYPE_TERRAIN);
            return true;
        }

        return false;
    }

    protected boolean handleShowToGoMarkers(int which) {
        if (which == showMarkersIndex) {
            // Flips the saved setting; setShowToGoMarkers then triggers updateRoute.
            setShowToGoMarkers(!getShowToGoMarkers());
            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------
    // Defaults
    //-------------------------------------------------------------------------

    protected void setUserMapRouteColor(int color) {
        // Persists the color, then asks the subclass to redraw the route with it.
        UserDefaults.getInstance().setInt("CourseMapView.routeColor", color);
        updateRoute();
    }

    protected int getUserMapRouteColor() {
        return UserDefaults.getInstance().getInt("CourseMapView.routeColor", ResourceUtils.getColor(R.color.map_route_color));
    }

    protected int getUserMapLineColor() {
        // Reads the same stored key as getUserMapRouteColor; only the fallback color differs.
        return UserDefaults.getInstance().getInt("CourseMapView.routeColor", ResourceUtils.getColor(R.color.map_line_color));
    }

    protected boolean getShowToGoMarkers() {
        return UserDefaults.getInstance().getBoolean("MapFragment.showToGoMarkers", true);
    }

    protected void setShowToGoMarkers(boolean show) {
        // Each setter here saves the value and then calls updateRoute so the map reflects it.
        UserDefaults.getInstance().setBoolean("MapFragment.showToGoMarkers", show);
        updateRoute();
    }

    protected boolean getDrawSegments() {
        return UserDefaults.getInstance().getBoolean("MapFragment.drawSegments", true);
    }

    protected void setDrawSegments(boolean draw) {
        UserDefaults.getInstance().setBoolean("MapFragment.drawSegments", draw);
        updateRoute();
    }

    protected boolean getDrawClimbs() {
        return UserDefaults.getInstance().getBoolean("MapFragment.drawClimbs", true);
    }

    protected void setDrawClimbs(boolean draw) {
        UserDefaults.getInstance().setBoolean("MapFragment.drawClimbs", draw);
        updateRoute();
    }

    //-------------------------------------------------------------------------
    // Annotation Click
    //-------------------------------------------------------------------------

    private boolean haveSetInfoClick = false;

    /**
     * Called from both onResume and mapNowAvailable; whichever first sees a map installs the
     * listeners, and haveSetInfoClick stops a second install.
     */
    protected void tryToConnectToInfoClick() {
        if (googleMap != null && !haveSetInfoClick) {
            googleMap.setOnInfoWindowClickListener(getInfoClickListener());
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    // Returning true consumes the tap, so the Maps API skips its default camera
                    // move and only the info window opens.
                    return true;
                }
            });
            haveSetInfoClick = true;
        }
    }

    protected GoogleMap.OnInfoWindowClickListener getInfoClickListener() {
        return new BaseInfoClickListener();
    }

    class BaseInfoClickListener implements GoogleMap.OnInfoWindowClickListener {
        public void onInfoWindowClick(Marker marker) {
            // The boolean result is not needed here; unmatched markers just do nothing.
            handleCourseMarkerInfoClick(marker);
        }
    }

    protected boolean handleCourseMarkerInfoClick(Marker marker) {
        // Only climb, sprint or points course markers open ClimbDetailsFragment; it is pushed
        // through the fragment given to setFragment, which must be set before such a tap.
        BaseAnnotation annotation = annotationFromMarker(marker);
        if (annotation != null && annotation instanceof CourseMarkerAnnotation) {
            CourseMarkerAnnotation courseAnnotation = (CourseMarkerAnnotation)annotation;
            if (courseAnnotation.courseMarker.isClimb() || courseAnnotation.courseMarker.isSprint() || courseAnnotation.courseMarker.isPoints()) {
                ClimbDetailsFragment fragment = new ClimbDetailsFragment();
                fragment.setData(courseAnnotation.courseMarker);
                this.getFragment().pushFragment(fragment);
                return true;
            }
        }
        return false;
    }

    //-------------------------------------------------------------------------
    // Misc
    //-------------------------------------------------------------------------

    protected boolean mapShouldBeVisible() {
        // subclass
        return true;
    }

    //-------------------------------------------------------------------------
    // RouteTimerFired InMainThread Task
    //-------------------------------------------------------------------------

    protected class RouteTimerFiredInMainThreadTask implements TaskUtils.ITask {
        /**
         * Carries the timer callback onto the main thread, where the view updates in
         * routeTimerFired can run.
         */
        public void run() {
            routeTimerFired();
        }
    }
    //-------------------------------------------------------------------------
    // RouteTimer Task
    //-------------------------------------------------------------------------

    protected class RouteTimerFiredTask extends TimerTask {
        public void run() {
            // the timer callback doesn't run on the main thread
            TaskUtils.runTaskInMainThread(new RouteTimerFiredInMainThreadTask());
        }
    }

    //-------------------------------------------------------------------------
    // Class Defs
    //-------------------------------------------------------------------------

    protected class AnnotMapObject {
        /**
         * Marker placed on the map for the annotation; riderGroup stays null except for rider
         * group annotations, and positionAnnotations uses it to decide whether to redraw the icon.
         */
        public Marker marker;
        public RiderGroup riderGroup = null;
    }
}
