/*
 * Draws a stage course's elevation profile inside a horizontally scrollable frame, with
 * course-marker and rider-group annotations, gradient shading, distance and elevation labels, and
 * an options menu. The outer view builds the child views and hands either a whole stage or a
 * single climb to the inner view. The inner view subscribes to stage, course and tracker events,
 * waits for the route, lays out the annotations and repaints the whole profile on every draw. Zoom
 * multiplies the inner view's measured width. Scroll changes wait for the next onDraw through a
 * one-shot ready listener, so they use coordinates at the new scale. Display preferences live on
 * the Tracker singleton, and two static stage IDs let a newly shown profile restore the last zoom
 * or rider tracking.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.RiderGroupAnnotation;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.ClimbDetailsFragment;
import com.welnetra.mobile.fragments.RidersWithJerseysFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ImageLoader;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileView extends BaseView {

    /**
     * Event name passed to dispatchEvent when the user picks the course map row in the options
     * menu.
     */
    public static String ShowMap = "ShowMap";

    /**
     * Static, so it is shared by every ProfileView instance. It holds the stage_id last zoomed by
     * zoomInOnCourse, and 0 means none. When restoreTrackingForLastStageShown is set, routeLoaded
     * compares the loaded stage against it and zooms in again.
     */
    private static long sLastZoomedStageID = 0;
    /**
     * Stage_id of the stage whose riders were last tracked, shared by all instances. routeLoaded
     * checks it before sLastZoomedStageID, so restored tracking takes precedence over a plain
     * zoom.
     */
    private static long sLastTrackedStageID = 0;

    //settings
    static private double MIN_ZOOM = 1.0;
    /**
     * setScale clamps every scale into [MIN_ZOOM, MAX_ZOOM]. Because the scale multiplies the
     * inner view's width, 100 makes the profile one hundred viewport widths wide.
     */
    static private double MAX_ZOOM = 100.0;
    /**
     * The zoom in/out menu rows multiply or divide the current scale by this factor. Starting from
     * 1, zooming in gives 2, 4, 8, 16, 32, 64, and the next step (128) is clamped to 100.
     */
    static private double ZOOM_IN_FACTOR = 2.0;
    /**
     * Seconds startRouteTimer waits for a route before routeTimerFired shows the "not available"
     * message or a fallback image. The value is multiplied by 1000 for the timer.
     */
    static private long WAIT_BEFORE_NO_ROUTE_MESSAGE = 5; //in seconds
    /**
     * Unscaled margins shared by the options button and the gradient toggle button. Both sit at
     * the same top-left spot, and update() shows exactly one of them.
     */
    static private long ZOOM_BUTTON_TOP = 15;
    static private long ZOOM_BUTTON_LEFT = 15;

    /**
     * Host fragment used to push detail fragments and to reach the activity for dialogs and the
     * fallback image. getActivity() returns null while it is unset.
     */
    private BaseFragment fragment;
    /**
     * Menu flags. The first adds a pause-live-coverage row, the second a course-map row, and the
     * third a track-riders row, which appears only for road races.
     */
    public boolean includePauseLiveCoverage = false;
    public boolean includeShowMapOption = false;
    public boolean includeTrackRiders = true;
    /**
     * When true, zooming and tracking record the stage ID in the static fields, and routeLoaded
     * replays them for the same stage.
     */
    private boolean restoreTrackingForLastStageShown = true;

    private HorizontalScrollView scrollView;
    private InnerProfileView profileView;
    private TextView messageLabel;
    private PhotoView imageView;
    /**
     * When non-null, the view shows only this climb: zoomed to fit it, scrolled to its middle and
     * not scrollable by touch.
     */
    CourseMarker climb;
    /**
     * Opens the options menu. It stays disabled until routeLoaded enables it and is disabled again
     * whenever the inner view switches away from a stage.
     */
    private ImageView optionsButton;


    public ProfileView(Context context) {
        super(context);
        initView(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private ProgressBar progressView;
    private Button showMaxGradientsButton;
    /**
     * Builds the child views once. Children are added in drawing order: the scroll view holding
     * the inner profile at the bottom, then the spinner, message label, options button and
     * gradient toggle, and a fallback image view last, so the image covers everything.
     */
    private void initView(Context context) {
        scrollView = new HorizontalScrollView(context);
        scrollView.setFillViewport(true);
        profileView = new InnerProfileView(context);
        progressView = new ProgressBar(context);
        progressView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        progressView.setVisibility(View.INVISIBLE);
        optionsButton = new ImageView(context);
        optionsButton.setImageResource(R.drawable.profile_options_button);
        optionsButton.setOnClickListener(optionsClickListener);
        // Disabled until a route has loaded; the menu reads the route-dependent state of the inner
        // view.
        setEnabled(optionsButton, false);

        showMaxGradientsButton = new Button(context);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        showMaxGradientsButton.setPadding(scaleInt(10), 0, scaleInt(10), 0);
        showMaxGradientsButton.setBackgroundColor(ResourceUtils.getColor(R.color.accentColor));
        showMaxGradientsButton.setTextColor(ResourceUtils.getColor(R.color.buttonTextColor));
        showMaxGradientsButton.setOnClickListener(showMaxGradientsClickListener);
        showMaxGradientsButton.setVisibility(View.GONE);
        // Sets the toggle's initial text from the global Tracker preference so it matches what
        // addGradients will draw.
        updateShowMaxGradientsButton();

        messageLabel = new TextView(context);
        messageLabel.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        messageLabel.setVisibility(View.INVISIBLE);
        messageLabel.setTextSize(16);

        // Applies any climb or stage already set before construction finished, with the climb
        // taking precedence, as it does in update().
        if (climb != null) {
            this.setClimb(climb);
        } else if (stage != null) {
            this.setStage(stage);
        }

        // The inner view is the scroll view's only child. Its width (viewport width × scale) is
        // what makes horizontal scrolling possible.
        scrollView.addView(profileView);
        this.addView(scrollView);
        this.addView(progressView);
        this.addView(messageLabel);

        android.widget.FrameLayout.LayoutParams lp2 = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        lp2.leftMargin = scaleInt(ZOOM_BUTTON_LEFT);
        lp2.topMargin = scaleInt(ZOOM_BUTTON_TOP);
        this.addView(optionsButton, lp2);

        android.widget.FrameLayout.LayoutParams lp3 = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        lp3.leftMargin = scaleInt(ZOOM_BUTTON_LEFT);
        lp3.topMargin = scaleInt(ZOOM_BUTTON_TOP);
        this.addView(showMaxGradientsButton, lp3);
        // The fallback image, when present, is added on top with MATCH_PARENT so it hides the
        // empty profile behind it.
        if (imageView != null) {
            this.addView(imageView, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    private BaseFragment getFragment() {
        return this.fragment;
    }

    private Activity getActivity() {
        return this.fragment != null ? fragment.getActivity() : null;
    }

    /**
     * Units changed. Only a redraw is needed, because calculateLayout picks feet or meter rounding
     * and addMileMarkers picks mile or km intervals on every draw.
     */
    @Override
    public void metricChanged() {
        this.profileView.metricChanged();
    }

    @Override
    public void setStage(Stage stage) {
        if (stage == this.stage) {
            return;
        }
        super.setStage(stage);
        this.update();
    }

    /**
     * Same identity guard as setStage. A new climb switches the view into climb mode through
     * update().
     */
    public void setClimb(CourseMarker climb) {
        if (climb == this.climb) {
            return;
        }
        this.climb = climb;
        this.update();
    }

    /**
     * Controls whether zoom and tracking are remembered in the static stage IDs and restored when
     * a route loads.
     */
    public void setRestoreTrackingForLastStageShown(Boolean newValue) {
        this.restoreTrackingForLastStageShown = newValue;
    }

    /**
     * Forces short labels in the inner view. It also changes label visibility in addMarkers and
     * hides the ETA row in the options menu.
     */
    public void setRiderGroupsShortLabelsOnly (Boolean newValue) {
    	this.profileView.riderGroupsShortLabelsOnly = newValue;
    }

    /**
     * Fraction of the view height used for the profile area outside climb mode (default 0.4).
     * calculateLayout applies it on the next draw.
     */
    public void setProfilePercentHeight(float newPercentHeight) {
        this.profileView.profilePercentHeight = newPercentHeight;
    }

    /**
     * Chooses between climb mode and stage mode and pushes the choice into the inner view. In
     * climb mode the scale is chosen so the climb plus a short lead-in and lead-out fills about
     * one viewport width. The scroll to the climb's midpoint is deferred to the ready listener,
     * which runs after the next draw has laid out the wider view. Stage mode and the empty state
     * both show the options button instead of the gradient toggle.
     */
    protected void update() {
        if (profileView != null) {
            if (climb != null) {
                profileView.setStage(climb.course.stage);
                profileView.setClimb(climb);
                // Lead-in distance plus a lead-out capped by the distance left to the finish.
                // Example: a course of 100 miles with the climb top at 60 gives 0.5 + min(40, 0.5)
                // = 1.0. A 5-mile climb then gives a scale of 100 / (5 + 1) ≈ 16.7, which setScale
                // keeps because it lies within [1, 100].
                double visibleLength = profileView.MILES_BEFORE_CLIMB + Math.min(climb.course.length - climb.location.distance, profileView.MILES_BEFORE_CLIMB);
                profileView.setScale(climb.course.stage.course.length / (climb.climbLength + visibleLength), new IEventListener() {
                    @Override
                    public void handleEvent(Event event) {
                        // Centers the climb's midpoint (top distance minus half its length) in the
                        // viewport. The scroll view clamps the value to its scroll range.
                        scrollView.scrollTo(
                                (int) profileView.distanceToX(climb.location.distance - climb.climbLength / 2) - scrollView.getWidth() / 2,
                                0);
                    }
                });
                // Consumes every touch on the scroll view, so the user cannot scroll away from the
                // climb.
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // The options menu is hidden in climb mode; only the average/maximum gradient
                // toggle is offered.
                optionsButton.setVisibility(View.GONE);
                showMaxGradientsButton.setVisibility(View.VISIBLE);
            }
            else {
                // A null stage is still passed to the inner view so it unregisters from the
                // previous stage and clears its annotations.
                if (stage != null) {
                    profileView.setStage(stage);
                    profileView.setClimb(null);
                    optionsButton.setVisibility(View.VISIBLE);
                    showMaxGradientsButton.setVisibility(View.GONE);
                }
                else {
                    profileView.setStage(null);
                    profileView.setClimb(null);
                    optionsButton.setVisibility(View.VISIBLE);
                    showMaxGradientsButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private View.OnClickListener showMaxGradientsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMaxGradientsClicked();
        }
    };

    /**
     * Flips the global Tracker preference, which every profile view reads through
     * getShowMaximumGradients, and then relabels the button.
     */
    private void showMaxGradientsClicked() {
        profileView.setShowMaximumGradients(!profileView.getShowMaximumGradients());
        updateShowMaxGradientsButton();
    }

    /**
     * The button names the mode a tap would switch to: while maximum gradients are shown it offers
     * average gradients, and the other way round. The null checks cover the call made from
     * initView.
     */
    private void updateShowMaxGradientsButton() {
        if (showMaxGradientsButton != null && profileView != null) {
            showMaxGradientsButton.setText(profileView.getShowMaximumGradients() ? R.string.profile_show_average_gradients : R.string.profile_show_maximum_gradients);
        }
    }

    /**
     * The custom-drawn canvas inside the scroll view. It keeps the current stage, route,
     * annotation lists and the pixel and elevation scale derived on each draw, and it converts
     * between course distance, x position and y position. It also owns the route-wait timer and
     * the event handlers registered on the stage, its course and the Tracker.
     */
    private class InnerProfileView extends View {
        /**
         * Course points of the loaded route. It is null until the course reports a route, and
         * updateDisplayList draws nothing while it is null or has fewer than two points.
         */
        protected CoursePoint[] route;
        /**
         * Handlers are held as fields so that setStage can unregister exactly the instances it
         * registered.
         */
        private ProfileSettingsChangedHandler profileSettingsChangedHandler = new ProfileSettingsChangedHandler();
        private StageGpsLoadedHandler stageGpsLoadedHandler = new StageGpsLoadedHandler();
        private RouteEmptyHandler routeEmptyHandler = new RouteEmptyHandler();
        private RouteLoadedHandler routeLoadedHandler = new RouteLoadedHandler();
        private RouteUnloadedHandler routeUnloadedHandler = new RouteUnloadedHandler();
        private Stage stage;
        private CourseMarker climb;
        /**
         * Lead-in distance shown before a climb, in miles, the course's distance unit
         * (addMileMarkers converts course.length from miles for metric display).
         */
        public float MILES_BEFORE_CLIMB = 0.5F;
        public boolean riderGroupsShortLabelsOnly = false;
        private boolean drawMarkers = true;
        private boolean drawLabels = true;
        private boolean shortLabels = false;
        private boolean drawRiders = true;
        private boolean drawElevation = true;
        private float profilePercentHeight = 0.4F;
        /**
         * Scratch point reused by distanceToY, which runs once per pixel column while filling the
         * profile, to avoid an allocation per call.
         */
        private CoursePoint workPoint = new CoursePoint();
        /**
         * markers and riderGroups are subsets of annotations, which is the combined list in
         * drawing order. The add and remove helpers keep all three in step.
         */
        private List<BaseAnnotation> markers = new ArrayList<BaseAnnotation>();
        private List<BaseAnnotation> riderGroups = new ArrayList<BaseAnnotation>();
        private List<BaseAnnotation> annotations = new ArrayList<BaseAnnotation>();
        /**
         * Pixel rectangle the profile fills. calculateLayout rebuilds it on every draw, and every
         * distance-to-x and elevation-to-y mapping uses it.
         */
        private Rectangle profileRect = new Rectangle(0, 0, 0, 0);
        /**
         * Vertical window in feet: baseElevation maps to the rectangle's bottom and baseElevation
         * + elevationRange to its top. calculateLayout recomputes all three.
         */
        private float baseElevation = 0;
        private float maxElevation = 0;
        private float elevationRange = 0;
        /**
         * Distance in miles between distance labels, picked by addMileMarkers from the valid
         * intervals.
         */
        private float milesPerMarker = 0;
        /**
         * Desired unscaled pixel gap between distance labels. The real interval is rounded up to
         * the next value in the lists below.
         */
        private float pixelsPerMileMarker = 35.0F;
        /**
         * Candidate label intervals in miles and in km. addMileMarkers takes the smallest
         * candidate that is at least the raw interval.
         */
        private float[] _validMileMarkerIntervals = { 0.5F, 1.0F, 5.0F, 10.0F, 15.0F, 20.0F, 25.0F, 50.0F, 100.0F };
        private float[] _validKmMarkerIntervals = { 1.0F, 2.0F, 5.0F, 10.0F, 15.0F, 20.0F, 25.0F, 50.0F, 100.0F };
        private float PROFILE_H_INSET = 10.0F;
        private float PROFILE_TOP_INSET = 10.0F;
        private float PROFILE_BOTTOM_INSET = 12.0F;
        private int profileColor = Color.RED;
        private int MARKER_FONT_SIZE = 14;
        private int MARKER_FONT_MIN_SIZE = 10;
        private int ELEVATION_FONT_SIZE = 12;
        private int DISTANCE_FONT_SIZE = 10;
        private int GRADIENT_FONT_SIZE = 10;
        private int GRADIENT_CLIMB_FONT_SIZE = 14;
        private int LABELVIEW_X_OFFSET = -2;
        /**
         * While true, every draw re-centers the scroll on stage.distanceCovered. It is cleared by
         * zoomToCourse, a stage switch or the stop-tracking menu row.
         */
        private boolean trackingRiders = false;
        /**
         * Non-null while waiting for a route. routeTimerFired does nothing when it is null, so
         * stopRouteTimer also cancels the fallback message.
         */
        private Timer routeTimer;
        /**
         * Lets gpsLoaded run once more after a stage stops being live or replayed, so the rider
         * groups reflect the final positions.
         */
        private boolean lastGpsLoadedWasLive;
        /**
         * Time in ms of the last touch that opened a detail fragment. The touch listener ignores
         * touches for the next 1000 ms.
         */
        public long lastDetailsFragmentPushTime = 0;

        public InnerProfileView(Context context) {
            super(context);
            profileColor = ResourceUtils.getColor(R.color.profile_route_color);
            // onTouchDown runs for every motion event, not only ACTION_DOWN. The 1000 ms window
            // keeps the move and up events of the same tap from pushing a second fragment.
            // Example: a hit at t = 0 pushes, and an up event at t = 120 ms is ignored.
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    long currentTime = System.currentTimeMillis();
                    if (lastDetailsFragmentPushTime != 0 && currentTime - lastDetailsFragmentPushTime <= 1000) {
                        return false;
                    }
                    if (onTouchDown(event)) {
                        lastDetailsFragmentPushTime = currentTime;
                        return true;
                    }
                    return false;
                }
            });

        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
        
        public void metricChanged() {
            this.invalidateSize();
            this.invalidateDisplayList();
        }

        /**
         * Hit-tests the markers first and then the rider groups, against either the icon or its
         * rotated label, and pushes a detail fragment for the first hit. In climb mode taps are
         * ignored.
         */
        protected boolean onTouchDown(MotionEvent event){
            if (climb != null) {
                return false;
            }

            //markers
            for (int i = 0; i < markers.size(); i++) {
                BaseAnnotation annot = markers.get(i);
                if (!isTouch(event, annot.imageView, false) && !isTouch(event, annot.labelView, true)) {
                    continue;
                }
                // The cast holds because updateCourseMarkers only puts CourseMarkerAnnotation
                // objects into markers.
                CourseMarkerAnnotation markerAnnot = (CourseMarkerAnnotation)annot;
                ClimbDetailsFragment detailsFrag = new ClimbDetailsFragment();
                detailsFrag.setData(markerAnnot.courseMarker);
                getFragment().pushFragment(detailsFrag);
                return true;
            }

            //rider groups
            for (int i = 0; i < riderGroups.size(); i++) {
                BaseAnnotation annot = riderGroups.get(i);
                if (!isTouch(event, annot.imageView, false) && !isTouch(event, annot.labelView, true)) {
                    continue;
                }
                // gpsLoaded only puts RiderGroupAnnotation objects into riderGroups.
                RiderGroupAnnotation annot2 = (RiderGroupAnnotation)annot;
                RidersWithJerseysFragment ridersFrag = new RidersWithJerseysFragment();
                ridersFrag.setTitle(annot2.riderGroup.getFancyName());
                ridersFrag.setData(annot2.riderGroup.riders);
                getFragment().pushFragment(ridersFrag);
                return true;
            }

            return false;
        }

        /**
         * Icons occupy y to y + height. Labels are drawn rotated −90° from their anchor, so they
         * occupy y − height to y; requiresUp selects the label case. Example: a label at y = 200
         * with height 60 matches touches from y = 140 to 200, and a touch at 210 misses. Hidden
         * views never match.
         */
        private boolean isTouch(MotionEvent event, BaseAnnotation.View view, boolean requiresUp){
            float x = event.getX();
            float y = event.getY();

            if (!view.visible) {
                return false;
            }
            if (x < view.x) {
                return false;
            }
            if (x > view.x + view.width) {
                return false;
            }
            if (requiresUp && y > view.y) {
                return false;
            }
            if (!requiresUp && y < view.y) {
                return false;
            }
            if (requiresUp && y < view.y - view.height) {
                return false;
            }
            if (!requiresUp && y > view.y + view.height) {
                return false;
            }
            return true;
        }

        /**
         * Width multiplier applied in onMeasure, kept within [MIN_ZOOM, MAX_ZOOM].
         */
        protected double _scale = MIN_ZOOM;
        public double getScale() {
            return this._scale;
        }
        public void setScale(double value) {
            this.setScale(value, null);
        }
        /**
         * One-shot callback run after the next onDraw and then cleared. A later setScale replaces
         * a callback that has not yet fired.
         */
        private IEventListener pendingReadyListener;
        public void setScale(double value, IEventListener readyListener) {
            pendingReadyListener = readyListener;
            // Clamps the requested scale, for example 0.5 becomes 1 and 250 becomes 100. The
            // unclamped value is what gets logged.
            _scale = Math.max(MIN_ZOOM, Math.min(value, MAX_ZOOM));
            LogUtils.log(Double.toString(value));
            // requestLayout is needed because the measured width depends on _scale; invalidating
            // alone would keep the old width.
            this.requestLayout();
            this.invalidateDisplayList();
        }

        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension((int)(widthSize * this._scale), heightSize);
        }

        /**
         * These getter/setter pairs proxy to the Tracker singleton, so the preferences are shared
         * by every profile view rather than stored here.
         */
        boolean getDrawSegments() { return Tracker.getInstance().getDrawSegments(); }
        void setDrawSegments(boolean value) {
            Tracker.getInstance().setDrawSegments(value);
        }

        boolean getDrawDistanceBackwards() { return Tracker.getInstance().getDrawDistanceBackwards(); }
        void setDrawDistanceBackwards(boolean value) {
            Tracker.getInstance().setDrawDistanceBackwards(value);
        }

        boolean getDrawGradients() { return Tracker.getInstance().getDrawGradients(); }
        void setDrawGradients(boolean value) {
            Tracker.getInstance().setDrawGradients(value);
        }

        boolean getShowMaximumGradients() { return Tracker.getInstance().getShowMaximumGradients(); }
        void setShowMaximumGradients(boolean value) {
            Tracker.getInstance().setShowMaximumGradients(value);
        }

        boolean getUseAsoGradientColors() { return Tracker.getInstance().getUseAsoGradientColors(); }
        void setUseAsoGradientColors(boolean value) {
            Tracker.getInstance().setUseAsoGradientColors(value);
        }

        boolean getShowEtaOnProfile() { return Tracker.getInstance().getShowEtaOnProfile(); }
        void setShowEtaOnProfile(boolean value) {
            Tracker.getInstance().setShowEtaOnProfile(value);
        }

        /**
         * Leaves tracking, clears both remembered stage IDs so the next route load does not
         * re-zoom, and returns to the full-course scale.
         */
        void zoomToCourse() {
            trackingRiders = false;
            if (restoreTrackingForLastStageShown) {
                sLastZoomedStageID = 0;
                sLastTrackedStageID = 0;
            }
            this.setScale(MIN_ZOOM);
        }

        /**
         * Applies a fixed zoom of 5 without scrolling, and remembers the stage so routeLoaded can
         * zoom this stage again later.
         */
        void zoomInOnCourse() {
            if (restoreTrackingForLastStageShown) {
                sLastZoomedStageID = stage != null ? stage.stage_id : 0;
            }
            this.setScale(5);
        }

        /**
         * Tracking needs a live or replayed stage that has started and not finished (both
         * distances above 0) and that is not a time trial. The options menu uses this to enable
         * the track row.
         */
        boolean canTrackRiders() {
            return stage != null
                && (stage.getIsLive() || stage.replayActive)
                && stage.distanceCovered > 0
                && stage.distanceToGo > 0
                && !stage.isTimeTrial();
        }

        /**
         * Time trials and stages that are neither live nor replayed fall back to a plain zoom.
         * Otherwise tracking is switched on and the view zooms to 5. The scroll to the riders
         * waits for the next draw if the scale changes, or runs at once when the scale is already
         * 5.
         */
        void trackRiders() {
            if (stage == null) {
                return;
            }
            if (stage.isTimeTrial()) {
                this.zoomInOnCourse();
                return;
            }
             if (!stage.getIsLive() && !stage.replayActive) {
                 this.zoomInOnCourse();
                 return;
             }
            trackingRiders = true;
            if (restoreTrackingForLastStageShown) {
                sLastTrackedStageID = stage != null ? stage.stage_id : 0;
            }
            if (this.getScale() != 5) {
                this.setScale(5, new IEventListener() {
                    @Override
                    public void handleEvent(Event event) {
                        scrollToRiders();
                    }
                });
            } else {
                scrollToRiders();
            }
        }

        /**
         * Centers the distance covered in the viewport. Example: x = 1500 with a 400 px viewport
         * scrolls to 1300. Nothing happens before the race has covered any distance.
         */
        void scrollToRiders() {
            if (stage != null && stage.distanceCovered > 0) {
                int x = (int)distanceToX(stage.distanceCovered);
                scrollView.scrollTo(x - scrollView.getWidth() / 2, 0);
             }
        }

        /**
         * The ready listener fires after drawing because updateDisplayList recomputes profileRect
         * for the new width. Scroll positions computed in the listener therefore use the new
         * scale.
         */
        protected void onDraw(Canvas canvas) {
            updateDisplayList(canvas);
            if (pendingReadyListener != null) {
                pendingReadyListener.handleEvent(new com.welnetra.mobile.util.event.Event("ready"));
                pendingReadyListener = null;
            }
        }

        /**
         * Screen point on the profile line for a course distance. Annotation leader lines and the
         * max-grade marker draw from here.
         */
        private Point distanceToPoint(double distance) {
            return new Point(distanceToX(distance), distanceToY(distance));
        }

        /**
         * Linear map from distance to x inside profileRect, clamped at the course length and
         * rounded to a whole pixel. Example: rect x = 10 and width 980 on a 200-mile course put
         * mile 50 at 10 + 0.25 × 980 = 255.
         */
        private float distanceToX(double distance) {
            if (this.stage == null) {
                return 0.0F;
            }
            return Math.round(this.profileRect.x + (Math.min(distance, this.stage.course.length) / this.stage.course.length) * this.profileRect.width);
        }

        /**
         * Inverse of distanceToX without clamping or rounding. Zoom steps use it to find the
         * distance at the viewport center, and the gradient code uses it to turn pixel widths into
         * distances.
         */
        private float xToDistance(float x) {
            if (this.stage == null) {
                return 0.0F;
            }
            return ((x - this.profileRect.x) / this.profileRect.width) * (float)this.stage.course.length;
        }

        private float xToY(float x) {
            return this.distanceToY(xToDistance(x));
        }

        /**
         * Elevation at a distance, looked up by the course into the shared workPoint and then
         * converted to y.
         */
        private float distanceToY(double distance) {
            if (this.stage == null) {
                return 0.0F;
            }
            this.stage.course.coursePointAtDistanceUsingPoint(distance, workPoint);
            return this.elevationToY((float)(workPoint.elevation));
        }

        /**
         * Maps feet to y so that baseElevation sits on the rectangle's bottom. Example: y = 100,
         * height = 200, base 0 and range 2500 put 1250 ft at 100 + 200 − 1250 × 0.08 = 200. Values
         * above base + range map above the rectangle.
         */
        private float elevationToY(float elevation) {
            if (this.stage == null) {
                return 0.0F;
            }
            float profileHeight = this.profileRect.height;
            return Math.round(this.profileRect.y + profileHeight - ((((float)elevation) - this.baseElevation) * (profileHeight / this.elevationRange)));
        }

        /**
         * Cuts HSV saturation to 70% and raises brightness by 35%, capped at 1. It marks the
         * course distance already covered, and in climb mode the rest of the course.
         */
        protected int lighterColor(int color) {
            float[] hsv = new float[3];
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
            hsv[1] = hsv[1] * 0.7F;
            hsv[2] = Math.min(hsv[2] * 1.35F, 1.0F);
            return Color.HSVToColor(hsv);
        }

        /**
         * Roughly the inverse of lighterColor: saturation divided by 0.7 (capped at 1) and
         * brightness divided by 1.35. It shades the gap between the break and the peloton.
         */
        protected int darkerColor(int color) {
            float[] hsv = new float[3];
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
            hsv[1] = Math.min(1.0F, hsv[1] / 0.7F);
            hsv[2] = hsv[2] / 1.35F;
            return Color.HSVToColor(hsv);
        }

        /**
         * Both invalidate helpers only schedule a redraw; sizes and scales are recomputed inside
         * updateDisplayList.
         */
        protected void invalidateSize() {
            this.invalidate();
        }

        protected void invalidateDisplayList() {
            this.invalidate();
        }

        /**
         * A climb counts only when climbStartDistance > 0. Otherwise the view falls back to the
         * whole-course rendering, since the climb's start is needed for its highlighted range and
         * elevation window.
         */
        public void setClimb(CourseMarker climb) {
            if (climb != null) {
                if (climb.climbStartDistance > 0) {
                    this.climb = climb;
                } else  {
                    this.climb = null;
                }
            } else {
                this.climb = null;
            }
            this.invalidateSize();
            this.invalidateDisplayList();
        }

        /**
         * Detaching from the old stage disables the options button, removes all five listeners,
         * clears the route and annotations, cancels the route wait, drops any fallback image and
         * stops tracking. Attaching to the new stage then chooses one of four states: route ready,
         * route known to be empty, route still coming (spinner plus timer), or tour without routes
         * (message only). The listeners are registered after that choice, and the rider groups are
         * built from the data already present.
         */
        public void setStage(Stage stage) {
            if (stage == this.stage) {
                return;
            }
            if (this.stage != null) {
                ProfileView.this.setEnabled(optionsButton, false);
                Tracker.getInstance().removeEventListener("Tracker_ProfileSettingsChanged", this.profileSettingsChangedHandler);
                this.stage.removeEventListener("Stage_GpsLoaded", this.stageGpsLoadedHandler);
                this.stage.course.removeEventListener("Course_RouteEmpty", this.routeEmptyHandler);
                this.stage.course.removeEventListener("Course_RouteLoaded", this.routeLoadedHandler);
                this.stage.course.removeEventListener("Course_RouteUnloaded", this.routeUnloadedHandler);
                this.route = null;
                this.removeAllAnnotations();
                this.stopRouteTimer();
                this.removeImageView();
                trackingRiders = false;
            }
            this.stage = stage;
            if (this.stage != null) {
                // The tour property decides whether the message, if shown, reads as "profile not
                // available" or as the tour having no profiles.
                messageLabel.setText(this.stage.tour.getPropertyBoolean("hasRoutes")
                        ? R.string.profile_not_available
                        : R.string.tour_does_not_have_profiles);
                this.route = this.stage.course.getRoute();
                if (this.route == null) {
                    if (this.stage.course.routeLoadedButEmpty) {
                        // The timer is started first because routeTimerFired returns early without
                        // one. Firing it straight away shows the fallback at once and cancels the
                        // scheduled run.
                        this.startRouteTimer();
                        this.routeTimerFired();
                    }
                    else if (this.stage.tour.getPropertyBoolean("hasRoutes")) {
                        progressView.setVisibility(View.VISIBLE);
                        messageLabel.setVisibility(View.INVISIBLE);
                        this.startRouteTimer();
                    }
                    else {
                        progressView.setVisibility(View.INVISIBLE);
                        messageLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    progressView.setVisibility(View.INVISIBLE);
                    messageLabel.setVisibility(View.INVISIBLE);
                    this.routeLoaded();
                }
                // Registered after the initial route handling, so a route that was already loaded
                // is processed once here rather than through an event.
                this.stage.addEventListener("Stage_GpsLoaded", this.stageGpsLoadedHandler);
                this.stage.course.addEventListener("Course_RouteEmpty", this.routeEmptyHandler);
                this.stage.course.addEventListener("Course_RouteLoaded", this.routeLoadedHandler);
                this.stage.course.addEventListener("Course_RouteUnloaded", this.routeUnloadedHandler);
                Tracker.getInstance().addEventListener("Tracker_ProfileSettingsChanged", this.profileSettingsChangedHandler);
                this.gpsLoaded();
                invalidateSize();
                invalidateDisplayList();
            }
        }

        /**
         * The course reported an empty route, so the fallback runs immediately. It does nothing
         * unless the wait timer is still running.
         */
        protected void routeEmpty() {
            this.routeTimerFired();
        }

        /**
         * The route is available. The method clears the fallback and spinner, rebuilds the marker
         * and rider annotations, restores a remembered track or zoom for this stage, and only then
         * enables the options menu.
         */
        protected void routeLoaded() {
            this.removeImageView();
            this.stopRouteTimer();
            progressView.setVisibility(View.INVISIBLE);
            messageLabel.setVisibility(View.INVISIBLE);
            this.route = stage.course.getRoute();
            if (stage != null) {
                updateCourseMarkers();
            }
            this.invalidateSize();
            this.invalidateDisplayList();
            this.gpsLoaded();
            if (restoreTrackingForLastStageShown) {
                if (stage != null && stage.stage_id == sLastTrackedStageID) {
                    this.trackRiders();
                } else if (stage != null && stage.stage_id == sLastZoomedStageID) {
                    this.zoomInOnCourse();
                }
            }
            ProfileView.this.setEnabled(optionsButton, true);
        }

        /**
         * Rebuilds the marker annotations from the course's markers, leaving out segment markers
         * while segments are hidden. Each annotation copies the distance-in-label parameter
         * (default true) and the ETA preference at build time, so a settings change needs this
         * rebuild.
         */
        private void updateCourseMarkers() {
            removeAllAnotationsFromArray(markers);
            for (int i = 0; i < stage.course.markers.size(); i++) {
                CourseMarker marker = (CourseMarker)stage.course.markers.get(i);
                if (marker.isSegment() && !this.getDrawSegments()) {
                    continue;
                }
                CourseMarkerAnnotation annot = new CourseMarkerAnnotation(marker);
                annot.includeDistanceOnProfileLabels = Tracker.getInstance().getParamBooleanForKey("includeDistanceOnProfileLabels", true);
                annot.showEtaOnProfileLabels = this.getShowEtaOnProfile();
                addAnnotationToArray(annot, markers);
            }
            // Removing and re-adding the rider groups moves them to the end of annotations, so
            // they are drawn after, and over, the new markers.
            annotations.removeAll(riderGroups);
            annotations.addAll(riderGroups);
        }

        /**
         * Drops the route and all annotations, then re-reads whatever route the course now
         * reports, which may be null. No redraw is requested here.
         */
        private void routeUnloaded() {
            this.route = null;
            if (stage != null) {
                removeAllAnnotations();
                this.route = stage.course.getRoute();
            }
        }

        /**
         * Every annotation is kept both in its own list and in the combined drawing list.
         */
        private void addAnnotationToArray(BaseAnnotation annot, List<BaseAnnotation> array) {
            array.add(annot);
            annotations.add(annot);
        }

        private void removeAnnotationFromArray(BaseAnnotation annot, List<BaseAnnotation> array) {
            array.remove(annot);
            annotations.remove(annot);
        }

        /**
         * Removes from the front until the list is empty; each removal also deletes the same
         * object from annotations.
         */
        private void removeAllAnotationsFromArray(List<BaseAnnotation> array) {
            while (array.size() > 0) {
                BaseAnnotation annot = array.get(0);
                this.removeAnnotationFromArray(annot, array);
            }
        }

        private void removeAllAnnotations() {
            this.removeAllAnotationsFromArray(markers);
            this.removeAllAnotationsFromArray(riderGroups);
        }

        /**
         * Matches by object identity, so an existing annotation, together with its cached bitmap,
         * is reused only for the very same RiderGroup instance.
         */
        private RiderGroupAnnotation findRiderGroupAnnotation(RiderGroup riderGroup) {
            for (int i = 0; i < riderGroups.size(); i++) {
                RiderGroupAnnotation testAnnot = (RiderGroupAnnotation)riderGroups.get(i);
                if (testAnnot.riderGroup == riderGroup) {
                    return testAnnot;
                }
            }
            return null;
        }

        /**
         * Mutable float rectangle. clone lets layoutAnnots and spreadOutViews widen or shrink a
         * copy without touching profileRect.
         */
        private class Rectangle {
            public float x;
            public float y;
            public float width;
            public float height;
            public Rectangle(float x, float y, float width, float height) {
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
            }

            public Rectangle clone() {
                return new Rectangle(this.x, this.y, this.width, this.height);
            }

            public float getRight() {
                return this.x + this.width;
            }

            public float getBottom() {
                return this.y + this.height;
            }
        }

        private class Point {
            public float x;
            public float y;
            public Point(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }

        /**
         * Does nothing while a timer is already pending, so repeated calls do not restart the
         * wait. java.util.Timer runs its task on a background thread, hence the hop to the main
         * thread in RouteTimerFiredTask.
         */
        private void startRouteTimer() {
            if (routeTimer == null) {
                routeTimer = new Timer();
                routeTimer.schedule(new RouteTimerFiredTask(), WAIT_BEFORE_NO_ROUTE_MESSAGE * 1000);
            }
        }

        /**
         * Clearing the field matters as much as cancelling: routeTimerFired uses the null field to
         * know the wait is over.
         */
        private void stopRouteTimer() {
            if (routeTimer != null) {
                routeTimer.cancel();
                routeTimer = null;
            }
        }

        /**
         * Ends the wait for a route and shows the "not available" message. If a Tracker parameter
         * named after the stage's key number holds an image URL (key number 7 gives
         * "stage_7_profile_image_url"), a zoomable PhotoView is loaded with it and placed over the
         * profile. A one-time notice is shown for each tour.
         */
        private void routeTimerFired() {
            if (routeTimer == null) {
                return;
            }
            this.stopRouteTimer();
            progressView.setVisibility(View.INVISIBLE);
            messageLabel.setVisibility(View.VISIBLE);
            invalidateDisplayList();
            if (stage != null) {
                String settingKey = "stage_KEYNUMBER_profile_image_url".replace("KEYNUMBER", "" + stage.getKeyNumber());
                String imgUrl = Tracker.getInstance().getParamStringForKey(settingKey, "");
                if (imgUrl.length() > 0) {
                    removeImageView();
                    // The final local is what the load callback writes to. The drawable therefore
                    // goes to the view created for this request, even if imageView has since been
                    // replaced.
                    final PhotoView loadingImageView = new PhotoView(getActivity());
                    imageView = loadingImageView;
                    ImageLoader.loadImage(imgUrl, null, new IEventListener() {
                        @Override
                        public void handleEvent(Event event) {
                            ImageLoader.ImageLoaderEvent ilEvent = (ImageLoader.ImageLoaderEvent)event;
                            if (event.type.equals(ImageLoader.Loaded)) {
                                loadingImageView.setImageDrawable(ilEvent.drawable);
                            }
                        }
                    });
                    if (ProfileView.this != null) {
                        ProfileView.this.addView(imageView, new android.widget.FrameLayout.LayoutParams(
                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    }
                    // The alert key includes the tour ID, so the notice appears once per tour
                    // rather than once per stage.
                    Alert.showAlertOnce(getActivity(),
                            ResourceUtils.getResourceString(R.string.showing_images_for_routes),
                            "showing_images_for_routes_" + stage.tour.tour_id, false, null);
                }
            }

        }

        /**
         * Detaches the fallback image from the frame and forgets it. routeLoaded and a stage
         * switch call this.
         */
        private void removeImageView() {
            if (imageView != null) {
                if (ProfileView.this != null) {
                    ProfileView.this.removeView(imageView);
                }
                imageView = null;
            }
        }

        /**
         * Repaints the whole profile in layers: elevation grid lines, base fills, segment
         * overlays, gradient bands, elevation labels, distance labels and annotations. Drawing is
         * skipped with no stage, a zero-sized canvas or a route of fewer than two points. While
         * tracking, it re-centers on the riders after each paint.
         */
        void updateDisplayList(Canvas canvas) {
            if (this.stage == null) {
                return;
            }
            if (canvas.getWidth() <= 0 || canvas.getHeight() <= 0) {
                return;
            }
            if (this.route == null || this.route.length < 2) {
                return;
            }
            this.calculateLayout();
            this.addElevations(canvas, true, false);
            // Climb mode fills the whole course in the lighter tone and then repaints only the
            // climb's start-to-top range in full color.
            if (this.climb != null) {
                this.drawProfileInRect(canvas, this.profileRect, lighterColor(this.profileColor), 0, this.stage.course.length);
                this.drawProfileInRect(canvas, this.profileRect, this.profileColor, this.climb.climbStartDistance, this.climb.location.distance);
            }
            else if (this.stage.isTimeTrial()) {
                this.drawProfileInRect(canvas, this.profileRect, this.profileColor, 0.0, this.stage.course.length);
            }
            else {
                // In live races the distance already covered is drawn lighter and the distance
                // ahead in the base color. When the leader is a break with a positive gap to the
                // peloton, the stretch between them is drawn darker. Example: peloton at 80 and
                // leaders at 83 give 0–80 lighter, 83 to the finish normal and 80–83 darker.
                RiderGroup leadRiderGroup = this.stage.leadRiderGroup;
                if (leadRiderGroup != null && leadRiderGroup.location.distance > 0) {
                    if (this.stage.pelotonRiderGroup != null) {
                        if (leadRiderGroup.isBreak() && this.stage.pelotonRiderGroup.distanceGap > 0) {
                            this.drawProfileInRect(canvas, this.profileRect, lighterColor(this.profileColor), 0, this.stage.pelotonRiderGroup.location.distance);
                            this.drawProfileInRect(canvas, this.profileRect, this.profileColor, this.stage.leadRiderGroup.location.distance, this.stage.course.length);
                            this.drawProfileInRect(canvas, this.profileRect, darkerColor(this.profileColor), this.stage.pelotonRiderGroup.location.distance, this.stage.leadRiderGroup.location.distance);
                        }
                        else {
                            this.drawProfileInRect(canvas, this.profileRect, lighterColor(this.profileColor), 0, this.stage.leadRiderGroup.location.distance);
                            this.drawProfileInRect(canvas, this.profileRect, this.profileColor, this.stage.leadRiderGroup.location.distance, this.stage.course.length);
                            this.drawProfileInRect(canvas, this.profileRect, darkerColor(this.profileColor), this.stage.leadRiderGroup.location.distance, this.stage.leadRiderGroup.location.distance);
                        }
                    }
                    else {
                        this.drawProfileInRect(canvas, this.profileRect, lighterColor(this.profileColor), 0, this.stage.leadRiderGroup.location.distance);
                        this.drawProfileInRect(canvas, this.profileRect, this.profileColor, this.stage.leadRiderGroup.location.distance, this.stage.course.length);
                    }
                }
                else {
                    this.drawProfileInRect(canvas, this.profileRect, this.profileColor, 0, this.stage.course.length);
                }
            }
            // Segments of positive length are painted over the base fill in the segment color
            // across their whole length.
            if (this.getDrawSegments()) {
                for (int i = 0; i < this.stage.course.segments.size(); i++) {
                    CourseMarker segment = this.stage.course.segments.get(i);
                    if (segment.segmentLength > 0) {
                        this.drawProfileInRect(canvas, this.profileRect, ResourceUtils.getColor(R.color.profile_segment_color), segment.location.distance, segment.location.distance + segment.segmentLength);
                    }
                }
            }
            this.addGradients(canvas);
            this.addElevations(canvas, false, true);
            this.addMileMarkers(canvas);
            this.addMarkers(canvas);
            if (trackingRiders) {
                scrollToRiders();
            }
        }

        /**
         * True only when the background is a ColorDrawable whose int color is 0. The gradient fill
         * is then drawn one pixel lower.
         */
        private boolean isBlackMode() {
            Drawable background = getBackground();
            if (background instanceof ColorDrawable) {
                return ((ColorDrawable) background).getColor() == 0;
            }
            return false;
        }

        /**
         * Splits each climb into equal intervals sized so that a vertical grade label fits in
         * each, fills each interval with a color for its grade, and writes the grade rotated −90°.
         * Climb mode always draws, even when the gradient preference is off, and limits itself to
         * the shown climb. An optional pass then marks the steepest sample of that climb.
         */
        void addGradients(Canvas canvas) {
            if (!this.getDrawGradients() & this.climb == null) {
                return;
            }
            double fontSize;
            double minSpacing = scale(this.climb != null ? 6 : 5);
            if (this.climb != null) {
                fontSize = GRADIENT_CLIMB_FONT_SIZE;
            }   else {
                fontSize = GRADIENT_FONT_SIZE;
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(scale((float) fontSize));
            Rect bounds = new Rect();
            // A five-character sample grade string measures the label thickness. Because labels
            // are rotated, text height becomes horizontal width.
            paint.getTextBounds("15.5%", 0, 5, bounds);
            // Converts the label thickness plus a margin on each side from pixels to miles. Using
            // the difference of two xToDistance values cancels the rectangle offset. Example: 12
            // px + 2 × 10 px = 32 px on a 980 px rectangle for 200 miles ≈ 6.5 miles.
            double minDistanceSpacingForZoomLevel = this.xToDistance(100.0F) - this.xToDistance((float) (100 - bounds.height() - minSpacing * 2));
            for (CourseMarker climbMarker : this.stage.course.markers) {
                if (this.climb != null && climbMarker != this.climb) {
                    continue;
                }
                // Markers without a start or a length are not climbs and get no gradient bands.
                if (climbMarker.climbStartDistance == 0) {
                    continue;
                }
                if (climbMarker.climbLength == 0) {
                    continue;
                }
                // Example: a 10-mile climb with 3 miles of minimum spacing gives floor(3.33) = 3
                // intervals of 3.33 miles. A climb shorter than the spacing still gets one
                // interval.
                float numberOfIntervals = (float) Math.floor(climbMarker.climbLength / minDistanceSpacingForZoomLevel);
                if (numberOfIntervals < 1.0F) {
                    numberOfIntervals = 1.0F;
                }
                double distanceBetweenIntervals = climbMarker.climbLength / numberOfIntervals;
                double xSpacingPerInterval = this.distanceToX(distanceBetweenIntervals) - this.distanceToX(0);
                for (int i = 0; i < numberOfIntervals; i++) {
                    double gradeStartDistance = (double) (i * distanceBetweenIntervals) + climbMarker.climbStartDistance;
                    // The last interval is capped at the climb's top, which is the marker's own
                    // location.
                    double gradeEndDistance = Math.min(gradeStartDistance + distanceBetweenIntervals, climbMarker.location.distance);
                    double grade = this.getShowMaximumGradients() ? this.stage.course.maxGradeBetween(gradeStartDistance, gradeEndDistance) : this.stage.course.gradeBetween(gradeStartDistance, gradeEndDistance);
                    int color;
                    // Two palettes: stepped colors from asoGradientColor, or red whose opacity
                    // grows with the grade.
                    if (Tracker.getInstance().getUseAsoGradientColors()) {
                        color = asoGradientColor(grade);
                        float alpha = 1.0F;
                        paint.setAlpha((int) Math.round(255 * alpha));
                        this.drawProfileInRect(canvas, this.profileRect, color, gradeStartDistance, gradeEndDistance, (isBlackMode() ? 1 : 0));
                    }
                    else {
                        color = ttGradientColor(grade);
                        float alpha = ttGradientAlpha(grade);
                        paint.setAlpha((int) Math.round(255 * alpha));
                        this.drawProfileInRect(canvas, this.profileRect, color, gradeStartDistance, gradeEndDistance);
                    }
                    // White at 70% opacity for the grade text.
                    color = argb(0.7F, 1.0F, 1.0F, 1.0F);
                    String gradeString = StringUtils.formatGrade(grade);
                    paint.getTextBounds(gradeString, 0, gradeString.length(), bounds);
                    // Text drawn at −90° runs upward from its anchor. Placing the anchor a
                    // text-width plus 10 px below the profile line leaves its top end about 10 px
                    // under the line, and the anchor never goes past 2 px above the rectangle's
                    // bottom.
                    float y = (float) Math.min(Math.floor(this.distanceToY(gradeStartDistance) + bounds.width() + (scale(10.0F))), this.profileRect.getBottom() - scale(2));
                    // Centers the rotated label horizontally within its interval.
                    float x = (float) (this.distanceToX(gradeStartDistance) + xSpacingPerInterval / 2 + bounds.height() / 2);
                    paint.setAlpha((int) Math.round(255 * 0.7));
                    paint.setColor(color);
                    canvas.save();
                    canvas.rotate(-90.0f, x, y);
                    canvas.drawText(gradeString, x, y, paint);
                    canvas.restore();
                }
            }
            // Optional, controlled by a Tracker parameter that defaults to false. It samples the
            // grade every 0.1 mile from the climb's start to its top and keeps the first sample
            // strictly above the running maximum. A bold label 50 px above the profile and a
            // dashed line down to the line mark that spot.
            if (this.climb != null && Tracker.getInstance().getParamBooleanForKey("showMaxGradientOnClimbGradientView", false)) {
                double gradeStartDistance = this.climb.climbStartDistance;
                double maxGrade = 0;
                double maxGradeDistance = 0;
                while (gradeStartDistance < this.climb.location.distance)  {
                    double grade = this.climb.course.stage.course.gradeAtDistance(gradeStartDistance);
                    if (grade > maxGrade) {
                        maxGrade = grade;
                        maxGradeDistance = gradeStartDistance;
                    }
                    gradeStartDistance += 0.1;
                }
                paint.setFakeBoldText(true);
                paint.setColor(ResourceUtils.getColor(R.color.profile_elevation_color));
                String gradeString = ResourceUtils.getResourceString(R.string.profile_maximum_grade_text,
                        "$GRADE$", StringUtils.formatGrade(maxGrade));
                paint.getTextBounds(gradeString, 0, gradeString.length(), bounds);
                float x = (float) Math.floor(this.distanceToX(maxGradeDistance) + bounds.height() / 2);
                float y = (float) Math.floor(this.distanceToY(maxGradeDistance) - scale(50));
                canvas.save();
                canvas.rotate(-90.0f, x, y);
                canvas.drawText(gradeString, x, y, paint);
                canvas.restore();
                paint.setStrokeWidth(1);
                paint.setPathEffect(new DashPathEffect(new float[]{10,10}, 0));
                Point endPoint = this.distanceToPoint(maxGradeDistance);
                canvas.drawLine(endPoint.x, endPoint.y - scale(3), endPoint.x, y + scale(2), paint);
            }
        }

        /**
         * Sets profileRect, the elevation window and the drawing flags for the current mode. Climb
         * mode uses nearly the whole view and a window from 250 ft below the climb's start to 250
         * ft above its top. Stage mode uses a fraction of the view height and rounded elevation
         * bounds with a minimum span, computed in feet or in meters and then stored in feet.
         */
        void calculateLayout() {
            if (this.stage == null || this.route == null) {
                return;
            }
            if (this.climb != null) {
                float insetProfileWidth = this.getWidth() - scale(PROFILE_H_INSET) * 2;
                float insetProfileHeight = this.getHeight() - scale(PROFILE_TOP_INSET + PROFILE_BOTTOM_INSET);
                this.profileRect = new Rectangle(scale(PROFILE_H_INSET),
                        this.getHeight() - insetProfileHeight - scale(PROFILE_BOTTOM_INSET), insetProfileWidth, insetProfileHeight);
                this.baseElevation = (float)this.stage.course.elevationAtDistance(this.climb.climbStartDistance) - 250.0F;
                this.maxElevation = (float)this.stage.course.elevationAtDistance(this.climb.location.distance) + 250.0F;
                this.elevationRange = this.maxElevation - this.baseElevation;
                this.drawLabels = false;
                this.shortLabels = false;
                this.drawMarkers = true;
                this.drawRiders = false;
            }
            else {
                float insetProfileWidth = this.getWidth() - scale(PROFILE_H_INSET) * 2;
                float insetProfileHeight = this.getHeight() * profilePercentHeight;
                this.profileRect = new Rectangle(scale(PROFILE_H_INSET),
                        this.getHeight() - insetProfileHeight - scale(PROFILE_BOTTOM_INSET), insetProfileWidth, insetProfileHeight);
                // Imperial rounding: base = floor((min − 500) / 500) × 500, but not below −200;
                // top = ceil((max + 500) / 1000) × 1000; the span grows in 500 ft steps to at
                // least 2500. Example: min 120 and max 1800 give base −200 and top 3000 (span
                // 3200).
                if (!StringUtils.metric) {
                    this.baseElevation = (float) Math.max(-200, Math.floor((this.stage.course.bounds.minElevation - 500) / 500) * 500);
                    this.maxElevation = (float)Math.ceil((this.stage.course.bounds.maxElevation + 500) / 1000) * 1000;
                    this.elevationRange = this.maxElevation - this.baseElevation;
                    while (this.elevationRange < 2500) {
                        this.maxElevation += 500;
                        this.elevationRange += 500;
                    }
                }
                else {
                    // Metric uses the same scheme in meters, with 200 m steps, a floor of −100 m
                    // and a minimum span of 1000 m. The result is converted back to feet, the unit
                    // of the course bounds.
                    double minElevationM = Conversions.feetToMeters((double)this.stage.course.bounds.minElevation);
                    double maxElevationM = Conversions.feetToMeters((double)this.stage.course.bounds.maxElevation);
                    double baseElevationM = Math.max(-100.0, Math.floor((minElevationM - 200.0) / 200.0) * 200.0);
                    double maxElevationMM = Math.ceil((maxElevationM + 200) / 200) * 200;
                    double elevationRangeM = maxElevationMM - baseElevationM;
                    while (elevationRangeM < 1000) {
                        maxElevationMM += 200;
                        elevationRangeM += 200;
                    }
                    this.baseElevation = (float)Conversions.metersToFeet(baseElevationM);
                    this.maxElevation = (float)Conversions.metersToFeet(maxElevationMM);
                    this.elevationRange = (float)Conversions.metersToFeet(elevationRangeM);
                }
                // Labels appear only with more than 80 px free above the profile, and short labels
                // below 150 px unless forced. Example: a 400 px view with a 160 px profile leaves
                // 240 px and gets full labels.
                this.drawLabels = this.getHeight() - this.profileRect.height > 80.0F;
                this.shortLabels = riderGroupsShortLabelsOnly  || this.drawLabels && this.getHeight() - this.profileRect.height < 150.0F;
                this.drawRiders = (this.stage.getIsLive() || this.stage.replayActive);
                this.drawMarkers = true;
            }
        }

        private void drawProfileInRect(Canvas canvas, Rectangle rect, int color, double distance, double endDistance) {
            this.drawProfileInRect(canvas, rect, color, distance, endDistance, 0);
        }

        /**
         * Fills the area under the profile between two distances, one pixel column at a time,
         * clamping the top edge to the rectangle's bottom and shifting it down by pixelOffset.
         * Long ranges are closed and drawn in pieces of about 1200 columns, so a wide zoomed view
         * never builds one huge path.
         */
        private void drawProfileInRect(Canvas canvas, Rectangle rect, int color, double distance, double endDistance, int pixelOffset) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            int baseX = (int)this.distanceToX(distance);
            int xPos = baseX;
            int y = (int)rect.y;
            int height = (int)rect.height;
            int right = (int)this.distanceToX(endDistance);
            Path path = new Path();
            path.moveTo(xPos, y + height);
            int count = 0;
            // The loop also runs for xPos == right, which closes and draws the last piece and then
            // steps past right to end the loop.
            while (xPos <= right) {
                path.lineTo(xPos, Math.min(y + height, this.xToY(xPos)) + pixelOffset);
                if (xPos != right) {
                    count += 1;
                }
                if (!(count > 1200) && xPos != right) {
                    xPos += 1;
                    continue;
                }
                // the path is closed and drawn in pieces of at most 1200 points
                path.lineTo(xPos, y + height);
                path.lineTo(baseX, y + height);
                path.close();
                canvas.drawPath(path, paint);
                if (xPos != right) {
                    // the next piece starts again at the same x position
                    path.reset();
                    path.moveTo(xPos, y + height);
                    baseX = xPos;
                    count = 0;
                    continue;
                }
                else {
                    xPos += 1;
                }
            }
        }

        /**
         * Called twice per draw: first for the grid lines under the fills, then for the labels on
         * top. The interval starts at 250 ft (or 100 m in feet) and doubles until adjacent lines
         * are more than 17 scaled px apart. Example: a 200 px rectangle spanning 3200 ft gives
         * 15.6 px at 250 ft, so the interval becomes 500 ft (31 px). Each line above the course's
         * highest point is drawn fainter than the one before.
         */
        void addElevations(Canvas canvas, Boolean drawLines, Boolean drawText) {
            if (!this.drawElevation) {
                return;
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(scale(ELEVATION_FONT_SIZE));
            paint.setColor(ResourceUtils.getColor(R.color.profile_elevation_color));
            // Climb mode draws its grid stronger (0.4 alpha) than the full-course view (0.1).
            float constant = this.climb != null ? 0.4F : 0.1F;
            float lineAlpha = constant;
            float textAlpha = 0.8F;
            float baseElevation = this.baseElevation;
            float maxElevation = this.maxElevation + (StringUtils.metric ? (float)Conversions.metersToFeet(200) : 500);
            float elevationPerInterval = StringUtils.metric ? (float)Conversions.metersToFeet(100) : 250.0F;
            while (elevationPerInterval < 4000) {
                float testBelow = baseElevation + elevationPerInterval;
                if (Math.abs(this.elevationToY(testBelow) - this.elevationToY(baseElevation)) > scale(17)) {
                    break;
                }
                elevationPerInterval *= 2;
            }
            // Starts at the multiple of the interval at or below the base and steps up before
            // drawing, so the first line is one interval above that multiple. The loop stops past
            // the top margin or once y leaves the top of the view.
            float elevation = (float) Math.floor(this.baseElevation / elevationPerInterval) * elevationPerInterval;
            while (elevation < maxElevation) {
                elevation += elevationPerInterval;
                float y = elevationToY(elevation);
                if (y < 0) {
                    break;
                }
                if (elevation > this.stage.course.bounds.maxElevation) {
                    lineAlpha = (float) (lineAlpha * 0.6);
                    textAlpha = (float) (textAlpha * 0.5);
                }
                if (drawLines) {
                    paint.setAlpha(Math.round(255 * lineAlpha));
                    paint.setStrokeWidth(scale(1));
                    canvas.drawLine(scale(PROFILE_H_INSET), y, canvas.getWidth() - scale(PROFILE_H_INSET), y, paint);
                }
                if (drawText) {
                    paint.setAlpha(Math.round(255 * textAlpha));
                    // In climb mode, labels sit at the left edge of the visible window (the
                    // lead-in before the climb) rather than at the view's far left, which is
                    // scrolled out of sight.
                    float textX = this.climb != null
                            ? distanceToX(this.climb.climbStartDistance - MILES_BEFORE_CLIMB) + scale(PROFILE_H_INSET + 5)
                            : scale(PROFILE_H_INSET + 15);
                    canvas.drawText(StringUtils.formatElevation(elevation, true, false),
                            textX, y + scale(12), paint);
                }
            }
        }

        /**
         * Chooses a label interval and writes distance labels under the profile. The width is
         * divided into 35-unit gaps, the raw interval is total distance per gap in display units,
         * and it is rounded up to the next valid interval. Example: a 100-mile course on 980 px
         * gives 28 gaps and 3.57 miles, rounded to 5 miles, so labels sit 49 px apart. Labels read
         * backwards as remaining distance when that preference is on.
         */
        void addMileMarkers(Canvas canvas) {
            if (this.stage == null || this.stage.course.length == 0) {
                return;
            }
            float totalDistance = (float)(StringUtils.metric ? Conversions.milesToKilometers(this.stage.course.length) : this.stage.course.length);
            float distancePerInterval = 0;
            float xSpacing = scale(this.pixelsPerMileMarker);
            if (xSpacing > 0 && profileRect.width > 0) {
                int numberOfSpaces = (int)Math.floor(this.profileRect.width / xSpacing);
                if (numberOfSpaces > 0) {
                    float[] validIntervals = StringUtils.metric ? this._validKmMarkerIntervals
                            : this._validMileMarkerIntervals;
                    this.milesPerMarker = totalDistance / numberOfSpaces;
                    for (int i = 0; i < validIntervals.length; i++) {
                        float numberOfMiles = validIntervals[i];
                        if (this.milesPerMarker <= numberOfMiles) {
                            this.milesPerMarker = numberOfMiles;
                            break;
                        }
                    }
                    // The chosen interval is in km for metric display, so it is converted back to
                    // miles, the unit of every course distance.
                    if (StringUtils.metric) {
                        this.milesPerMarker = (float)Conversions.kilometersToMiles(this.milesPerMarker);
                    }
                    distancePerInterval = (float)(this.milesPerMarker / this.stage.course.length);
                    xSpacing = this.profileRect.width * distancePerInterval;
                }
            }
            if (xSpacing > 0) {
                Rect bounds = new Rect();
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setTextSize(scale(DISTANCE_FONT_SIZE));
                paint.setColor(ResourceUtils.getColor(R.color.profile_distance_color));
                int loopCount = (int)Math.ceil(this.profileRect.width / xSpacing) + 2;
                float distance = 0;
                for (int i = 0; i < loopCount; i++) {
                    int tick = (int)Math.floor(this.distanceToX(distance));
                    float xPos = tick;
                    // A label within half an interval of the finish is replaced by the finish
                    // label, placed 5 px inside the right edge. Example: on a 102-mile course with
                    // 5-mile steps, mile 100 exceeds 99.5 and becomes the finish label.
                    if (distance > this.stage.course.length - this.milesPerMarker / 2.0F) {
                        distance = (float)this.stage.course.length;
                        xPos = this.profileRect.getRight() - 5.0F;
                    }
                    if (distance > this.stage.course.length) {
                        distance = (float)this.stage.course.length;
                    }
                    boolean isFirst = distance == 0;
                    boolean isLast = distance == (float)this.stage.course.length;
                    boolean isBackwards = this.getDrawDistanceBackwards();
                    // With backwards distances each label shows the distance remaining. The label
                    // that shows the full course length gets 1 as the last formatting argument,
                    // all others 0.
                    double mile = isBackwards ? (this.stage.course.length - distance) : distance;
                    String str = StringUtils.formatDistance(mile, false, false,
                            ((isFirst && isBackwards) || (isLast && !isBackwards)) ? 1 : 0);
                    paint.getTextBounds(str, 0, str.length(), bounds);
                    canvas.drawText(str, xPos - bounds.width() / 2, this.profileRect.getBottom() + bounds.height() + scale(2), paint);
                    distance += this.milesPerMarker;
                    // After the first backwards label, the next label is shifted so the remaining
                    // distances are whole multiples of the interval. Example: 103 miles with
                    // 5-mile steps: 103 − round(98 / 5) × 5 = 3, so labels read 100, 95, … If that
                    // tick lands within 30 px of the left edge, it moves one interval further.
                    if (isBackwards && distance == this.milesPerMarker) {
                        distance = (float)this.stage.course.length - (Math.round((this.stage.course.length - distance) / this.milesPerMarker) * this.milesPerMarker);
                        tick = (int)this.distanceToX(distance);
                        if (tick < scale(30)) {
                            distance += this.milesPerMarker;
                        }
                    }
                    if (distance > this.stage.course.length) {
                        distance = (float)this.stage.course.length;
                    }
                }
            }
        }

        /**
         * Lays out the markers (allowing overlap) and fades any marker whose icon nearly overlaps
         * the previous marker or a rider-group icon. Rider groups are then laid out with overlap
         * resolution. Each annotation is drawn as its bitmap, its rotated label and a dashed
         * leader line from just above the profile point to the icon's bottom center.
         */
        void addMarkers(Canvas canvas) {
            if (!this.drawMarkers) {
                return;
            }
            float offset = scale(5.0F);
            // In short-labels mode a Tracker parameter (default true) decides whether marker names
            // show; otherwise the layout's drawLabels flag decides.
            this.layoutAnnots(this.markers, this.drawMarkers, riderGroupsShortLabelsOnly ? Tracker.getInstance().getParamBooleanForKey("showMarkerNamesInNewLiveViewProfile", true) : this.drawLabels, false);
            BaseAnnotation lastMarker = null;
            for (int i = 0; i < this.markers.size(); i++) {
                BaseAnnotation marker = this.markers.get(i);
                if (lastMarker != null) {
                    float xDiff = Math.abs(marker.imageView.x - lastMarker.imageView.x);
                    // Icons whose left edges are closer than their width minus 5 px count as
                    // overlapping. The later marker is dimmed to 0.2, and its label to 0.1.
                    if (xDiff < marker.imageView.width - offset) {
                        marker.labelView.alpha = 0.1F;
                        marker.imageView.alpha = 0.2F;
                    }
                }
                lastMarker = marker;
            }
            // Rider groups are drawn only for live or replayed stages, and their labels follow
            // drawLabels unless short labels are forced.
            this.layoutAnnots(this.riderGroups, this.drawRiders, riderGroupsShortLabelsOnly ? true : this.drawLabels, true);
            List<BaseAnnotation.View> riderViews = new ArrayList<BaseAnnotation.View>();
            for (int i = 0; i < this.riderGroups.size(); i++) {
                riderViews.add(this.riderGroups.get(i).imageView);
            }
            for (int i = 0; i < this.markers.size(); i++) {
                BaseAnnotation marker = this.markers.get(i);
                for (int j = 0; j < riderViews.size(); j++) {
                    BaseAnnotation.View riderView = riderViews.get(j);
                    float xDiff = Math.abs(marker.imageView.x - riderView.x);
                    if (xDiff < marker.imageView.width - offset) {
                        marker.labelView.alpha = 0.1F;
                        marker.imageView.alpha = 0.2F;
                    }
                }
            }
            int i;
            for (i = 0; i < this.annotations.size(); i++) {
                BaseAnnotation annot = this.annotations.get(i);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setAlpha(Math.round(255 * annot.imageView.alpha));
                canvas.drawBitmap(annot.imageView.bitmap, annot.imageView.x, annot.imageView.y, paint);
                paint.setTextSize(scale(annot.labelView.fontSize));
                paint.setColor(ResourceUtils.getColor(R.color.profile_marker_color));
                paint.setAlpha(Math.round(255 * annot.labelView.alpha));
                paint.setStyle(Paint.Style.FILL);
                canvas.save();
                if (annot.labelView.visible) {
                    canvas.rotate(-90.0f, annot.labelView.x, annot.labelView.y);
                    canvas.drawText(annot.labelView.text, annot.labelView.x, annot.labelView.y, paint);
                    canvas.restore();
                }

                Point pt = distanceToPoint(annot.location().distance);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ResourceUtils.getColor(R.color.profile_line_color));
                paint.setAlpha(Math.round(255 * annot.imageView.alpha));
                paint.setStrokeWidth(1);
                paint.setPathEffect(new DashPathEffect(new float[]{10,10}, 0));
                canvas.drawLine(pt.x, pt.y - scale(3), annot.imageView.x + annot.imageView.width / 2, annot.imageView.y + annot.imageView.height + scale(2), paint);
            }
        }

        /**
         * Resets every annotation to its natural position above its course point and returns their
         * icon views in list order.
         */
        ArrayList<BaseAnnotation.View> createDefaultLayoutViewArray(List<BaseAnnotation> annots, boolean drawImage, boolean drawLabel) {
            ArrayList<BaseAnnotation.View> arr = new ArrayList<BaseAnnotation.View>();
            for (int i = 0; i < annots.size(); i++) {
                BaseAnnotation annot = annots.get(i);
                this.layoutAnnot(annot, drawImage, drawLabel);
                arr.add(annot.imageView);
            }
            return arr;
        }

        /**
         * Places annotations at their natural positions and then spreads overlapping icons apart
         * within the full view width (profileRect widened by the inset on each side). For markers,
         * if spreading pushes any icon off screen or more than 80 px from its course point, every
         * marker goes back to its natural place and overlap is accepted. Labels are then
         * re-anchored 4 px above the icons' final positions.
         */
        void layoutAnnots(List<BaseAnnotation> annots, boolean drawImage, boolean drawLabel, boolean ensureNoOverlap) {
            ArrayList<BaseAnnotation.View> viewArray = this.createDefaultLayoutViewArray(annots, drawImage, drawLabel);
            Rectangle bounds = this.profileRect.clone();
            bounds.x -=  scale(PROFILE_H_INSET);
            bounds.width +=  scale(PROFILE_H_INSET) * 2;
            this.spreadOutViews(viewArray, 1, bounds);

            if (!ensureNoOverlap) {
                for (int i = 0; i < annots.size(); i++) {
                    BaseAnnotation annot = annots.get(i);
                    //make sure the image stays on screen and isn't too far from its course position
                    //if it is, layout the original icon positions and we're done
                    float x = this.distanceToX(annot.location().distance);
                    float annotX = (float)annot.imageView.x;
                    float annotW = (float)annot.imageView.width;
                    float annotCenterX = annotX + annotW / 2;
                    if (annotX < 0 || annotX + annotW > this.getWidth() || Math.abs(x - annotCenterX) > 80) {
                        this.createDefaultLayoutViewArray(annots, drawImage, drawLabel);
                        break;
                    }
                }
            }

            for (int i = 0; i < annots.size(); i++) {
                BaseAnnotation annot = annots.get(i);
                annot.labelView.x = annot.imageView.x + annot.imageView.width / 2 + annot.labelView.width / 2 + scale(LABELVIEW_X_OFFSET);
                annot.labelView.y = annot.imageView.y - scale(4);
            }
        }

        /**
         * Refreshes the cached bitmap whenever the annotation's profile hash changes; without a
         * bitmap the annotation keeps its old geometry. The icon is centered on its distance,
         * raised above the profile line and kept inside the top edge. The label font shrinks from
         * 14 (12 on views under 400 scaled px) down to 10 until the rotated text fits above the
         * icon.
         */
        void layoutAnnot(BaseAnnotation annot, boolean drawImage, boolean drawLabel) {
            if ((annot.imageView.bitmap == null) || (annot.lastHash != annot.getProfileHash())) {
                annot.imageView.bitmap = annot.scaledImageBitmap();
                annot.lastHash = annot.getProfileHash();
            }
            if (annot.imageView.bitmap == null) {
                return;
            }
            annot.imageView.width = annot.imageView.bitmap.getWidth();
            annot.imageView.height = annot.imageView.bitmap.getHeight();
            annot.imageView.visible = drawImage;
            annot.imageView.alpha = 1;
            float x = this.distanceToX(annot.location().distance);
            float y = this.distanceToY(annot.location().distance);
            // Height of the icon above the profile line, cut to 75% in short-labels mode to leave
            // room under tighter space.
            float h = scale(annot.profilePositionHeight());
            if (this.shortLabels) {
                h = (float)Math.floor(h * 0.75);
            }
            annot.imageView.x = x - annot.imageView.width / 2;
            // Keeps the icon's top at or below 0. Example: y = 300, h = 120 and a 40 px icon give
            // max(20, 180) − 20 = 160. With y − h = 5 the icon starts at max(20, 5) − 20 = 0.
            annot.imageView.y = Math.max(annot.imageView.height / 2, y - h) - annot.imageView.height / 2;
            int fontSize = this.getHeight() > scale(400) ? MARKER_FONT_SIZE : MARKER_FONT_SIZE - 2;
            int minFontSize = MARKER_FONT_MIN_SIZE;
            float lineSpacing = scale(5);
            float radiusMinusLineWeight = scale(1);
            // Vertical room the rotated label may use above the icon.
            float maxHeight = annot.imageView.y - lineSpacing - radiusMinusLineWeight;
            String text = this.shortLabels ? annot.shortLabel() : annot.label();
            int labelFontSize = fontSize;
            boolean keepFitting = true;
            while (keepFitting) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                annot.labelView.fontSize = labelFontSize;
                paint.setTextSize(scale(labelFontSize));
                annot.labelView.text = text;
                Rect bounds = new Rect();
                paint.getTextBounds(annot.labelView.text, 0, annot.labelView.text.length(), bounds);
                // the label is drawn rotated, so its width and height are swapped
                annot.labelView.width = bounds.height();
                annot.labelView.height = bounds.width();
                if (annot.labelView.height <= maxHeight) {
                    keepFitting = false;
                }
                else if (labelFontSize > minFontSize) {
                    labelFontSize--;
                }
                else if (text.contains(StringUtils.dotAndSpaces())) {
                    // drop the last part of the label and retry at the full font size
                    text = text.substring(0, text.lastIndexOf(StringUtils.dotAndSpaces()));
                    labelFontSize = fontSize;
                }
                else {
                    keepFitting = false;
                }
            }
            annot.labelView.x = annot.imageView.x + annot.imageView.width / 2 + annot.labelView.width / 2 + scale(LABELVIEW_X_OFFSET);
            annot.labelView.y = annot.imageView.y - lineSpacing;
            annot.labelView.visible = drawImage && drawLabel;
            annot.labelView.alpha = 1;
        }
        /**
         * Up to five passes: group views into clusters of neighbors that overlap within
         * minSpacing, lay each cluster out side by side centered on its original span, and move a
         * running left bound past each placed cluster so that clusters cannot collide. Passes stop
         * once every view is alone or the cluster count stops changing. Views are compared only
         * with the current cluster, so they must be in left-to-right order.
         */
        void spreadOutViews(List<BaseAnnotation.View> viewArray, float minSpacing, Rectangle bounds) {
            int lastClusterCount = 0;
            int maxLoops = 5;
            for (int i = 0; i < maxLoops; i++) {
                List clusters = new ArrayList<BaseAnnotation.View>();
                Cluster curCluster = null;
                for (int i2 = 0; i2 < viewArray.size(); i2++) {
                    BaseAnnotation.View view = viewArray.get(i2);
                    if (curCluster == null || !curCluster.viewShouldBeInCluster(view)) {
                        curCluster = new Cluster();
                        curCluster.spacing = minSpacing;
                        clusters.add(curCluster);
                    }
                    curCluster.addView(view);
                }
                Rectangle runningBounds = bounds.clone();
                for (int i3 = 0; i3 < clusters.size(); i3++) {
                    Cluster cluster = (Cluster)clusters.get(i3);
                    cluster.spreadOutViewsAndCenter(runningBounds);
                    if (cluster.getRight() > runningBounds.x) {
                        runningBounds.width -= cluster.getRight() - runningBounds.x;
                        runningBounds.x = cluster.getRight();
                    }
                }
                if (clusters.size() == viewArray.size()) {
                    break;
                }
                if (clusters.size() == lastClusterCount) {
                    break;
                }
                lastClusterCount = clusters.size();
            }
        }

        /**
         * A run of views packed side by side with a fixed gap. Its left edge is the first view's
         * x, and its width is the sum of the widths plus the gaps.
         */
        class Cluster {
            public List<BaseAnnotation.View> views = new ArrayList<BaseAnnotation.View>();
            float spacing = 1;

            public Cluster () {
            }

            /**
             * True if the view overlaps, or comes within spacing of, any view already in the
             * cluster.
             */
            public boolean viewShouldBeInCluster(BaseAnnotation.View view) {
                for (int i = 0; i < views.size(); i++) {
                    BaseAnnotation.View clusterView = views.get(i);
                    if (view.x > clusterView.x + clusterView.width + spacing || view.x + view.width < clusterView.x - spacing) {
                        continue;
                    }
                    return true;
                }
                return false;
            }

            public void addView(BaseAnnotation.View view) {
                views.add(view);
            }

            /**
             * Centers the packed cluster on the midpoint of its members' original extent, clamps
             * it to the bounds' right edge and then the left. The left edge wins when the cluster
             * is wider than the bounds. Example: two 20 px icons at x = 100 and 110 with spacing 1
             * span 41 px centered on 115, so left = 94.5 and the icons land at 94.5 and 115.5.
             */
            public void spreadOutViewsAndCenter(Rectangle bounds) {
                if (views.size() == 0) {
                    return;
                }
                float x1 = Float.MAX_VALUE;
                float x2 = Float.MIN_VALUE;
                for (int i = 0; i < views.size(); i++) {
                    BaseAnnotation.View view = views.get(i);
                    x1 = Math.min(x1, view.x);
                    x2 = Math.max(x2, view.x + view.width);
                }
                float w = this.getWidth();
                float left = Math.min(bounds.x + bounds.width - w, (x1 + x2) / 2 - this.getWidth() / 2);
                left = Math.max(bounds.x, left);
                this.setLeft(left);
            }

            public float getLeft() {
                if (views.size() == 0) {
                    return 0;
                }
                BaseAnnotation.View view0 = views.get(0);
                return view0.x;
            }

            /**
             * Packs the views left to right in list order from the given left edge, with spacing
             * between neighbors.
             */
            public void setLeft(float value) {
                BaseAnnotation.View prevView = null;
                BaseAnnotation.View view;
                for (int i = 0; i < views.size(); i++) {
                    view = views.get(i);
                    if (prevView != null) {
                        view.x = prevView.x + prevView.width + spacing;
                    }
                    else {
                        view.x = value;
                    }
                    prevView = view;
                }
            }
            public float getRight () {
                return this.getLeft() + this.getWidth();
            }

            /**
             * Sum of the view widths plus one spacing between each adjacent pair; 0 for an empty
             * cluster.
             */
            public float getWidth() {
                float val = 0;
                BaseAnnotation.View view0 = null;
                for (int i = 0; i < views.size(); i++) {
                    BaseAnnotation.View view = views.get(i);
                    val += view.width;
                    if (view0 != null) {
                        val += spacing;
                    }
                    view0 = view;
                }
                return val;
            }
        }

        /**
         * Rebuilds the rider-group annotations for road stages that are not time trials, while
         * live or replayed or right after being so. The stage's groups are walked in reverse
         * order, groups that have not yet started are skipped, and existing annotations are reused
         * for the same objects so their bitmaps stay cached.
         */
        void gpsLoaded() {
            if (this.stage == null) {
                return;
            }
            if (!this.stage.type.equals("stage")) {
                return;
            }
            if (this.stage.isTimeTrial()) {
                return;
            }
            if (!this.stage.getIsLive() && !this.stage.replayActive && !lastGpsLoadedWasLive) {
                return;
            }
            // Recorded before the rebuild so that the first call after the stage ends still runs,
            // and the calls after it return early.
            lastGpsLoadedWasLive = this.stage.getIsLive() || this.stage.replayActive;
            ArrayList<BaseAnnotation> newRiderGroups = new ArrayList<BaseAnnotation>();
            RiderGroup item;
            for (int i = this.stage.riderGroups.size() - 1; i >=  0; i--) {
                item  = this.stage.riderGroups.get(i);
                if (item.location.distance <= 0) {
                    continue;
                }
                RiderGroupAnnotation oldAnnot = this.findRiderGroupAnnotation(item);
                if (oldAnnot != null) {
                    newRiderGroups.add(oldAnnot);
                }
                else {
                    newRiderGroups.add(new RiderGroupAnnotation(item));
                }
            }
            //Remove all currently shown rider groups
            while (riderGroups.size() > 0) {
                BaseAnnotation annot = (BaseAnnotation)riderGroups.get(0);
                this.removeAnnotationFromArray(annot, riderGroups);
            }
            //Add the current rider groups to the display
            for (int i = 0; i < newRiderGroups.size(); i++) {
                RiderGroupAnnotation annot = (RiderGroupAnnotation)newRiderGroups.get(i);
                this.addAnnotationToArray(annot, riderGroups);
            }
            this.invalidateSize();
            this.invalidateDisplayList();
        }

        /**
         * Timer tasks run on the timer's own thread, while routeTimerFired changes views, so the
         * work is posted to the main thread.
         */
        private class RouteTimerFiredTask extends TimerTask {
            @Override
            public void run() {
                com.welnetra.mobile.util.TaskUtils.runTaskInMainThread(new RouteTimerFiredInMainThreadTask());
            }
        }

        private class RouteTimerFiredInMainThreadTask implements TaskUtils.ITask {
            @Override
            public void run() {
                routeTimerFired();
            }
        }

        /**
         * Settings such as segment visibility or ETA labels change which markers exist and what
         * they show, so the markers are rebuilt before the redraw.
         */
        private class ProfileSettingsChangedHandler implements IEventListener {
            @Override
            public void handleEvent(com.welnetra.mobile.util.event.Event event) {
                updateCourseMarkers();
                invalidateSize();
                invalidateDisplayList();
            }
        }

        private class StageGpsLoadedHandler implements IEventListener {
            @Override
            public void handleEvent(Event event) {
                gpsLoaded();
            }
        }

        private class RouteEmptyHandler implements IEventListener {
            @Override
            public void handleEvent(Event event) {
                routeEmpty();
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
    }

    /**
     * Opacity rising linearly with the grade (a fraction), reaching full at 0.2. Example: 0.05
     * gives 0.25, and negative grades give 0.
     */
    public static float ttGradientAlpha(double grade) {
        return (float)Math.max(0, Math.min(grade / 0.2, 1));
    }

    /**
     * Pure red with the opacity from ttGradientAlpha, so flat stretches are nearly invisible and
     * steep ones solid.
     */
    public static int ttGradientColor(double grade) {
        return argb(ttGradientAlpha(grade), 1, 0, 0);
    }

    /**
     * Stepped palette by grade fraction: ≥0.09 black at 0.8 alpha, ≥0.06 red, ≥0.03 blue,
     * otherwise half-intensity green. Example: 0.07 is red.
     */
    public static int asoGradientColor(double grade) {
        if (grade >= 0.09) {
            return argb(0.8F, 0, 0, 0);
        }
        else if (grade >= 0.06) {
            return argb(1, 1, 0, 0);
        }
        else if (grade >= 0.03) {
            return argb(1, 0, 0, 1);
        }
        else {
            return argb(1, 0, 0.5F, 0);
        }
    }

    /**
     * Packs 0–1 float components into an ARGB int, rounding each channel to the nearest of 0–255.
     * Example: alpha 0.8 gives 204.5, truncated to 204.
     */
    private static int argb(float alpha, float red, float green, float blue) {
        return
                ((int) (alpha * 255.0f + 0.5f) << 24) |
                        ((int) (red * 255.0f + 0.5f) << 16) |
                        ((int) (green * 255.0f + 0.5f) <<  8) |
                        ((int) (blue * 255.0f + 0.5f));
    }


    /**
     * Builds the options list each time it opens. Every row ID is first reset to −1, which matches
     * no row, and each added row records its position, separators included, because the list
     * callback reports the tapped row's position.
     */
    private View.OnClickListener optionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCourseID = zoomInID = zoomOutID = trackRidersID = reverseMarkersID = showGradesID = showSegmentsID = pauseLiveCoverageID = useAsoColorsID = showMaximumGradientsID = showEtaOnProfileID = showMapID = -1;
            ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
            // ids are positions in the list, separators included
            int id = 0;
            if (includeShowMapOption) {
                showMapID = id++;
                addItem(items, R.string.show_course_map, true);
                items.add(new BaseArrayAdapterItem("-"));
                id++;
            }
            // Only road races offer tracking. The row reads "stop" while tracking and is disabled
            // when canTrackRiders fails.
            if (includeTrackRiders && stage.isRoadRace()) {
                if (profileView.trackingRiders) {
                    addItem(items, R.string.profile_stop_track_riders, true);
                }
                else {
                    addItem(items, R.string.profile_track_riders, profileView.canTrackRiders());
                }
                trackRidersID = id++;
            }
            // "Show course" and "zoom out" are enabled only while zoomed in, and "zoom in" until
            // the maximum scale.
            addItem(items, R.string.profile_show_course, profileView.getScale() > MIN_ZOOM);
            showCourseID = id++;
            addItem(items, R.string.profile_zoom_in, profileView.getScale() < MAX_ZOOM);
            zoomInID = id++;
            addItem(items, R.string.profile_zoom_out, profileView.getScale() > MIN_ZOOM);
            zoomOutID = id++;
            items.add(new BaseArrayAdapterItem("-"));
            id++;
            // At most one segment row. Its wording follows the first segment type found, in the
            // order cobbles, gravel, dirt. Segments of any other type reuse the dirt wording.
            if (stage.course.hasSegmentsOfType("cobbles")) {
                addItem(items, profileView.getDrawSegments() ? R.string.hide_cobbles_segments : R.string.show_cobbles_segments, true);
                showSegmentsID = id++;
            }
            else if (stage.course.hasSegmentsOfType("gravel")) {
                addItem(items, profileView.getDrawSegments() ? R.string.hide_gravel_segments : R.string.show_gravel_segments, true);
                showSegmentsID = id++;
            }
            else if (stage.course.hasSegmentsOfType("dirt")) {
                addItem(items, profileView.getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments, true);
                showSegmentsID = id++;
            }
            else if (stage.course.segments.size() > 0) {
                addItem(items, profileView.getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments, true);
                showSegmentsID = id++;
            }
            addItem(items, profileView.getDrawGradients() ? R.string.profile_hide_gradients : R.string.profile_show_gradients, true);
            showGradesID = id++;
            // The average/maximum choice is offered only while gradients are shown.
            if (profileView.getDrawGradients()) {
                addItem(items, profileView.getShowMaximumGradients() ? R.string.profile_show_average_gradients_long : R.string.profile_show_maximum_gradients_long, true);
                showMaximumGradientsID = id++;
            }
            addItem(items, R.string.profile_reverse_distance_markers, true);
            reverseMarkersID = id++;
            // The ETA row is left out when short labels are forced.
            if (!profileView.riderGroupsShortLabelsOnly) {
                addItem(items, Tracker.getInstance().getShowEtaOnProfile() ? R.string.settings_hide_estimated_arrivals : R.string.settings_show_estimated_arrivals, true);
                showEtaOnProfileID = id++;
            }
            if (includePauseLiveCoverage) {
                items.add(new BaseArrayAdapterItem("-"));
                id++;
                addItem(items, getMenuString(R.string.pause_live_coverage), Tracker.getInstance().canPauseLiveCoverage());
                pauseLiveCoverageID = id++;
            }
            Alert.showListDialog(getActivity(), null, items, listClickListener);
        }
    };

    /**
     * Runs the action of the tapped row by comparing its position with the IDs recorded when the
     * menu was built.
     */
    private DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            if (which == pauseLiveCoverageID) {
                // Pausing needs data-replay access on the tour. Otherwise a message is shown, and
                // which one depends on the subscription flags.
                if (!stage.tour.userCanSeeDataReplay) {
                    if (stage.tour.megaSubscriptionEnabled && stage.tour.dataReplayRequiresMega) {
                        Alert.showAlert(getActivity(), R.string.subscription_coming_soon_message_mega);
                    }
                    else {
                        Alert.showAlert(getActivity(), R.string.subscription_coming_soon_message);
                    }
                }
                else {
                    Tracker.getInstance().pauseLiveCoverage();
                }
            }
            else if (which == showCourseID) {
                profileView.zoomToCourse();
            }
            else if (which == zoomInID) {
            	// Keeps the distance at the viewport center in place across the zoom. Example:
            	// scroll 600 with a 400 px viewport gives center x 800. After the scale doubles,
            	// that distance maps to about 1600, and the scroll goes to 1400. While tracking,
            	// the view re-centers on the riders instead.
            	final int centerX = scrollView.getScrollX() + scrollView.getWidth() / 2;
            	final float distanceAtCenter = profileView.xToDistance(centerX);
            	profileView.setScale(profileView.getScale() * ZOOM_IN_FACTOR, new IEventListener() {
                    @Override
                    public void handleEvent(Event event) {
                        if (profileView.trackingRiders) {
                            profileView.scrollToRiders();
                        }
                        else {
                            int updatedScrollX = (int) profileView.distanceToX(distanceAtCenter);
                            scrollView.scrollTo(updatedScrollX - scrollView.getWidth() / 2, 0);
                        }
                    }
                });
            }
            else if (which == zoomOutID) {
                // Same center-preserving scroll as zooming in, after halving the scale.
                final int centerX = scrollView.getScrollX() + scrollView.getWidth() / 2;
                final float distanceAtCenter = profileView.xToDistance(centerX);
                profileView.setScale(profileView.getScale() / ZOOM_IN_FACTOR, new IEventListener() {
                    @Override
                    public void handleEvent(Event event) {
                        if (profileView.trackingRiders) {
                            profileView.scrollToRiders();
                        }
                        else {
                            int updatedScrollX = (int) profileView.distanceToX(distanceAtCenter);
                            scrollView.scrollTo(updatedScrollX - scrollView.getWidth() / 2, 0);
                        }
                    }
                });
            }
            else if (which == trackRidersID) {
                // Stopping tracking only clears the flag; the current zoom and scroll stay as they
                // are.
                if (profileView.trackingRiders) {
                    profileView.trackingRiders = false;
                }
                else {
                    profileView.trackRiders();
                }
            }
            else if (which == showGradesID) {
                profileView.setDrawGradients(!profileView.getDrawGradients());
            }
            else if (which == showMaximumGradientsID) {
                profileView.setShowMaximumGradients(!profileView.getShowMaximumGradients());
            }
            else if (which == useAsoColorsID) {
                profileView.setUseAsoGradientColors(!profileView.getUseAsoGradientColors());
            }
            else if (which == reverseMarkersID) {
                profileView.setDrawDistanceBackwards(!profileView.getDrawDistanceBackwards());
            }
            else if (which == showSegmentsID) {
                profileView.setDrawSegments(!profileView.getDrawSegments());
            }
            else if (which == showEtaOnProfileID) {
                profileView.setShowEtaOnProfile(!profileView.getShowEtaOnProfile());
            }
            else if (which == showMapID) {
                dispatchEvent(ShowMap);
            }
        }
    };

    /**
     * Row positions of the current options list, or −1 for rows that are not present.
     */
    private int showCourseID, zoomInID, zoomOutID, trackRidersID, reverseMarkersID,
            showGradesID, showSegmentsID, pauseLiveCoverageID, useAsoColorsID,
            showMaximumGradientsID, showEtaOnProfileID, showMapID;

    /**
     * Adds a menu row, greyed out by isDisabled when the action is unavailable.
     */
    private BaseArrayAdapterItem addItem(ArrayList<BaseArrayAdapterItem> items, int id, boolean enabled) {
        return this.addItem(items, getMenuString(id), enabled);
    }

    private BaseArrayAdapterItem addItem(ArrayList<BaseArrayAdapterItem> items, String text, boolean enabled) {
        BaseArrayAdapterItem item = new BaseArrayAdapterItem(text);
        if (!enabled) {
            item.isDisabled = true;
        }
        items.add(item);
        return item;
    }

    protected String getMenuString(int id) {
        return ResourceUtils.getResourceString(id) + "";
    }

}
