/*
 * Shows a race stage's course on a Google map, or a fallback map image when there is no usable
 * route, and can keep live rider groups in view. setStage is the entry point. It defers itself
 * until the fragment has an activity and a view, then swaps event listeners from the old stage to
 * the new one and picks a display state from the route's load status. Course and Tracker events
 * then drive routeLoaded, routeTimerFired and gpsLoaded. Route changes redraw through updateRoute,
 * which clears the map and draws lines before markers, because updateMarkers reads the neutral
 * polyline that updateRouteLines stores.
 */
package com.welnetra.mobile.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.RiderGroupAnnotation;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.GpsBounds;
import com.welnetra.mobile.model.GpsPoint;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ImageLoader;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.ProfileView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends MapFragmentBase {

    /**
     * Dialog position of the route-colour item; every menu build assigns it before the dialog is
     * shown.
     */
    private int            colorPickerIndex;

    /**
     * When true, and Tracker reports that pausing is possible, the options menu adds a separator
     * and a pause-live-coverage item.
     */
    protected boolean      includePauseLiveCoverage = false;
    /**
     * While true, each gpsLoaded call re-centres the camera on the rider groups; zoomToCourse and
     * a stage change clear it.
     */
    private boolean        followRiders;

    /**
     * This and the other list indexes hold the dialog position of their menu item, or -1 when the
     * item was not added this time.
     */
    private int            drawClimbsIndex;

    private int            pauseLiveCoverageIndex;
    private int            showSegmentsIndex;

    private int            trackRidersIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected GoogleMap.OnInfoWindowClickListener getInfoClickListener() {
        return new StageInfoClickListener();
    }

    @Override
    protected View.OnClickListener getOptionsClickListener() {
        return new StageOnClickListener();
    }

    /**
     * Reads a stored preference that defaults to true; setDrawSegments writes it and redraws at
     * once.
     */
    protected boolean getDrawSegments() {
        return UserDefaults.getInstance().getBoolean("MapFragment.drawSegments", true);
    }

    protected void setDrawSegments(boolean drawSegments) {
        UserDefaults.getInstance().setBoolean("MapFragment.drawSegments", drawSegments);
        updateRoute();
    }

    protected boolean getDrawClimbs() {
        return UserDefaults.getInstance().getBoolean("MapFragment.drawClimbs", true);
    }

    protected void setDrawClimbs(boolean drawClimbs) {
        UserDefaults.getInstance().setBoolean("MapFragment.drawClimbs", drawClimbs);
        updateRoute();
    }

    /**
     * True only when the route has exactly two points and the remote parameter
     * hide_two_point_maps, which defaults to true, allows it. Route drawing, markers, rider
     * updates and map visibility all stop on this check, and callers show the image fallback
     * instead.
     */
    protected boolean bailBecauseWeHaveTwoPointRoute() {
        if (stage != null && stage.course.getRoute() != null) {
            if (stage.course.getRoute().length == 2) {
                return Tracker.getInstance().getParamBooleanForKey("hide_two_point_maps", true);
            }
        }
        return false;
    }

    @Override
    protected void resetListIndexes() {
        super.resetListIndexes();
        trackRidersIndex = -1;
        showSegmentsIndex = -1;
        drawClimbsIndex = -1;
        pauseLiveCoverageIndex = -1;
    }

    /**
     * Maps a tapped position back to its action by comparing it with the indexes recorded when the
     * menu was built. Base-class handlers get the first chance and return true when the position
     * is theirs.
     */
    private DialogInterface.OnClickListener stageListClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is cancelled before the action runs, so any alert or colour picker that
            // follows opens on its own.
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

            if (which == trackRidersIndex) {
                // Tracking toggles off here; turning it on goes through fitRiders, which may
                // return early for time trials or stages that are not live, and then followRiders
                // stays false.
                if (followRiders) {
                    followRiders = false;
                } else {
                    fitRiders(true);
                }
            } else if (which == showSegmentsIndex) {
                setDrawSegments(!getDrawSegments());
            } else if (which == drawClimbsIndex) {
                setDrawClimbs(!getDrawClimbs());
            } else if (which == pauseLiveCoverageIndex) {
                // Users without data-replay access get an alert instead, worded for the mega
                // subscription when the tour requires it for replay.
                if (stage.tour.userCanSeeDataReplay == false) {
                    if (stage.tour.megaSubscriptionEnabled && stage.tour.dataReplayRequiresMega) {
                        Alert.showAlert(getActivity(), R.string.subscription_coming_soon_message_mega);
                    } else {
                        Alert.showAlert(getActivity(), R.string.subscription_coming_soon_message);
                    }
                    return;
                }
                Tracker.getInstance().pauseLiveCoverage();
            } else if (which == colorPickerIndex) {
                handleColorPicker();
            }
        }
    };

    /**
     * Opens the colour picker dialog; confirming stores the chosen ARGB colour and redraws the
     * route, and cancelling only closes the dialog.
     */
    private void handleColorPicker() {
        new ColorPickerDialog.Builder(getActivity()).setTitle("ColorPicker Dialog")
            .setPreferenceName("MyColorPickerDialog")
            .setPositiveButton(getString(R.string.alert_button_okay), new ColorEnvelopeListener() {
                @Override
                public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                    setUserMapRouteColor(envelope.getColor());
                }
            })
            .setNegativeButton(getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            })
            .attachAlphaSlideBar(true)
            .attachBrightnessSlideBar(true)
            .setBottomSpace(12) // set a bottom space between the last slidebar and buttons.
            .show();
    }

    /**
     * The colour is stored under a key in user defaults, so it persists across stages. updateRoute
     * redraws at once so the new colour shows.
     */
    private void setUserMapRouteColor(int color) {
        UserDefaults.getInstance().setInt("CourseMapView.routeColor", color);
        updateRoute();
    }

    /**
     * Falls back to the map_route_color resource until the user picks a colour.
     */
    private int getUserMapRouteColor() {
        return UserDefaults.getInstance().getInt("CourseMapView.routeColor", ResourceUtils.getColor(R.color.map_route_color));
    }

    /**
     * Reads the same stored key as getUserMapRouteColor, so a picked colour applies to both lines;
     * only the fallback resource differs.
     */
    private int getUserMapLineColor() {
        return UserDefaults.getInstance().getInt("CourseMapView.routeColor", ResourceUtils.getColor(R.color.map_line_color));
    }

    @Override
    protected boolean mapShouldBeVisible() {
        return stage != null && stage.course.routeIsLoaded() && !bailBecauseWeHaveTwoPointRoute();
    }

    private class StageOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Items are appended in order and each action records pos as its index, so indexes
            // always match dialog positions. For example, if addShowCourse returns 1, track riders
            // gets index 1 and addMapTypes continues from 2.
            ArrayList<BaseArrayAdapterItem> menu = new ArrayList<BaseArrayAdapterItem>();
            resetListIndexes();

            int pos = 0;
            pos = addShowCourse(menu, pos);

            if (followRiders) {
                menu.add(new BaseArrayAdapterItem(getMenuString(R.string.map_stop_track_riders)));
            } else {
                menu.add(new BaseArrayAdapterItem(getMenuString(R.string.map_track_riders)));
            }
            trackRidersIndex = pos++;

            pos = addMapTypes(menu, pos);

            // Only one segments item is added. The label follows the first surface type found,
            // checked as cobbles, then gravel, then dirt; any other segments reuse the dirt
            // wording.
            if (stage.course.hasSegmentsOfType("cobbles")) {
                menu.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_cobbles_segments : R.string.show_cobbles_segments)));
                showSegmentsIndex = pos++;
            } else if (stage.course.hasSegmentsOfType("gravel")) {
                menu.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_gravel_segments : R.string.show_gravel_segments)));
                showSegmentsIndex = pos++;
            } else if (stage.course.hasSegmentsOfType("dirt")) {
                menu.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments)));
                showSegmentsIndex = pos++;
            } else if (stage.course.segments.size() > 0) {
                menu.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments)));
                showSegmentsIndex = pos++;
            }

            menu.add(new BaseArrayAdapterItem(getMenuString(getDrawClimbs() ? R.string.profile_hide_gradients : R.string.profile_show_gradients)));
            drawClimbsIndex = pos++;

            menu.add(new BaseArrayAdapterItem(getMenuString(R.string.map_options_route_color)));
            colorPickerIndex = pos++;

            if (includePauseLiveCoverage && Tracker.getInstance().canPauseLiveCoverage()) {
                // The separator takes up a dialog position, so pos is advanced, but it gets no
                // index and so matches no action in stageListClickListener.
                menu.add(new BaseArrayAdapterItem("-"));
                pos++;
                menu.add(new BaseArrayAdapterItem(getMenuString(R.string.pause_live_coverage)));
                pauseLiveCoverageIndex = pos++;
            }

            Alert.showListDialog(getActivity(), null, menu, stageListClickListener);
        }
    }

    @Override
    public void setData(Object data) {
        // data must be a Stage; any other type throws ClassCastException in the cast.
        super.setData(data);
        setStage((Stage)data);
    }

    /**
     * Stage waiting to be applied once the fragment has an activity and a view; the timer below
     * retries it.
     */
    private Stage                  delayedStageValue;
    private Timer                  delayedStageValueTimer;
    /**
     * Redraws routes and markers when Tracker announces changed map settings. setStage registers
     * it for each non-null stage and removes it when the stage is replaced.
     */
    private IEventListener         mapSettingsChangedHandler                = new IEventListener() {
                                                                                @Override
                                                                                public void handleEvent(Event event) {
                                                                                    updateRoute();
                                                                                }
                                                                            };

    /**
     * Records whether the previous gpsLoaded pass ran for a live or replaying stage, so that one
     * more pass still runs after a stage stops being live.
     */
    private boolean                lastGpsLoadedWasLive;

    private StageGpsLoadedHandler  stageGpsLoadedHandler                    = new StageGpsLoadedHandler();
    private RouteEmptyHandler      routeEmptyHandler                        = new RouteEmptyHandler();
    private RouteLoadedHandler     routeLoadedHandler                       = new RouteLoadedHandler();
    private RouteUnloadedHandler   routeUnloadedHandler                     = new RouteUnloadedHandler();

    /**
     * A null stage is never deferred; only the latest non-null stage is kept, and later calls
     * overwrite it.
     */
    private void setStageLater(Stage stage) {
        if (stage != null) {
            delayedStageValue = stage;
            startStageTimer();
        }
    }

    private void startStageTimer() {
        // Only one timer runs at a time. Its task fires after 500 ms and then every 500 ms until
        // stopStageTimer cancels it.
        if (delayedStageValueTimer == null) {
            delayedStageValueTimer = new Timer();
            delayedStageValueTimer.schedule(new SetStageTimerTask(), 500, 500);
        }
    }

    private void stopStageTimer() {
        if (delayedStageValueTimer != null) {
            delayedStageValueTimer.cancel();
            delayedStageValueTimer = null;
        }
    }

    @Override
    public void setStage(Stage stage) {
        // Views and map cannot be touched yet, so the stage is parked and retried by the timer; a
        // null stage skips this and clears at once.
        if (stage != null && (getActivity() == null || this.getView() == null)) {
            setStageLater(stage);
            return;
        }

        // A direct call overrides any pending deferred stage, so a timer tick will not re-apply an
        // older value.
        delayedStageValue = null;

        // Old listeners must be removed before super.setStage replaces this.stage; afterwards the
        // old stage could no longer be reached, and its events would still update this fragment.
        if (this.stage != null) {
            if (getMap() != null) {
                getMap().clear();
            }
            this.stage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
            this.stage.course.removeEventListener("Course_RouteEmpty", routeEmptyHandler);
            this.stage.course.removeEventListener("Course_RouteLoaded", routeLoadedHandler);
            this.stage.course.removeEventListener("Course_RouteUnloaded", routeUnloadedHandler);
            Tracker.getInstance().removeEventListener("Tracker_MapSettingsChanged", mapSettingsChangedHandler);
            stopRouteTimer();
            removeImageView();
            followRiders = false;
        }

        super.setStage(stage);

        // The map starts hidden and the options button disabled until a route is drawn. The
        // branches pick one state: draw now, image fallback, spinner with route timer, or the
        // no-routes message.
        if (this.stage != null) {
            enableOptionsButton(false);
            mapView.setVisibility(View.INVISIBLE);
            if (mapsAreAllowed()) {
                mapsHiddenLabel.setVisibility(View.INVISIBLE);
                messageLabel.setText(this.stage.tour.getPropertyBoolean("hasRoutes") ? R.string.route_not_available : R.string.tour_does_not_have_routes);
                // A route that is already present is drawn at once, but only when the GoogleMap
                // exists; otherwise the route timer path waits for the load event.
                if (this.stage.course.getRoute() != null && getMap() != null) {
                    progressView.setVisibility(View.INVISIBLE);
                    messageLabel.setVisibility(View.INVISIBLE);
                    routeLoaded();
                } else if (this.stage.course.routeLoadedButEmpty) {
                    routeTimerFired();
                } else if (bailBecauseWeHaveTwoPointRoute()) {
                    routeTimerFired();
                } else if (this.stage.tour.getPropertyBoolean("hasRoutes")) {
                    progressView.setVisibility(View.VISIBLE);
                    messageLabel.setVisibility(View.INVISIBLE);
                    startRouteTimer();
                    // While the route is loading, known course bounds let the map show the area
                    // early; the map is hidden again if the zoom fails.
                    if (!this.stage.course.bounds.isEmpty()) {
                        mapView.setVisibility(View.VISIBLE);
                        if (!zoomToCourse(false)) {
                            mapView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    progressView.setVisibility(View.INVISIBLE);
                    messageLabel.setVisibility(View.VISIBLE);
                }

                // Listeners are added only when maps are allowed, but the map-settings listener
                // below is added for every non-null stage.
                this.stage.addEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
                this.stage.course.addEventListener("Course_RouteEmpty", routeEmptyHandler);
                this.stage.course.addEventListener("Course_RouteLoaded", routeLoadedHandler);
                this.stage.course.addEventListener("Course_RouteUnloaded", routeUnloadedHandler);
            } else {
                mapsHiddenLabel.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                messageLabel.setVisibility(View.INVISIBLE);
            }

            Tracker.getInstance().addEventListener("Tracker_MapSettingsChanged", mapSettingsChangedHandler);
        }
    }

    @Override
    protected void routeTimerFired() {
        super.routeTimerFired();
        if (stage != null) {
            // The parameter key embeds the stage's key number; for key number 7 it reads
            // stage_7_map_image_url. An empty result means there is no image and nothing further
            // happens.
            String imageUrl = Tracker.getInstance().getParamStringForKey("stage_KEYNUMBER_map_image_url".replace("KEYNUMBER", "" + stage.getKeyNumber()), "");
            if (imageUrl.length() > 0) {
                // Any earlier image view is removed first, so repeated calls leave only one image
                // in the frame.
                removeImageView();
                final PhotoView loadingImageView = new PhotoView(getActivity().getApplicationContext());
                // The view is stored before the asynchronous load, so removeImageView can remove
                // it even while the image is still loading. The drawable is set only on the Loaded
                // event; other event types leave the view empty.
                imageView = loadingImageView;
                ImageLoader.loadImage(imageUrl, null, new IEventListener() {
                    @Override
                    public void handleEvent(Event event) {
                        ImageLoader.ImageLoaderEvent imageLoaderEvent = (ImageLoader.ImageLoaderEvent)event;
                        if (event.type.equals(ImageLoader.Loaded)) {
                            loadingImageView.setImageDrawable(imageLoaderEvent.drawable);
                        }
                    }
                });

                if (frame != null) {
                    frame.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                }

                // The explanatory alert is keyed by tour id, so it appears once per tour rather
                // than once per stage.
                Alert.showAlertOnce(getActivity(), getResourceString(R.string.showing_images_for_routes), "showing_images_for_routes_" + stage.tour.tour_id, false, null);
            }
        }
    }

    private class SetStageHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            // Runs on the main thread for each timer tick. It keeps waiting while the activity or
            // map is missing, and stops the timer once the pending stage is applied or is already
            // current.
            if ((delayedStageValue != null) && (delayedStageValue != stage)) {
                if (getActivity() == null || getMap() == null) {
                    return;
                }
                stopStageTimer();
                setStage(delayedStageValue);
            } else {
                stopStageTimer();
            }
        }
    }

    /**
     * Runs on the Timer's background thread and only hops to the main thread through a fresh
     * dispatcher, so setStage never runs off the UI thread.
     */
    private class SetStageTimerTask extends TimerTask {
        public SetStageTimerTask() {
        }

        @Override
        public void run() {
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.addEventListener("MapFragment_SetStage", new SetStageHandler());
            dispatcher.dispatchEventOnMainThread(new Event("MapFragment_SetStage"));
        }
    }

    /**
     * An empty route gets the same image fallback as a timed-out route load.
     */
    protected void routeEmpty() {
        routeTimerFired();
    }

    @Override
    protected void routeLoaded() {
        // Two-point routes are never drawn; they are handed to the image fallback instead.
        if (bailBecauseWeHaveTwoPointRoute()) {
            routeTimerFired();
            return;
        }
        // The route timer is stopped so it does not later fire the image fallback over a drawn
        // route. gpsLoaded runs last so rider annotations are placed on the freshly drawn map.
        enableOptionsButton(true);
        stopRouteTimer();
        progressView.setVisibility(View.INVISIBLE);
        messageLabel.setVisibility(View.INVISIBLE);
        mapView.setVisibility(View.VISIBLE);
        updateRoute();
        zoomToCourse(false);
        gpsLoaded();
    }

    private void routeUnloaded() {
    }

    @Override
    protected BaseAnnotation annotationFromMarker(Marker marker) {
        return super.annotationFromMarker(marker);
    }

    /**
     * Polyline of the neutral section from the last route draw, or null; updateMarkers uses it to
     * decide whether to add the neutral and official start markers.
     */
    private Polyline neutralStart = null;

    /**
     * Lines must come first, because updateRouteLines clears the whole map, including markers, and
     * sets neutralStart.
     */
    protected void updateRoute() {
        updateRouteLines();
        updateMarkers();
    }
    protected void updateRouteLines() {
        if (getMap() == null) {
            return;
        }

        if (bailBecauseWeHaveTwoPointRoute()) {
            return;
        }

        // Clearing removes every map object, so every line below is rebuilt on each call.
        getMap().clear();
        if (stage != null) {
            neutralStart = null;

            CoursePoint[] points = stage.course.getRoute();
            // Routes with fewer than two points draw nothing, and neutralStart stays null.
            if (points == null || points.length < 2) {
                return;
            }

            if (stage.course.neutral != null && stage.course.neutral.length >= 2) {
                neutralStart = addPolyline(stage.course.neutral, ResourceUtils.getColor(R.color.map_neutral_color), 4);
            }

            // An opaque white line colour resource selects a single route line. Otherwise a wide
            // translucent route-colour line is drawn under a thin line-colour line.
            if (ResourceUtils.getColor(R.color.map_line_color) == 0xffFFFFFF) {
                addPolyline(points, getUserMapRouteColor(), 4);
            } else {
                int routeColor1 = getUserMapRouteColor();
                int routeColor2 = getUserMapLineColor();

                // The mask keeps the RGB and replaces alpha with 0x88; for example, 0xFFFF0000
                // becomes 0x88FF0000.
                int opacity1 = 0x88000000;
                routeColor1 &= 0x00FFFFFF;
                routeColor1 |= opacity1;

                addPolyline(points, routeColor1, 6);
                addPolyline(points, routeColor2, 2);
            }

            if (getDrawSegments()) {
                for (int i = 0; i < stage.course.segments.size(); ++i) {
                    CourseMarker segment = stage.course.segments.get(i);
                    // Each segment is drawn from an interpolated start point, through the route
                    // points inside it, to an interpolated end point. If indexBeforeDistance gives
                    // 4 and 8, firstIndex is 5, lastIndex is 9, and points 5 to 8 fill slots 1 to
                    // 4.
                    if (segment.segmentLength > 0.0) {
                        double startDistance = segment.location.distance;
                        double endDistance = startDistance + segment.segmentLength;

                        CoursePoint startPoint = stage.course.coursePointAtDistance(startDistance);
                        CoursePoint endPoint = stage.course.coursePointAtDistance(endDistance);

                        int firstIndex = stage.course.indexBeforeDistance(startDistance) + 1;
                        int lastIndex = stage.course.indexBeforeDistance(endDistance) + 1;

                        int numberPoints = lastIndex - firstIndex;

                        CoursePoint[] segmentPoints = new CoursePoint[numberPoints + 2];
                        segmentPoints[0] = startPoint;
                        segmentPoints[numberPoints + 1] = endPoint;
                        for (int j = 0; j < numberPoints; ++j) {
                            segmentPoints[j + 1] = points[firstIndex + j];
                        }

                        addPolyline(segmentPoints, ResourceUtils.getColor(R.color.map_segment_color), 4);
                    }
                }
            }

            if (getDrawClimbs()) {
                boolean useAsoGradientColors = Tracker.getInstance().getUseAsoGradientColors();
                for (int i = 0; i < stage.course.climbs.size(); ++i) {
                    CourseMarker climb = stage.course.climbs.get(i);
                    // A climb is cut into 0.25-distance chunks ending at the climb marker's
                    // distance, each coloured by its own grade. A climb from 10.0 to 10.6 gives
                    // chunks 10.0–10.25, 10.25–10.5 and 10.5–10.6.
                    if (climb.climbLength > 0.0) {
                        double startDistance = climb.climbStartDistance;
                        while (startDistance < climb.location.distance) {
                            double endDistance = Math.min(startDistance + 0.25, climb.location.distance);

                            CoursePoint startPoint = stage.course.coursePointAtDistance(startDistance);
                            CoursePoint endPoint = stage.course.coursePointAtDistance(endDistance);

                            int firstIndex = stage.course.indexBeforeDistance(startDistance) + 1;
                            int lastIndex = stage.course.indexBeforeDistance(endDistance) + 1;

                            int numberPoints = lastIndex - firstIndex;

                            CoursePoint[] climbPoints = new CoursePoint[numberPoints + 2];
                            climbPoints[0] = startPoint;
                            climbPoints[numberPoints + 1] = endPoint;
                            for (int j = 0; j < numberPoints; ++j) {
                                climbPoints[j + 1] = points[firstIndex + j];
                            }

                            double grade = stage.course.gradeBetween(startDistance, endDistance);

                            // The ASO palette takes the raw grade, while the alternative palette
                            // is given twice the grade.
                            int color = useAsoGradientColors ? ProfileView.asoGradientColor(grade) : ProfileView.ttGradientColor(grade * 2.0);
                            addPolyline(climbPoints, color, 4);

                            startDistance += 0.25;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void updateMarkers() {
        if (bailBecauseWeHaveTwoPointRoute()) {
            return;
        }
        // Through the override below, this also removes the rider group annotations; gpsLoaded
        // re-adds them on its next pass.
        removeAllAnnotations();

        if (stage == null) {
            return;
        }

        // A neutral section adds a neutral-start marker at its first point, and the course's own
        // start marker is then replaced by an official-start marker at the same location.
        if (neutralStart != null) {
            CourseMarker cm = new CourseMarker();
            cm.type = "neutral_start";
            cm.name = ResourceUtils.getResourceString(R.string.intermediate_neutral_start);
            cm.location = stage.course.neutral[0];
            BaseAnnotation annot = new CourseMarkerAnnotation(cm);
            annot.supressDetails = true;
            addAnnotationToArray(annot, courseMarkers);
        }

        for (int i = 0; i < stage.course.markers.size(); ++i) {
            CourseMarker cm = stage.course.markers.get(i);
            // Segment markers are shown only while segment drawing is on; all other markers are
            // always shown.
            if (!cm.isSegment() || getDrawSegments()) {
                if (neutralStart != null && cm.isStart()) {
                    CourseMarker official = new CourseMarker();
                    official.type = "start";
                    official.name = ResourceUtils.getResourceString(R.string.intermediate_official_start);
                    official.location = cm.location;
                    BaseAnnotation annot = new CourseMarkerAnnotation(official);
                    annot.supressDetails = true;
                    addAnnotationToArray(annot, courseMarkers);
                } else {
                    addAnnotationToArray(new CourseMarkerAnnotation(cm), courseMarkers);
                }
            }
        }

        // To-go markers are added only for courses longer than 50 km, with that limit passed
        // through kilometersToMiles before comparing with stage.course.length.
        if (getShowToGoMarkers() && stage.course.length > Conversions.kilometersToMiles(50.0)) {
            addToGoMarkerAtKM("10k", 10.0);
            addToGoMarkerAtKM("5k", 5.0);
            addToGoMarkerAtKM("1k", 1.0);
        }
    }

    /**
     * Places a detail-free marker at the course length minus the given kilometres, converted with
     * kilometersToMiles, so a 10 km marker sits that far before the finish.
     */
    private void addToGoMarkerAtKM(String type, double distanceKM) {
        CourseMarker cm = new CourseMarker();
        cm.type = type;
        cm.location = stage.course.coursePointAtDistance(stage.course.length - Conversions.kilometersToMiles(distanceKM));
        BaseAnnotation annot = new CourseMarkerAnnotation(cm);
        annot.supressDetails = true;
        addAnnotationToArray(annot, courseMarkers);
    }

    private List<BaseAnnotation> riderGroups = new ArrayList<BaseAnnotation>();

    /**
     * Matching is by object identity, so a new RiderGroup object with equal data will not find the
     * old annotation and gets a new one.
     */
    private RiderGroupAnnotation findRiderGroupAnnotation(RiderGroup riderGroup) {
        for (int i = 0; i < riderGroups.size(); ++i) {
            RiderGroupAnnotation ra = (RiderGroupAnnotation)riderGroups.get(i);
            if (ra.riderGroup == riderGroup) {
                return ra;
            }
        }
        return null;
    }

    @Override
    protected void removeAllAnnotations() {
        super.removeAllAnnotations();
        removeAllAnotationsFromArray(riderGroups);
    }

    @Override
    protected boolean zoomToCourse(boolean includePadding) {
        followRiders = false;
        if (stage != null && !stage.course.bounds.isEmpty()) {
            return zoomToBounds(stage.course.bounds, includePadding);
        }
        return false;
    }

    private void fitRiders(boolean includeRiderSpan) {
        if (stage == null) {
            return;
        }

        if (stage.isTimeTrial()) {
            return;
        }

        if (!stage.getIsLive() && !stage.replayActive) {
            return;
        }

        // followRiders is set before the map and rider checks, so tracking stays on and takes
        // effect on later GPS updates even when nothing can be fitted now.
        followRiders = true;

        GoogleMap map = getMap();
        if (map == null) {
            return;
        }

        if (stage == null || stage.riderGroups.size() <= 0) {
            return;
        }
        // With the rider span, the bounds cover each group plus the course points 0.25 ahead and
        // behind it, with padding scaled from 100. Without it, the camera only re-centres on the
        // groups and keeps its zoom.
        if (includeRiderSpan) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (RiderGroup riderGroup : stage.riderGroups) {
                builder.include(new LatLng(riderGroup.location.latitude, riderGroup.location.longitude));
                GpsPoint front = stage.course.coursePointAtDistance(riderGroup.location.distance + 0.25);
                builder.include(new LatLng(front.latitude, front.longitude));
                GpsPoint back = stage.course.coursePointAtDistance(riderGroup.location.distance - 0.25);
                builder.include(new LatLng(back.latitude, back.longitude));
            }
            // Errors from moving the camera are caught and ignored, so the camera simply stays
            // where it was.
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int)scale(100)));
            } catch (Exception e) {
            }
        } else {
            GpsBounds bounds = new GpsBounds();
            for (RiderGroup riderGroup : stage.riderGroups) {
                bounds.addGpsPoint(riderGroup.location);
            }
            try {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(bounds.centerLatitude, bounds.centerLongitude)));
            } catch (Exception e) {
            }
        }
    }

    private class RouteLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            routeLoaded();
        }
    }

    private class RouteUnloadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            routeUnloaded();
        }
    }

    private class RouteEmptyHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            routeEmpty();
        }
    }
    private class StageGpsLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            gpsLoaded();
        }
    }

    /**
     * Course markers are handled by the base class first. Tapping a rider group's info window
     * opens a list of that group's riders, and other annotations do nothing.
     */
    private class StageInfoClickListener implements GoogleMap.OnInfoWindowClickListener {
        @Override
        public void onInfoWindowClick(Marker marker) {
            if (handleCourseMarkerInfoClick(marker)) {
                return;
            }

            BaseAnnotation annotation = annotationFromMarker(marker);
            if (annotation != null) {
                if (annotation instanceof RiderGroupAnnotation) {
                    RiderGroupAnnotation riderGroupAnnotation = (RiderGroupAnnotation)annotation;
                    RidersWithJerseysFragment riderFragment = new RidersWithJerseysFragment();
                    riderFragment.setData(riderGroupAnnotation.riderGroup.riders);
                    pushFragment(riderFragment);
                }
            }
        }
    }

    /**
     * Syncs rider group annotations with the stage's current groups, but only for non-time-trial
     * stages of type "stage" whose data is live or replaying.
     */
    private void gpsLoaded() {
        if (bailBecauseWeHaveTwoPointRoute()) {
            return;
        }
        if (stage == null) {
            return;
        }

        if (!stage.type.equals("stage")) {
            return;
        }

        if (stage.isTimeTrial()) {
            return;
        }

        // A stage that has just stopped being live still gets one more pass, which clears out
        // stale groups; the flag then turns false and later passes return here.
        if (!stage.getIsLive() && !stage.replayActive && !lastGpsLoadedWasLive) {
            return;
        }

        lastGpsLoadedWasLive = stage.getIsLive() || stage.replayActive;

        for (int i = 0; i < stage.riderGroups.size(); ++i) {
            RiderGroup riderGroup = (RiderGroup)stage.riderGroups.get(i);

            float distance = (float)riderGroup.location.distance;

            RiderGroupAnnotation riderAnnot = findRiderGroupAnnotation(riderGroup);
            if (riderAnnot == null) {
                // Groups at distance 0 get no annotation until they have a position along the
                // course.
                if (distance > 0) {
                    riderAnnot = new RiderGroupAnnotation(riderGroup);
                    addAnnotationToArray(riderAnnot, riderGroups);
                }
            }
        }

        // Stale annotations are collected first and removed after the loop, so riderGroups is not
        // changed while it is being iterated. An annotation is stale when its group has left the
        // stage or is back at distance 0.
        List<RiderGroupAnnotation> disposeAnnotations = new ArrayList<RiderGroupAnnotation>();
        for (int i = 0; i < riderGroups.size(); ++i) {
            RiderGroupAnnotation groupAnnotation = (RiderGroupAnnotation)riderGroups.get(i);
            RiderGroup group = groupAnnotation.riderGroup;

            float distance = (float)group.location.distance;

            if (this.stage.riderGroups.contains(group) == false || distance == 0) {
                disposeAnnotations.add(groupAnnotation);
            }
        }

        for (int i = 0; i < disposeAnnotations.size(); ++i) {
            RiderGroupAnnotation groupAnnot = disposeAnnotations.get(i);
            removeAnnotationFromArray(groupAnnot, riderGroups);
        }

        // Annotations are repositioned before the optional re-centre, so the camera follows the
        // updated positions.
        positionAnnotations();
        if (followRiders) {
            fitRiders(false);
        }
    }

    private int argb(float _a, float _r, float _g, float _b) {
        //
        //  a, r, g, b must be in the range [0, 1]
        //  returns the components packed into a single ARGB int
        //
        int a, r, g, b;
        // Each component is scaled to 0–255 and rounded by adding 0.5 before truncation; 0.5 gives
        // 128. Inputs are not clamped, so values above 1 spill into the next byte, and an alpha of
        // 1 makes the packed int negative.
        a = (int)((float)0xFF * _a + 0.5f);
        r = (int)((float)0xFF * _r + 0.5f);
        g = (int)((float)0xFF * _g + 0.5f);
        b = (int)((float)0xFF * _b + 0.5f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

}
