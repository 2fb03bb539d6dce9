/*
 * Base frame layout for views that hold a tour, a stage and an arbitrary data object, expose their
 * own event dispatcher to outside listeners, and can react when the Tracker singleton reports a
 * metric change. Callers turn on metric tracking with setListenForMetricChanged(true). After that,
 * each Tracker_MetricChanged event reaches the overridable metricChanged hook, and onDestroy
 * undoes the registration. The resource string and density helpers are thin wrappers over the
 * shared utilities, so subclasses can call them directly.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welnetra.mobile.fragments.IDataClient;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.ITourClient;
import com.welnetra.mobile.model.ITourClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

public class BaseView extends FrameLayout implements ITourClient, IStageClient, IDataClient, IEventDispatcher {

    /**
     * Non-null exactly while this view is registered with the Tracker. The same instance is passed
     * to add and remove, so removal finds the listener that was registered.
     */
    private MetricChangedHandler metricChangedHandler;
    private EventDispatcher eventDispatcher = new EventDispatcher();

    protected Tour tour;
    protected Stage stage;
    protected Object _data;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onDestroy() {
        setListenForMetricChanged(false);
    }

    /**
     * Repeated calls with the same flag do nothing, because each branch checks whether a handler
     * already exists, so at most one listener is registered per view. A view that turns listening
     * on must reach onDestroy or pass false. Otherwise its handler, an inner class that holds this
     * view, stays registered with the Tracker singleton.
     */
    public void setListenForMetricChanged(Boolean listen) {
        if(listen && metricChangedHandler == null) {
            metricChangedHandler = new MetricChangedHandler();
            Tracker.getInstance().addEventListener("Tracker_MetricChanged", metricChangedHandler);
        } else if(!listen && metricChangedHandler != null) {
            Tracker.getInstance().removeEventListener("Tracker_MetricChanged", metricChangedHandler);
            metricChangedHandler = null;
        }
    }

    /**
     * Empty hook for subclasses. While listening is on, the handler calls it on every
     * Tracker_MetricChanged event.
     */
    protected void metricChanged() {
    }

    private class MetricChangedHandler implements IEventListener {
        public void handleEvent(Event event) {
            metricChanged();
        }
    }

    /**
     * Events raised here go only to listeners added through this view's own addEventListener, not
     * to the Tracker.
     */
    protected void dispatchEvent(String event) {
        eventDispatcher.dispatchEvent(event);
    }

    protected void dispatchEvent(Event event) {
        eventDispatcher.dispatchEvent(event);
    }

    public void addEventListener(String eventName, IEventListener listener) {
        eventDispatcher.addEventListener(eventName, listener);
    }

    public void removeEventListener(String eventName, IEventListener listener) {
        eventDispatcher.removeEventListener(eventName, listener);
    }

    public void useTour(boolean refresh) {
        ITourClientUtils.useTour(this, refresh);
    }

    public void useTodayStage(boolean refresh) {
        IStageClientUtils.useTodaysStage(this, refresh);
    }

    public void useTodaysStageOrFirst(boolean refresh) {
        IStageClientUtils.useTodaysStageOrFirst(this, refresh);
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

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Object getData() { return _data; }

    public void setData(Object data) { this._data = data; }

    // Resources
    public String getResourceString(int resource, String val) {
        return StringUtils.getResourceString(resource, val);
    }

    public String getResourceString(int resource) {
        return StringUtils.getResourceString(resource);
    }

    protected String getResourceString(int resource, String val1, String val2) {
        return StringUtils.getResourceString(resource, val1, val2);
    }

    protected String getResourceString(int resource, String val, long value) {
        return StringUtils.getResourceString(resource, val, value);
    }

    protected String getResourceString(int resource, String[] vals, String[] strings) {
        return StringUtils.getResourceString(resource, vals, strings);
    }

    public String getResourceString(String resource) {
        return StringUtils.getResourceString(resource);
    }

    public String getResourceString(String resource, String val) {
        return StringUtils.getResourceString(resource, val);
    }

    /**
     * Disabled views are drawn at half opacity as a visual cue, and enabled ones are fully opaque.
     */
    public void setEnabled(View view, Boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, 3 at density 1.5
     * gives 4.5 and returns 4. If the density lookup throws, the value is returned unscaled
     * instead of propagating the exception.
     */
    protected int scaleInt(float value) {
        float density;
        try {
            density = ResourceUtils.getDensity();
        } catch(Exception ex) {
            return (int)value;
        }
        return (int)((float) value * density);
    }

    /**
     * Same conversion as scaleInt without truncation, so 3 at density 1.5 returns 4.5. A failing
     * density lookup again returns the input unchanged.
     */
    protected float scale(float value) {
        float density;
        try {
            density = ResourceUtils.getDensity();
        } catch(Exception ex) {
            return value;
        }
        return value * density;
    }

}
