/*
 * Binds a map to one Stage and draws its course: the route line, the neutral section, segments,
 * climb gradients, course markers and distance-to-go markers, plus live rider-group annotations.
 * setStage detaches listeners from the previous stage, course and Tracker singleton, then attaches
 * them to the new ones. Course route events lead to routeLoaded, which redraws the line, then the
 * markers, zooms to the course bounds and finally runs gpsLoaded to add rider groups. The options
 * button builds a list dialog and records each item's row position in index fields, which
 * stageListClickListener compares with the tapped row.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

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
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.RidersFragment;
import com.welnetra.mobile.fragments.RidersWithJerseysFragment;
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
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class StageMapView extends BaseMapView {
    /**
     * Event name sent through dispatchEvent when the show-profile menu item is tapped.
     */
    public static String ShowProfile = "ShowProfile";

    /**
     * These switches are read each time the options list is built, so a change only shows in the
     * next menu that opens.
     */
    public boolean includePauseLiveCoverage = false;
    public boolean includeShowProfileOption = false;
    public boolean includeTrackRiders = true;

    /**
     * Holds only RiderGroupAnnotation instances, because the casts in gpsLoaded and
     * findRiderGroupAnnotation depend on that; it is kept apart from courseMarkers and is emptied
     * by the removeAllAnnotations override.
     */
    private List<BaseAnnotation> riderGroups = new ArrayList<BaseAnnotation>();
    /**
     * Non-null only when the latest updateLine drew a neutral section; updateMarkers reads it, so
     * updateLine has to run first.
     */
    private Polyline neutralStart = null;
    /**
     * Row positions of menu items in the currently open options dialog; optional items are reset
     * to -1 before each build so a missing item can never match a tapped row.
     */
    private int trackRidersIndex;
    private int showSegmentsIndex;
    private int drawClimbsIndex;
    private int pauseLiveCoverageIndex;
    private int colorPickerIndex;
    private int showProfileIndex;
    /**
     * Records whether the previous gpsLoaded ran for a live or replaying stage, which lets exactly
     * one more pass run after live coverage ends: live true sets it true, the next non-live call
     * still passes the check and sets it false, and any later non-live call returns early.
     */
    private boolean lastGpsLoadedWasLive;

    /**
     * Set by fitRiders once the stage is live and not a time trial; while set, each gpsLoaded
     * recentres on the riders. zoomToCourse, setStage and the menu's stop item clear it.
     */
    private boolean followRiders;

    public StageMapView(Context context) {
        super(context);
    }

    public StageMapView(Context context, AttributeSet s) {
        super(context, s);
    }

    public StageMapView(Context context, AttributeSet s, int defStyle) {
        super(context, s, defStyle);
    }

    public void setStage(Stage newStage) {
        if (this.stage == newStage) {
            return;
        }

        // Detach from the outgoing stage before super.setStage is called, while this.stage still
        // refers to it; otherwise the old course and the Tracker would keep calling into this
        // view.
        if (this.stage != null) {
            if (this.getMap() != null) {
                this.getMap().clear();
            }

            this.stage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
            this.stage.course.removeEventListener("Course_RouteEmpty", routeEmptyHandler);
            this.stage.course.removeEventListener("Course_RouteLoaded", routeLoadedHandler);
            this.stage.course.removeEventListener("Course_RouteUnloaded", routeUnloadedHandler);
            Tracker.getInstance().removeEventListener("Tracker_MapSettingsChanged", mapSettingsChangedHandler);

            this.stopRouteTimer();
            this.removeImageView();

            this.followRiders = false;
            this.pendingZoomToCourse = false;
        }

        super.setStage(newStage);

        if (this.stage != null) {
            // The options button stays disabled and the map hidden until routeLoaded runs, or
            // until a bounds zoom below succeeds.
            this.enableOptionsButton(false);
            mapView.setVisibility(View.INVISIBLE);

            if (mapsAreAllowed()) {
                mapsHiddenLabel.setVisibility(View.INVISIBLE);
                // The message text is chosen now, but in this method it only becomes visible
                // through the last else branch.
                messageLabel.setText((this.stage.tour.getPropertyBoolean("hasRoutes")) ? R.string.route_not_available : R.string.tour_does_not_have_routes);

                // Branches are tried in order: a loaded route with a ready map draws immediately;
                // a route known to be empty, or a hidden two-point route, goes straight to
                // routeTimerFired; a tour with routes shows the spinner and waits for
                // Course_RouteLoaded; anything else shows the message. A loaded route with no map
                // yet falls through to the later branches.
                if ((this.stage.course.getRoute() != null) && (this.getMap() != null)) {
                    progressView.setVisibility(View.INVISIBLE);
                    messageLabel.setVisibility(View.INVISIBLE);
                    routeLoaded();
                } else if (this.stage.course.routeLoadedButEmpty) {
                    this.routeTimerFired();
                } else if (bailBecauseWeHaveTwoPointRoute()) {
                    this.routeTimerFired();
                } else if (this.stage.tour.getPropertyBoolean("hasRoutes")) {
                    progressView.setVisibility(View.VISIBLE);
                    messageLabel.setVisibility(View.INVISIBLE);
                    this.startRouteTimer();

                    // While the route is still loading, the map is shown already framed on the
                    // course bounds; if zoomToCourse returns false (view GONE or the zoom failed)
                    // it is hidden again.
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

                // Course and stage listeners are registered only when maps are allowed, but the
                // Tracker settings listener below is registered in both cases.
                this.stage.addEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
                this.stage.course.addEventListener("Course_RouteEmpty", routeEmptyHandler);
                this.stage.course.addEventListener("Course_RouteLoaded", routeLoadedHandler);
                this.stage.course.addEventListener("Course_RouteUnloaded", routeUnloadedHandler);
            } else {
                mapsHiddenLabel.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                messageLabel.setVisibility(View.INVISIBLE);

                // With maps not allowed, routeLoaded still runs, which enables the options button
                // and makes mapView visible behind the maps-hidden label.
                routeLoaded();
            }

            Tracker.getInstance().addEventListener("Tracker_MapSettingsChanged", mapSettingsChangedHandler);
        }
    }

    /**
     * True only when the route has exactly two points and the Tracker parameter
     * hide_two_point_maps is true, which is also its default when unset. Every drawing entry point
     * checks this first, so such a route is never drawn and routeTimerFired handles the display
     * instead.
     */
    protected boolean bailBecauseWeHaveTwoPointRoute() {
        if ((stage != null) && (stage.course.getRoute() != null) && (stage.course.getRoute().length == 2)) {
            if (Tracker.getInstance().getParamBooleanForKey("hide_two_point_maps", true)) {
                return true;
            }
        }
        return false;
    }

    protected void routeTimerFired() {
        super.routeTimerFired();
    }

    private void routeUnloaded() {
    }

    /**
     * An empty route is treated exactly like the load timer running out.
     */
    protected void routeEmpty() {
        this.routeTimerFired();
    }

    /**
     * Order matters: updateRoute clears the map and every annotation, including rider groups, so
     * gpsLoaded has to run last to put the rider groups back.
     */
    protected void routeLoaded() {
        if (bailBecauseWeHaveTwoPointRoute()) {
            this.routeTimerFired();
            return;
        }

        enableOptionsButton(true);

        stopRouteTimer();
        progressView.setVisibility(View.INVISIBLE);
        messageLabel.setVisibility(View.INVISIBLE);
        mapView.setVisibility(View.VISIBLE);

        updateRoute();
        zoomToCourse(false);
        gpsLoaded();
    }

    protected void updateRoute() {
        // updateLine sets neutralStart, which updateMarkers reads, so the two calls cannot be
        // swapped.
        updateLine();
        updateMarkers();
    }

    private void updateLine() {
        if (getMap() == null) {
            return;
        }

        if (bailBecauseWeHaveTwoPointRoute()) {
            return;
        }

        // Clearing happens before the stage null check, so a null stage leaves an empty map. Every
        // shape is then drawn again from scratch.
        getMap().clear();

        if (stage == null) {
            return;
        }

        // Reset here so that a stage without a neutral section never reuses a polyline from an
        // earlier draw.
        neutralStart = null;

        CoursePoint[] route =  stage.course.getRoute();

        // A polyline needs at least two points; shorter routes leave the map empty apart from
        // markers.
        if ((route == null) || (route.length < 2)) {
            return;
        }

        // if there is a neutral section, draw it
        if ((stage.course.neutral != null) && (stage.course.neutral.length >= 2)) {
            neutralStart = addPolyline(stage.course.neutral, ResourceUtils.getColor(R.color.map_neutral_color), 4);
        }

        // now draw the main line
        if (ResourceUtils.getColor(R.color.map_line_color) == -1) {
            addPolyline(route, getUserMapRouteColor(), 4);
        } else {
            addPolyline(route, (getUserMapRouteColor() & 0x00ffffff) | 0x88000000, 6);
            addPolyline(route, getUserMapLineColor(), 2);
        }

        // draw segments if appropriate
        if (getDrawSegments()) {
            for (int i = 0; i < stage.course.segments.size(); i++) {
                CourseMarker segment = stage.course.segments.get(i);
                if (segment.segmentLength > 0) {
                    double startDistance = segment.location.distance;
                    CoursePoint startPoint = stage.course.coursePointAtDistance(startDistance);
                    CoursePoint endPoint = stage.course.coursePointAtDistance(startDistance + segment.segmentLength);
                    // Each piece runs from an interpolated start point, through the route points
                    // that lie between, to an interpolated end point; endIndex here counts those
                    // inner route points. If indexBeforeDistance returns 3 for the start and 7 for
                    // the end, startIndex is 4 and endIndex is 4, giving route[4..7] between the
                    // two ends, six points in all; if both return 3, only the two ends are drawn.
                    int startIndex = stage.course.indexBeforeDistance(startDistance) + 1;
                    int endIndex = stage.course.indexBeforeDistance(startDistance + segment.segmentLength) - startIndex + 1;

                    CoursePoint[] line = new CoursePoint[endIndex + 2];
                    line[0] = startPoint;
                    line[endIndex + 1] = endPoint;
                    for (int j = 0; j < endIndex; j++) {
                        line[j + 1] = route[startIndex + j];
                    }

                    addPolyline(line, ResourceUtils.getColor(R.color.map_segment_color), 4);
                }
            }
        }

        // draw climbs (gradients) if appropriate, in 0.25 pieces coloured by their own grade
        if (getDrawClimbs()) {
            boolean mapboxGradientColors = Tracker.getInstance().getUseAsoGradientColors();
            for (int i = 0; i < stage.course.climbs.size(); i++) {
                CourseMarker climb = stage.course.climbs.get(i);
                if (climb.climbLength > 0) {
                    // A climb spans from climbStartDistance up to its marker location; for
                    // example, 10.0 to 10.6 gives pieces 10.0–10.25, 10.25–10.5 and 10.5–10.6,
                    // because Math.min clips the last one.
                    double startDistance = climb.climbStartDistance;
                    double endDistance = climb.location.distance;

                    while (startDistance < endDistance) {
                        double sampleEnd = Math.min(startDistance + 0.25, endDistance);
                        CoursePoint startPoint = stage.course.coursePointAtDistance(startDistance);
                        CoursePoint endPoint = stage.course.coursePointAtDistance(sampleEnd);
                        int startIndex = stage.course.indexBeforeDistance(startDistance) + 1;
                        int endIndex = stage.course.indexBeforeDistance(sampleEnd) - startIndex + 1;

                        CoursePoint[] line = new CoursePoint[endIndex + 2];
                        line[0] = startPoint;
                        line[endIndex + 1] = endPoint;
                        for (int j = 0; j < endIndex; j++) {
                            line[j + 1] = route[startIndex + j];
                        }

                        // Each 0.25 piece is coloured by its own average grade; the ASO palette
                        // receives the raw grade, and the other palette receives double the grade.
                        double grade = stage.course.gradeBetween(startDistance, sampleEnd);

                        int color;
                        if (mapboxGradientColors) {
                            color = (ProfileView.asoGradientColor(grade));
                        } else {
                            color = (ProfileView.ttGradientColor(grade * 2));
                        }
                        addPolyline(line, color, 4);

                        startDistance += 0.25;
                    }
                }
            }
        }

    }

    private void updateMarkers() {
        if (bailBecauseWeHaveTwoPointRoute()) {
            return;
        }

        // The override also empties riderGroups, so rider annotations are gone until the next
        // gpsLoaded.
        removeAllAnnotations();
        if (stage == null) {
            return;
        }

        // When a neutral section was drawn, a neutral-start pin goes at its first point, and the
        // course's own start marker is replaced below by an official-start pin at the same place;
        // both pins suppress details.
        if (neutralStart != null) {
            CourseMarker neutralMarker = new CourseMarker();
            neutralMarker.type = "neutral_start";
            neutralMarker.name = ResourceUtils.getResourceString(R.string.intermediate_neutral_start);
            neutralMarker.location = stage.course.neutral[0];
            BaseAnnotation anno = new CourseMarkerAnnotation(neutralMarker);
            anno.supressDetails = true;
            addAnnotationToArray(anno, courseMarkers);
        }

        for(int i = 0; i < stage.course.markers.size(); i++) {
            CourseMarker marker = stage.course.markers.get(i);

            // if the marker is a segment marker, then only draw it if we're drawing segments
            if (marker.isSegment()) {
                if (!getDrawSegments()) {
                    continue;
                }
            }

            if ((neutralStart != null) && marker.isStart()) {
                CourseMarker neutralMarker = new CourseMarker();
                neutralMarker.type = "start";
                neutralMarker.name = ResourceUtils.getResourceString(R.string.intermediate_official_start);
                neutralMarker.location = marker.location;
                BaseAnnotation anno = new CourseMarkerAnnotation(neutralMarker);
                anno.supressDetails = true;
                addAnnotationToArray(anno, courseMarkers);
            } else {
                addAnnotationToArray(new CourseMarkerAnnotation(marker), courseMarkers);
            }
        }

        // To-go markers appear only for courses longer than 50 km, about 31.07 miles.
        if (getShowToGoMarkers() && (stage.course.length > Conversions.kilometersToMiles(50.))) {
            addToGoMarkerAtKM("10k", 10.);
            addToGoMarkerAtKM("5k", 5.);
            addToGoMarkerAtKM("1k", 1.);
        }
    }

    /**
     * Places a details-suppressed marker at a given distance before the finish; for a 100-mile
     * course, "10k" lands at 100 − 6.21 ≈ 93.79 miles.
     */
    private void addToGoMarkerAtKM(String type, double distanceBeforeFinishInKm) {
        CourseMarker marker = new CourseMarker();
        marker.type = type;
        marker.location = stage.course.coursePointAtDistance(stage.course.length - Conversions.kilometersToMiles(distanceBeforeFinishInKm));
        BaseAnnotation anno = new CourseMarkerAnnotation(marker);
        anno.supressDetails = true;
        addAnnotationToArray(anno, courseMarkers);
    }

    /**
     * This always stops rider following, even when it returns false. While the view is GONE the
     * zoom is only flagged, and setVisibility performs it later.
     */
    protected boolean zoomToCourse(boolean animated) {
        followRiders = false;
        if ((stage == null) || stage.course.bounds.isEmpty()) {
            return false;
        }

        if (this.getVisibility() == View.GONE) {
            pendingZoomToCourse = true;
            return false;
        } else {
            return zoomToBounds(stage.course.bounds, animated);
        }
    }

    @Override
    public void setVisibility(int newVisibility) {
        // Repeated values return early, so a pending zoom fires only on a real change to VISIBLE.
        if (newVisibility == super.getVisibility()) {
            return;
        }

        super.setVisibility(newVisibility);

        if ((newVisibility == View.VISIBLE) && pendingZoomToCourse) {
            pendingZoomToCourse = false;

            // The deferred zoom is posted with a delay of 100 instead of running inline, and it
            // reads stage.course.bounds when it runs, not when it was posted.
            TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                @Override
                public void run() {
                    zoomToBounds(stage.course.bounds, false);
                }
            }, 100);

        }
    }

    private class StageGpsLoadedHandler implements IEventListener {
        public void handleEvent(Event event) {
            gpsLoaded();
        }
    }

    /**
     * Only live or replaying stages that are not time trials qualify. followRiders is set before
     * the map and rider-group checks, so following stays on even if the camera cannot move yet.
     */
    private void fitRiders(boolean animated) {
        if (stage == null) {
            return;
        }

        if (stage.isTimeTrial()) {
            return;
        }
        if (!(stage.getIsLive() || stage.replayActive)) {
            return;
        }

        followRiders = true;

        GoogleMap map = getMap();
        if (map == null) {
            return;
        }
        if ((stage == null) || (stage.riderGroups.size() <= 0)) {
            return;
        }

        // The animated case fits the bounds of every group plus course points 0.25 ahead of and
        // behind each one, with scale(100) padding. The other case only recentres on the middle of
        // the groups and keeps the current zoom; both use moveCamera.
        if (animated) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (RiderGroup riderGroup : stage.riderGroups) {
                builder.include(new LatLng(riderGroup.location.latitude, riderGroup.location.longitude));
                GpsPoint gps = stage.course.coursePointAtDistance(riderGroup.location.distance + 0.25);
                builder.include(new LatLng(gps.latitude, gps.longitude));
                gps = stage.course.coursePointAtDistance(riderGroup.location.distance - 0.25);
                builder.include(new LatLng(gps.latitude, gps.longitude));
            }

            // Camera failures are ignored, for example newLatLngBounds being used before the map
            // has been laid out.
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) scale(100)));
            } catch (Exception e) {
                // ignored
            }
        } else {
            GpsBounds bounds = new GpsBounds();

            for (RiderGroup riderGroup : stage.riderGroups) {
                bounds.addGpsPoint(riderGroup.location);
            }
            try {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(bounds.centerLatitude, bounds.centerLongitude)));
            } catch (Exception e) {
                // ignored
            }
        }
    }

    protected void resetListIndexes() {
        super.resetListIndexes();

        trackRidersIndex = -1;
        showSegmentsIndex = -1;
        drawClimbsIndex = -1;
        pauseLiveCoverageIndex = -1;
        showProfileIndex = -1;
    }

    private class StageOnClickListener implements View.OnClickListener {
        public void onClick(View v) {

            ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();

            // index is what index in list[] maps back to passed in argument
            resetListIndexes();
            // The index counts every row the dialog shows, including "-" separators, so it matches
            // the position the dialog reports; with the profile option on, profile is 0, the
            // separator 1 and track riders 2. The add* helpers return the next free position.
            int index = 0;

            if (includeShowProfileOption) {
                showProfileIndex = index++;
                list.add(new BaseArrayAdapterItem(getMenuString(R.string.show_course_profile)));
                list.add(new BaseArrayAdapterItem("-"));
                index++;
            }

            if (includeTrackRiders) {
                // The stop item is always enabled; only the start item is gated by canTrackRiders.
                if (followRiders) {
                    list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_stop_track_riders)));
                } else {
                    addItem(list, getMenuString(R.string.map_track_riders), canTrackRiders());
                }
                trackRidersIndex = index++;
            }

            index = addShowCourse(list, index);
            index = addMapTypes(list, index);
            index = addShowToGoMarkers(list, index);

            // Only one segment toggle is offered, chosen in order cobbles, gravel, dirt; segments
            // of any other type use the dirt labels.
            if (stage.course.hasSegmentsOfType("cobbles")) {
                list.add(new BaseArrayAdapterItem(getMenuString((getDrawSegments()) ? R.string.hide_cobbles_segments : R.string.show_cobbles_segments)));
                showSegmentsIndex = index++;
            } else if (stage.course.hasSegmentsOfType("gravel")) {
                list.add(new BaseArrayAdapterItem(getMenuString((getDrawSegments()) ? R.string.hide_gravel_segments : R.string.show_gravel_segments)));
                showSegmentsIndex = index++;
            } else if (stage.course.hasSegmentsOfType("dirt")) {
                list.add(new BaseArrayAdapterItem(getMenuString((getDrawSegments()) ? R.string.hide_dirt_segments : R.string.show_dirt_segments)));
                showSegmentsIndex = index++;
            } else if (stage.course.segments.size() > 0) {
                list.add(new BaseArrayAdapterItem(getMenuString((getDrawSegments()) ? R.string.hide_dirt_segments : R.string.show_dirt_segments)));
                showSegmentsIndex = index++;
            }

            list.add(new BaseArrayAdapterItem(getMenuString((getDrawClimbs()) ? R.string.profile_hide_gradients : R.string.profile_show_gradients)));
            drawClimbsIndex = index++;

            list.add(new BaseArrayAdapterItem(getMenuString(R.string.map_options_route_color)));
            colorPickerIndex = index++;

            if (includePauseLiveCoverage) {
                list.add(new BaseArrayAdapterItem("-"));
                index++;

                addItem(list, getMenuString(R.string.pause_live_coverage), Tracker.getInstance().canPauseLiveCoverage());
                pauseLiveCoverageIndex = index++;
            }

            Alert.showListDialog(getContext(), null, list, stageListClickListener);
        }
    }

    /**
     * Adds a row that is marked disabled when enabled is false, and returns it.
     */
    private BaseArrayAdapterItem addItem(ArrayList<BaseArrayAdapterItem> list, String text, boolean enabled) {
        BaseArrayAdapterItem ret = new BaseArrayAdapterItem(text);
        if (!enabled) {
            ret.isDisabled = true;
        }

        list.add(ret);

        return ret;
    }

    /**
     * Tracking needs a live or replaying race that has started and not finished (covered and to-go
     * both above zero) and is not a time trial.
     */
    boolean canTrackRiders() {
        return ((stage != null) && (stage.getIsLive() || stage.replayActive) && (stage.distanceCovered > 0) && (stage.distanceToGo > 0) && !stage.isTimeTrial());
    }

    private class RouteEmptyHandler implements IEventListener {
        public void handleEvent(Event event) {
            routeEmpty();
        }
    }

    private class RouteLoadedHandler implements IEventListener {
        public void handleEvent(Event event) {
            routeLoaded();
        }
    }

    private class RouteUnloadedHandler implements IEventListener {
        public void handleEvent(Event event) {
            routeUnloaded();
        }
    }

    private class StageInfoClickListener implements GoogleMap.OnInfoWindowClickListener {
        public void onInfoWindowClick(Marker marker) {
            // Course-marker pins are handled first by the base class; only rider-group pins open
            // the riders list.
            if (handleCourseMarkerInfoClick(marker)) {
                return;
            }

            BaseAnnotation annotation = annotationFromMarker(marker);
            if ((annotation != null) && (annotation instanceof RiderGroupAnnotation)) {
                RiderGroupAnnotation riderAnn = (RiderGroupAnnotation) annotation;

                RidersFragment fragment = new RidersWithJerseysFragment();

                fragment.setData(riderAnn.riderGroup.riders);

                getFragment().pushFragment(fragment);
            }
        }
    }

    private void handleColorPicker() {
        new ColorPickerDialog.Builder(getContext())
                .setTitle("ColorPicker Dialog")
                .setPreferenceName("MyColorPickerDialog")
                .setPositiveButton(ResourceUtils.getResourceString(R.string.alert_button_okay), new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                        // The chosen colour is passed to setUserMapRouteColor, and the cancel
                        // button only dismisses the dialog.
                        setUserMapRouteColor(envelope.getColor());
                    }
                })
                .setNegativeButton(ResourceUtils.getResourceString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12) // set a bottom space between the last slidebar and buttons.
                .show();
    }

    private void gpsLoaded() {
        if (bailBecauseWeHaveTwoPointRoute()) {
            return;
        }

        // Only stages whose type is "stage" and that are not time trials get rider groups.
        if ((stage == null) || !stage.type.equals("stage")) {
            return;
        }

        if (stage.isTimeTrial()) {
            return;
        }
        if (!(stage.getIsLive() || stage.replayActive) && !lastGpsLoadedWasLive) {
            return;
        }

        lastGpsLoadedWasLive = stage.getIsLive() || stage.replayActive;

        // draw rider groups
        for(int i = 0; i < stage.riderGroups.size(); i++) {
            RiderGroup riderGroup = stage.riderGroups.get(i);

            float distance = (float)riderGroup.location.distance;

            // if we don't already have the annotation, then add it

            // If a rider group has not made any progress don't display that group
            RiderGroupAnnotation existingRiderGroup = findRiderGroupAnnotation(riderGroup);
            // New annotations are added only for groups with no annotation yet that have moved
            // past distance 0.
            if (existingRiderGroup == null) {
                if (distance > 0) {
                    addAnnotationToArray(new RiderGroupAnnotation(riderGroup), riderGroups);
                }
            }
        }

        // now remove any riderGroups that are no longer in the stage
        List<RiderGroupAnnotation> annotationsToBeRemoved = new ArrayList<RiderGroupAnnotation>();
        for(int i = 0; i < riderGroups.size(); i++) {
            RiderGroupAnnotation annotation = (RiderGroupAnnotation)riderGroups.get(i);
            RiderGroup group = annotation.riderGroup;

            float distance = (float)group.location.distance;

            // Removal is collected first and applied afterwards so riderGroups is not changed
            // while it is being walked. An annotation goes when its group is no longer in the
            // stage (contains uses equals) or its distance has dropped back to 0.
            if (!stage.riderGroups.contains(group) || (distance == 0)) {
                annotationsToBeRemoved.add(annotation);
            }
        }

        for(int i = 0; i < annotationsToBeRemoved.size(); i++) {
            this.removeAnnotationFromArray(annotationsToBeRemoved.get(i), riderGroups);
        }

        // Called after the add and remove passes, so it works on the reconciled set.
        positionAnnotations();

        if (followRiders) {
            fitRiders(false);
        }
    }

    private RiderGroupAnnotation findRiderGroupAnnotation(RiderGroup group)
    {
        for(int i = 0; i < riderGroups.size(); i++)
        {
            RiderGroupAnnotation rg = (RiderGroupAnnotation)riderGroups.get(i);
            // Matches by reference, so if the stage supplies new RiderGroup objects, the old
            // annotations are removed and new ones are added.
            if (rg.riderGroup == group)
                return rg;
        }

        return null;
    }

    /**
     * A single handler instance is kept so removeEventListener receives the same object that was
     * passed to addEventListener; the same holds for the handlers below.
     */
    private StageGpsLoadedHandler stageGpsLoadedHandler = new StageGpsLoadedHandler();

    protected void removeAllAnnotations() {
        super.removeAllAnnotations();

        removeAllAnotationsFromArray(riderGroups);
    }

    protected GoogleMap.OnInfoWindowClickListener getInfoClickListener() {
        return new StageInfoClickListener();
    }

    protected View.OnClickListener getOptionsClickListener() {
        return new StageOnClickListener();
    }

    private RouteEmptyHandler routeEmptyHandler = new RouteEmptyHandler();
    private RouteLoadedHandler routeLoadedHandler = new RouteLoadedHandler();
    private RouteUnloadedHandler routeUnloadedHandler = new RouteUnloadedHandler();

    /**
     * Set by zoomToCourse while the view is GONE and consumed by setVisibility.
     */
    private boolean pendingZoomToCourse = false;

    /**
     * Runs on every Tracker map-settings change and redraws the line and markers for the current
     * stage.
     */
    private IEventListener mapSettingsChangedHandler = new IEventListener() {
        public void handleEvent(Event event) {
            updateRoute();
        }
    };

    private DialogInterface.OnClickListener stageListClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Base-class handlers get the tapped row first; rows left over are matched against the
            // recorded indexes, and separator rows match none of them.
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
                // Stopping only clears the flag; starting fits the camera to the riders and turns
                // following on.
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
                // Users without data replay access see a subscription message instead of pausing
                // coverage; the text depends on whether the tour requires the mega tier.
                if (!stage.tour.userCanSeeDataReplay) {
                    if (stage.tour.megaSubscriptionEnabled && stage.tour.dataReplayRequiresMega) {
                        Alert.showAlert(getContext(), R.string.subscription_coming_soon_message_mega);
                    } else {
                        Alert.showAlert(getContext(), R.string.subscription_coming_soon_message);
                    }
                    return;
                }

                Tracker.getInstance().pauseLiveCoverage();
            } else if (which == colorPickerIndex) {
                handleColorPicker();
            } else if (which == showProfileIndex) {
                dispatchEvent(ShowProfile);
            }
        }
    };
}
