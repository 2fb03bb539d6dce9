/*
 * Holds the display and navigation data for one row shown by BaseArrayAdapter: texts, an image as
 * a Drawable or resource id, state flags and the detail screen to open. Every constructor chains
 * to the thirteen-argument one, the only constructor that assigns fields; arguments a shorter
 * constructor lacks become null or 0. No constructor sets isSegmentHeader, isDisabled, isFaded,
 * backgroundColor or detailClassName, so they keep false, 0 or null unless assigned afterwards.
 * The segmentHeader factories set isSegmentHeader after construction.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.util.event.EventDispatcher;

public class BaseArrayAdapterItem {

    /**
     * Lets an item decide its own search match. BaseArrayAdapter calls it instead of the default
     * title match and passes the lowercased filter text as the second argument.
     */
    public interface IncludeItemInSearchHandler {
        boolean includeItemInSearch(BaseArrayAdapterItem item, String searchTerms);
    }

    /**
     * A title of "-" makes BaseArrayAdapter draw a divider instead of a row. Index and value fill
     * side columns, and a non-empty index moves the image into the small icon slot.
     */
    public String title, subtitle, value, index, navigationTag;
    /**
     * Used only when image is null; values of 0 or below mean no image.
     */
    public int imageResourceId;
    public Drawable image;
    /**
     * In the adapter, headers get the header background and title colour, and disabled items are
     * not clickable and use the disabled title colour. Faded items are drawn at half opacity.
     */
    public boolean isSegmentHeader, isDisabled, isFaded;
    /**
     * A non-null detailClass also makes a segment header clickable in BaseArrayAdapter.isEnabled.
     */
    public Class<?> detailClass;
    public String detailTitle;
    public Object detailData;
    /**
     * The default of 0 is applied as a transparent background, and headers ignore this value.
     */
    public int backgroundColor;
    public String detailClassName;
    public IncludeItemInSearchHandler includeItemInSearchHandler;
    public EventDispatcher detailUpdateObject;
    public String detailUpdateEvent;

    /**
     * A plain header with no detail class, so the adapter treats it as not clickable.
     */
    public static BaseArrayAdapterItem segmentHeader(String title, String subtitle) {
        BaseArrayAdapterItem item = new BaseArrayAdapterItem(title, subtitle, null, null, null, 0, null, null, null, null, null);
        item.isSegmentHeader = true;
        return item;
    }

    /**
     * A header that leads somewhere: the value column shows "❯" and the detail class makes the
     * adapter treat the row as enabled.
     */
    public static BaseArrayAdapterItem segmentHeader(String title, String subtitle, Class<?> detailClass, Object detailData, EventDispatcher detailUpdateObject, String detailUpdateEvent) {
        BaseArrayAdapterItem item = new BaseArrayAdapterItem(title, subtitle, "❯", null, null, 0, detailClass, detailData, null, detailUpdateObject, detailUpdateEvent);
        item.isSegmentHeader = true;
        return item;
    }

    public BaseArrayAdapterItem(String title) {
        this(title, null, null, null, null, 0, null, null, null, null, null);
    }

    public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass) {
        this(title, null, null, null, null, imageResourceId, detailClass, null, null, null, null);
    }

    public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass, Object detailData) {
        this(title, null, null, null, null, imageResourceId, detailClass, detailData, null, null, null);
    }

    public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass, Object detailData, String navigationTag) {
        this(title, null, null, null, null, imageResourceId, detailClass, detailData, null, null, null, navigationTag);
    }

    public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass, Object detailData, EventDispatcher detailUpdateObject, String detailUpdateEvent) {
        this(title, null, null, null, null, imageResourceId, detailClass, detailData, null, detailUpdateObject, detailUpdateEvent);
    }

    public BaseArrayAdapterItem(String title, String subtitle, Class<?> detailClass, Object detailData, String detailTitle) {
        this(title, subtitle, null, null, null, 0, detailClass, detailData, detailTitle, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, int imageResourceId) {
        this(title, subtitle, null, null, null, imageResourceId, null, null, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, int imageResourceId, Class<?> detailClass, Object detailData) {
        this(title, subtitle, null, null, null, imageResourceId, detailClass, detailData, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, Drawable image, Class<?> detailClass, Object detailData) {
        this(title, subtitle, null, null, image, 0, detailClass, detailData, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, Drawable image, Class<?> detailClass, Object detailData, String navigationTag) {
        this(title, subtitle, null, null, image, 0, detailClass, detailData, null, null, null, navigationTag);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, Drawable image, Class<?> detailClass, Object detailData) {
        this(title, subtitle, value, null, image, 0, detailClass, detailData, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value) {
        this(title, subtitle, value, null, null, 0, null, null, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, Drawable image) {
        this(title, subtitle, value, null, image, 0, null, null, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, String index) {
        this(title, subtitle, value, index, null, 0, null, null, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, Class<?> detailClass, Object detailData) {
        this(title, subtitle, value, null, null, 0, detailClass, detailData, null, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle) {
        this(title, subtitle, value, null, null, imageResourceId, detailClass, detailData, detailTitle, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent) {
        this(title, subtitle, value, null, null, imageResourceId, detailClass, detailData, detailTitle, detailUpdateObject, detailUpdateEvent);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, Class<?> detailClass, Object detailData, String detailTitle) {
        this(title, subtitle, value, index, image, 0, detailClass, detailData, detailTitle, null, null);
    }

    /**
     * Apart from the full constructor, this is the only one that sets includeItemInSearchHandler;
     * all others pass null for it.
     */
    public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, Class<?> detailClass, Object detailData, String detailTitle, IncludeItemInSearchHandler includeItemInSearchHandler) {
        this(title, subtitle, value, index, image, 0, detailClass, detailData, detailTitle, null, null, includeItemInSearchHandler, null);
    }

    /**
     * Eleven-argument form used by most shorter constructors. It passes null for both the search
     * handler and navigationTag.
     */
    public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent) {
        this(title, subtitle, value, index, image, imageResourceId, detailClass, detailData, detailTitle, detailUpdateObject, detailUpdateEvent, null, null);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent, String navigationTag) {
        this(title, subtitle, value, index, image, imageResourceId, detailClass, detailData, detailTitle, detailUpdateObject, detailUpdateEvent, null, navigationTag);
    }

    public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent, IncludeItemInSearchHandler includeItemInSearchHandler, String navigationTag) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.imageResourceId = imageResourceId;
        this.index = index;
        this.value = value;
        this.detailClass = detailClass;
        this.detailData = detailData;
        this.detailTitle = detailTitle;
        this.detailUpdateObject = detailUpdateObject;
        this.detailUpdateEvent = detailUpdateEvent;
        this.includeItemInSearchHandler = includeItemInSearchHandler;
        this.navigationTag = navigationTag;
    }

    /**
     * Returns title unchanged, so it is null when no title was given.
     */
    @Override public String toString() {
        return title;
    }
}
