/*
 * Shows a whole tour's stage routes on a map, or a message or fallback image when the routes
 * cannot be shown. setTour unsubscribes from the old tour's stage courses and subscribes to the
 * new ones, so route events drive routeEmpty and routeLoaded. Once every stage has a route,
 * routeLoaded draws polylines, stage markers and course markers and zooms to the tour bounds. The
 * options button builds a list dialog and records row indexes in fields, which the dialog's click
 * listener uses to map a row back to an action or a stage. Camera zoom changes decide again
 * whether every course marker or only the start and finish markers are shown.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.StageAnnotation;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.ImageLoader;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class TourMapView extends BaseMapView {

    /**
     * One StageAnnotation per drawn stage; it is cleared before each redraw and in
     * removeAllAnnotations so repeated route events do not stack duplicate markers.
     */
    private List<BaseAnnotation> stageMarkers = new ArrayList<>();

    public TourMapView(Context context) {
        super(context);

        // Paired with useTour(false) in onDestroy.
        useTour(true);
    }

    public TourMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        useTour(true);
    }

    public TourMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        useTour(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Released before the superclass teardown runs.
        useTour(false);

        super.onDestroy();
    }

    /**
     * Rows are offered first to the base handlers, each returning true when it consumed the row;
     * only the rows left over can be stages.
     */
    private DialogInterface.OnClickListener tourListClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            if (handleShowCourse(which)) return;
            if (handleMapTypes(which)) return;
            if (handleShowToGoMarkers(which)) return;

            int currentItem = which;
            // Stage rows run from firstStageIndex to lastStageIndex, so subtracting
            // firstStageIndex gives the stage position: with 5..7, row 6 selects stage index 1.
            // When the tour has no stages both are -1, so every row index of 0 or more fails the
            // upper bound and is ignored.
            if ((currentItem < firstStageIndex) || (currentItem > lastStageIndex)) return;
            Stage stage = tour.getStageByIndex(currentItem - firstStageIndex);
            if (stage == null) return;
            zoomToStage(stage);
        }
    };

    @Override
    protected View.OnClickListener getOptionsClickListener() {
        return new TourOnClickListener();
    }

    @Override
    protected int addShowCourse(ArrayList<BaseArrayAdapterItem> items, int index) {
        items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_tour_route)));
        showCourseIndex = index;
        return ++index;
    }

    /**
     * The menu is rebuilt on every click, and the indexes are reset first so values from an
     * earlier tour or menu cannot match a row.
     */
    private class TourOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

            resetListIndexes();
            int index = 0;
            index = addShowCourse(items, index);
            index = addMapTypes(items, index);

            if (tour != null && tour.stages.size() > 0) {
                // The separator takes a row index below firstStageIndex, so clicking it falls
                // outside the stage range.
                items.add(new BaseArrayAdapterItem("-"));
                index++;
                firstStageIndex = index;

                for (Stage s : tour.stages) {
                    BaseArrayAdapterItem item = new BaseArrayAdapterItem(getMenuString(StringHelper.localizedStageName(s)));
                    items.add(item);

                    // Overwritten on each pass, so after the loop it holds the row of the last
                    // stage.
                    lastStageIndex = index;
                    index++;
                }
            }

            Alert.showListDialog(getContext(), null, items, tourListClickListener);
        }
    }

    private int firstStageIndex;
    private int lastStageIndex;

    @Override
    protected void resetListIndexes() {
        super.resetListIndexes();

        lastStageIndex = -1;
        firstStageIndex = -1;
    }


    @Override
    protected boolean mapShouldBeVisible() {
        // Requires a route for every stage and no hidden two-point route.
        return allStagesHaveRoutes() && !bailBecauseWeHaveTwoPointRoute();
    }

    @Override
    public void setTour(Tour tour) {

        // The same tour skips the teardown and resubscription below.
        if (this.tour == tour) return;

        if (this.tour != null) {
            // Clears drawings and event subscriptions of the old tour so its courses no longer
            // drive this view.
            if (getMap() != null) getMap().clear();
            for (Stage stage : this.tour.stages) {
                stage.course.removeEventListener("Course_RouteEmpty", routeEmptyHandler);
                stage.course.removeEventListener("Course_RouteLoaded", routeLoadedHandler);
                stage.course.removeEventListener("Course_RouteUnloaded", routeUnloadedHandler);
            }
        }

        super.setTour(tour);

        if (this.tour != null) {
            // The options button and the map stay hidden until routeLoaded finds every route
            // present.
            enableOptionsButton(false);
            mapView.setVisibility(View.INVISIBLE);

            if (mapsAreAllowed()) {
                // These early returns leave the new tour's courses without subscriptions, so later
                // route events for it do not reach this view.
                if (allStagesHaveEmptyRoutes()) {
                    updateMessage();
                    showImageIfAvailable();
                    return;
                }

                if (bailBecauseWeHaveTwoPointRoute()) {
                    updateMessage();
                    showImageIfAvailable();
                    return;
                }

                mapsHiddenLabel.setVisibility(View.INVISIBLE);

                updateMessage();

                if (this.allStagesHaveRoutes()) {
                    routeLoaded();
                } else if (tourHasBounds()) {
                    mapView.setVisibility(View.VISIBLE);
                    if (!zoomToCourse(false)) {
                        mapView.setVisibility(View.INVISIBLE);
                    }
                }

                // Subscribed only after the initial state is drawn; later loads arrive through
                // routeLoadedHandler and routeEmptyHandler.
                for (Stage s : this.tour.stages) {
                    s.course.addEventListener("Course_RouteEmpty", routeEmptyHandler);
                    s.course.addEventListener("Course_RouteLoaded", routeLoadedHandler);
                    s.course.addEventListener("Course_RouteUnloaded", routeUnloadedHandler);
                }
            } else {
                // When maps are not allowed, the hidden-maps label is the only indicator left
                // visible.
                mapView.setVisibility(View.INVISIBLE);
                mapsHiddenLabel.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                messageLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Checks in priority order: no routes on the tour, then any empty route, then a hidden
     * two-point route, then loading progress. With 3 stages and 1 route loaded, $COUNT$ becomes 1
     * and $TOTAL$ 3, with the progress view shown.
     */
    private void updateMessage() {
        if (tour == null) return;

        if (tour.getPropertyBoolean("hasRoutes")) {
            if (someStageHasEmptyRoute()) {
                messageLabel.setText(R.string.route_not_available);
                messageLabel.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            } else if (bailBecauseWeHaveTwoPointRoute()) {
                messageLabel.setText(R.string.route_not_available);
                messageLabel.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            } else {
                long total = tour.stages.size();
                long count = routeCount();

                if (count < total) {
                    String format = StringUtils.getResourceString(R.string.tour_map_route_count);
                    format = format.replace("$COUNT$", "" + count);
                    format = format.replace("$TOTAL$", "" + total);
                    messageLabel.setText(format);
                    messageLabel.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.INVISIBLE);
                    messageLabel.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            messageLabel.setText(R.string.tour_does_not_have_routes);
            messageLabel.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when some stage has exactly two route points and the tracker parameter
     * hide_two_point_maps, which defaults to true, is not false.
     */
    protected boolean bailBecauseWeHaveTwoPointRoute() {
        if (!someStageHasTwoPointRoute()) return false;

        if (!Tracker.getInstance().getParamBooleanForKey("hide_two_point_maps", true)) return false;

        return true;
    }

    private boolean someStageHasTwoPointRoute() {
        // Like most helpers here, a null tour yields true; routeCount yields 0 instead.
        if (tour == null) return true;

        for (Stage stage : tour.stages) {
            // Stages whose route is not loaded yet are skipped rather than counted.
            if (stage.course.getRoute() == null) continue;
            if (stage.course.getRoute().length != 2) continue;
            return true;
        }

        return false;
    }

    private boolean allStagesHaveEmptyRoutes() {
        // For a tour with no stages the loop never runs, so this returns true while
        // someStageHasEmptyRoute returns false.
        if (tour == null) return true;

        for (Stage stage : tour.stages) {
            if (!stage.course.routeLoadedButEmpty) return false;
        }

        return true;
    }

    private boolean someStageHasEmptyRoute() {
        if (tour == null) return true;

        for (Stage stage : tour.stages) {
            if (stage.course.routeLoadedButEmpty) return true;
        }

        return false;
    }

    private boolean allStagesHaveRoutes() {
        // Zero stages give 0 == 0, so a stageless tour counts as having all routes.
        if (tour == null) return true;

        long total = tour.stages.size();
        long routes = routeCount();
        return (total == routes);
    }

    /**
     * Counts stages whose route is loaded and has at least one point.
     */
    private long routeCount() {
        if (tour == null) return 0;

        long count = 0;
        for (Stage stage : tour.stages) {
            if (stage.course.getRoute() == null) continue;
            if (stage.course.getRoute().length <= 0) continue;

            count++;
        }

        return count;
    }

    private RouteEmptyHandler routeEmptyHandler = new RouteEmptyHandler();

    private class RouteEmptyHandler implements IEventListener {
        @Override
        public void handleEvent(Event e) {
            routeEmpty();
        }
    }

    /**
     * A partly empty tour only updates the message; the fallback image appears only once every
     * stage is empty.
     */
    protected void routeEmpty() {
        updateMessage();

        if (!allStagesHaveEmptyRoutes()) return;

        showImageIfAvailable();
    }

    private void showImageIfAvailable() {
        // Only one fallback image is created per view, and nothing is shown when the
        // tour_map_image_url parameter is empty.
        if (imageView != null) return;

        String url = Tracker.getInstance().getParamStringForKey("tour_map_image_url", "");
        if (url.length() <= 0) return;

        removeImageView();
        imageView = new PhotoView(getContext());
        // The drawable is set only on the Loaded event; any other event leaves the PhotoView
        // blank.
        ImageLoader.loadImage(url, null, new IEventListener() {
            @Override
            public void handleEvent(Event e) {
                ImageLoader.ImageLoaderEvent event = (ImageLoader.ImageLoaderEvent) e;
                if (e.type.equals(ImageLoader.Loaded)) {
                    imageView.setImageDrawable(event.drawable);
                }
            }
        });
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The notice is keyed by tour id, so it is shown once for each tour.
        Alert.showAlertOnce(getContext(),
                StringUtils.getResourceString(R.string.showing_images_for_routes),
                "showing_images_for_routes_" + tour.tour_id,
                false,
                null
        );
    }

    private RouteLoadedHandler routeLoadedHandler = new RouteLoadedHandler();

    private class RouteLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event e) {
            routeLoaded();
        }
    }

    @Override
    protected void routeLoaded() {
        if (tour == null) return;

        // Called here so progress shows even when a check below returns early, and again at the
        // end to reflect the finished state.
        updateMessage();

        if (bailBecauseWeHaveTwoPointRoute()) {
            showImageIfAvailable();
            return;
        }

        if (!allStagesHaveRoutes()) return;

        enableOptionsButton(true);

        progressView.setVisibility(View.INVISIBLE);
        messageLabel.setVisibility(View.INVISIBLE);
        mapView.setVisibility(View.VISIBLE);

        removeAllAnotationsFromArray(stageMarkers);

        for (Stage stage : tour.stages) {

            CoursePoint[] locations = stage.course.getRoute();
            if (locations == null) continue;
            // A stage with fewer than two points gets neither a line nor a stage marker.
            if (locations.length < 2) continue;

            // White line color means a single route line; otherwise a translucent wide route under a thin line
            if (ResourceUtils.getColor(R.color.map_line_color) == -1) {
                addPolyline(locations, getUserMapRouteColor(), 4);
            } else {
                // The mask keeps the RGB bits and sets alpha to 0x88, so 0xFF3366CC becomes
                // 0x883366CC; the 6-wide translucent line is drawn first so the 2-wide line sits
                // on top.
                addPolyline(locations, (getUserMapRouteColor() & 0x00ffffff) | 0x88000000, 6);
                addPolyline(locations, getUserMapLineColor(), 2);
            }
            addAnnotationToArray(new StageAnnotation(stage), stageMarkers);
        }

        updateCourseMarkers();

        zoomToCourse(false);

        updateMessage();
    }

    /**
     * Rebuilds courseMarkers from scratch and stores the show-all decision so the camera listener
     * can tell when it changes; when false, only start and finish markers are added.
     */
    private void updateCourseMarkers() {
        removeAllAnotationsFromArray(courseMarkers);

        lastShowAllMarkers = showAllMarkers();

        for (Stage stage : tour.stages) {
            for (int i = 0; i < stage.course.markers.size(); i++) {
                CourseMarker marker = stage.course.markers.get(i);
                CourseMarkerAnnotation annot = new CourseMarkerAnnotation(marker);

                if (lastShowAllMarkers || marker.isStart() || marker.isFinish()) {
                    addAnnotationToArray(annot, courseMarkers);
                }
            }
        }
    }

    /**
     * Measures the on-screen pixel distance between each stage's start and finish. Start (100,100)
     * and finish (220,260) give dx 120 and dy 160, a distance of exactly 200, which does not pass
     * the strict comparison. The cast to double keeps the squares out of int arithmetic.
     */
    private boolean showAllMarkers() {
        GoogleMap map = getMap();
        if (map == null) return false;
        if (tour == null) return false;

        Projection projection = getMap().getProjection();

        boolean showAll = false;

        // Show all markers once any stage's start and finish are more than 200 pixels apart on screen
        for (Stage stage : tour.stages) {

            Point startPoint = projection.toScreenLocation(new LatLng(stage.course.start.location.latitude,
                    stage.course.start.location.longitude));
            Point finishPoint = projection.toScreenLocation(new LatLng(stage.course.finish.location.latitude,
                    stage.course.finish.location.longitude));

            double dist = Math.sqrt((double) (startPoint.x - finishPoint.x) * (startPoint.x - finishPoint.x) + (double) (startPoint.y - finishPoint.y) * (startPoint.y - finishPoint.y));

            showAll |= dist > 200;
        }

        return showAll;
    }

    /**
     * The decision used for the markers now on the map; camera changes compare against it.
     */
    private boolean lastShowAllMarkers = false;


    @Override
    protected Marker addAnnotationToArray(BaseAnnotation annotation, List<BaseAnnotation> array) {

        if (!setMapListeners) {
            GoogleMap map = getMap();
            if (map != null) {
                setMapListeners = true;

                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    // Starts at -1 so the first camera change always counts; later, only zoom
                    // changes, not pans, trigger a check, and markers are rebuilt only if the
                    // decision flips.
                    private float currentZoom = -1;

                    @Override
                    public void onCameraChange(CameraPosition pos) {
                        float newZoom = pos.zoom;

                        if (newZoom != currentZoom) {
                            currentZoom = newZoom;
                            if (lastShowAllMarkers != showAllMarkers()) {
                                updateCourseMarkers();
                            }
                        }
                    }
                });

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Stage markers zoom to their stage and return true to consume the click;
                        // other markers return false, leaving the map's default marker behaviour.
                        BaseAnnotation annot = annotationFromMarker(marker);
                        if ((annot == null) || !(annot instanceof StageAnnotation)) return false;

                        StageAnnotation stageAnnot = (StageAnnotation) annot;
                        zoomToStage(stageAnnot.stage);

                        return true;
                    }
                });
            }
        }

        return super.addAnnotationToArray(annotation, array);
    }

    private boolean setMapListeners = false;

    @Override
    protected void removeAllAnnotations() {
        // Stage markers live outside the base class's arrays, so they are removed here before
        // delegating.
        removeAllAnotationsFromArray(stageMarkers);
        super.removeAllAnnotations();
    }

    private RouteUnloadedHandler routeUnloadedHandler = new RouteUnloadedHandler();

    private class RouteUnloadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event e) {
            routeUnloaded();
        }
    }

    private void routeUnloaded() {

    }

    protected boolean tourHasBounds() {
        // Dereferences tour, so callers must already hold a non-null tour.
        return !tour.bounds.isEmpty();
    }

    @Override
    protected boolean zoomToCourse(boolean animate) {
        if (!tourHasBounds()) {
            return false;
        }

        return zoomToBounds(tour.bounds, animate);
    }

    private void zoomToStage(Stage stage) {
        // Stage zooms are animated, whether triggered from the dialog or by a stage marker click.
        zoomToBounds(stage.course.bounds, true);
    }
}
