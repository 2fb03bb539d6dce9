/*
 * Builds list rows for an Android ArrayAdapter. It reads BaseArrayAdapterItem entries directly and
 * gives any other element type empty or zero defaults. getView returns one of three row shapes: a
 * 1-pixel spacer, a thin divider for the title "-", or an inflated row that it fills through the
 * protected get* hooks, which subclasses can override to map their own types. getItem, and so
 * getView and isEnabled, reads the list back to front when reverseOrder is set. getFilter narrows
 * the shared objects list in place against a snapshot taken on first use, and keeps segment
 * headers in every result.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The type parameter is unrestricted, so each hook checks at run time whether the element is a
 * BaseArrayAdapterItem before reading its fields.
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Default row layout. getView fills in title, subtitle, index, icon, value and background only
     * for rows whose viewResource equals this value, or when useDefaultSetters is set.
     */
    public static int baseViewResource = R.layout.base_item_layout;

    public int viewResource;
    /**
     * Colour resource ids, resolved through ResourceUtils.getColor each time a title colour or
     * header background is needed. Changing them affects rows bound afterwards.
     */
    public int titleColorResource = R.color.base_item_title;
    public int headerBackgroundColorResource = R.color.base_item_header;
    public int headerTitleColorResource = R.color.base_item_header_text;
    public int disabledTitleColorResource = R.color.base_item_disabled_title;
    /**
     * When true, position 0 maps to the last element; see getItem.
     */
    public boolean reverseOrder = false;

    protected boolean allViewsAreSameType = true; //Assumes that all cells will be of the same type for better performance
    protected boolean useDefaultSetters = false; //Sometimes you need to change the appearance of the default cell (small/large right alignment...etc).

    /**
     * Class of the first row view inflated while allViewsAreSameType is true; recycled views of
     * any other class are dropped. It stays null when allViewsAreSameType is false, and then no
     * recycled view is ever reused.
     */
    private Class<?> convertViewType;
    /**
     * The same list handed to the ArrayAdapter constructor. The filter clears and refills it in
     * place, so after filtering it holds only the visible rows.
     */
    public List<T> objects;
    /**
     * Null until the first filtering pass, then a copy of objects taken at that moment. Every
     * later filter works from this copy, so items added to objects afterwards are not seen by the
     * filter.
     */
    public List<T> originalObjects;

    /**
     * Returns the item's navigationTag, or null for elements that are not BaseArrayAdapterItem.
     */
    public String getNavigationTag(T object) {
        String navigationTag = null;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            navigationTag = ((BaseArrayAdapterItem)object).navigationTag;
        }

        return navigationTag;
    }

    /**
     * The resource is kept as viewResource and compared against baseViewResource in getView to
     * decide whether the default setters run.
     */
    public BaseArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);

        this.viewResource = resource;
        this.objects = objects;
    }

    /**
     * Lets a custom layout opt into the default setters, which only reach views carrying the
     * base_item_* ids.
     */
    public BaseArrayAdapter(Context context, int resource, boolean _useDefaultSetters, List<T> objects) {
        super(context, resource, objects);

        this.viewResource = resource;
        this.useDefaultSetters = _useDefaultSetters;
        this.objects = objects;
    }

    public BaseArrayAdapter(Context context, List<T> objects) {
        this(context, baseViewResource, objects);
    }

    /**
     * Mirrors the index when reverseOrder is set: with 5 items, index 0 reads element 4 and index
     * 4 reads element 0.
     */
    public T getItem(int index) {
        int adjustedIndex = index;

        if (reverseOrder) {
            adjustedIndex = getCount() - index - 1;
        }

        return super.getItem(adjustedIndex);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View viewToReturn;
        T object;

        // Positions outside 0..count-1 take the else branch and get a full-width 1-pixel
        // placeholder instead of a lookup.
        if((position >= 0) && (position <= getCount() - 1)) {
            object = getItem(position);

            // A null element also becomes a 1-pixel spacer. Returning here skips the recycling
            // logic, so any recycled view passed in is ignored.
            if(object == null) {
                View view = new View(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                return view;
            }
            else if((getTitle(object) != null) && getTitle(object).equals("-")) {
                View view = new View(getContext());
                // Height is density times 1.5, truncated: a density of 2.0 gives 3 pixels, and 1.5
                // gives 2 (from 2.25).
                int viewHeight = (int)(ResourceUtils.getDensity() * 1.5);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
                view.setBackgroundColor(ResourceUtils.getColor(R.color.list_divider));
                return view;
            }
            else {
                // A recycled view is kept only if it is an instance of the recorded row class;
                // otherwise it is dropped and a fresh row is inflated. This keeps spacer and
                // divider Views from being bound as rows when the layout root is a different
                // class.
                boolean typeIsSame = (convertViewType != null) && (convertView != null) && convertViewType.isInstance(convertView);

                if(!typeIsSame) {
                    convertView = null;
                }

                // getView(parent) returns null when viewResource is not positive, and the final
                // else then returns a bare View.
                if(convertView == null) {
                    convertView = getView(parent);
                }

                if(convertView != null) {
                    // Faded items are drawn at half opacity. The same alpha goes to every text and
                    // image view below, so the whole row dims together.
                    float itemAlpha = getFaded(object) ? 0.5f : 1f;

                    // Records the row class once, from the first view that reaches this point.
                    if(allViewsAreSameType && (convertViewType == null)) {
                        convertViewType = convertView.getClass();
                    }

                    // Each block below runs in its own try, so a missing or differently typed view
                    // skips only that block. A cast failure is one example.
                    if((viewResource == baseViewResource) || useDefaultSetters) {
                        boolean hasIcon = false;

                        try {
                            TextView textView = (TextView)convertView.findViewById(R.id.base_item_title);

                            if(textView != null) {
                                String title = getTitle(object);

                                // A null or empty title clears the text, so a recycled row does
                                // not keep its previous title.
                                if((title != null) && (title.length() > 0)) {
                                    textView.setText(title);
                                }
                                else {
                                    textView.setText("");
                                }

                                int titleColor = getTitleColor(object);

                                // A colour of zero leaves the text colour unchanged. The default
                                // getTitleColor picks the header, disabled or normal colour, in
                                // that order.
                                if(titleColor != 0) {
                                    textView.setTextColor(titleColor);
                                }

                                textView.setAlpha(itemAlpha);
                            }
                        }
                        catch(Exception ex) {
                        }

                        try {
                            TextView textView = (TextView)convertView.findViewById(R.id.base_item_subtitle);

                            if(textView != null) {
                                SpannableString title = getSpannableSubtitle(object);

                                // A spannable subtitle from an override wins. Otherwise the plain
                                // subtitle is used, and an empty one hides the view with GONE so
                                // the row collapses to the title.
                                if(title != null) {
                                    textView.setText(title);
                                    textView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    String stringTitle = getSubtitle(object);

                                    if((stringTitle != null) && (stringTitle.length() > 0)) {
                                        textView.setText(stringTitle);
                                        textView.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        textView.setText("");
                                        textView.setVisibility(View.GONE);
                                    }
                                }

                                textView.setAlpha(itemAlpha);
                            }
                        }
                        catch(Exception ex) {
                        }

                        try {
                            TextView indexTextView = (TextView)convertView.findViewById(R.id.base_item_index);

                            if(indexTextView != null) {
                                String indexText = getIndex(object);

                                if((indexText != null) && (indexText.length() > 0)) {
                                    indexTextView.setText(indexText);
                                    // A non-empty index counts as an icon. It moves the image into
                                    // the small icon slot and keeps the left box visible.
                                    hasIcon = true;
                                }
                                else {
                                    indexTextView.setText("");
                                }

                                indexTextView.setAlpha(itemAlpha);
                            }
                        }
                        catch(Exception ex) {
                        }

                        try {
                            // The slots swap with hasIcon. With an index, the image goes to
                            // base_item_icon_small and base_item_icon is hidden; without one, it
                            // goes to base_item_icon.
                            ImageView imageView = (ImageView)convertView.findViewById(hasIcon ? R.id.base_item_icon_small : R.id.base_item_icon);
                            ImageView otherImageView = (ImageView)convertView.findViewById(hasIcon ? R.id.base_item_icon : R.id.base_item_icon_small);

                            // Both slots must exist in the layout, or this block changes neither.
                            if((imageView != null) && (otherImageView != null)) {
                                Drawable image = getImage(object);

                                if(image != null) {
                                    imageView.setImageDrawable(image);
                                    imageView.setVisibility(View.VISIBLE);
                                    hasIcon = true;

                                    otherImageView.setImageDrawable(null);
                                    otherImageView.setVisibility(View.GONE);
                                }
                                else {
                                    // Without an image, both slots are cleared and hidden so
                                    // recycled rows do not keep an old icon.
                                    imageView.setImageDrawable(null);
                                    imageView.setVisibility(View.GONE);

                                    otherImageView.setImageDrawable(null);
                                    otherImageView.setVisibility(View.GONE);
                                }

                                imageView.setAlpha(itemAlpha);
                                otherImageView.setAlpha(itemAlpha);
                            }
                        }
                        catch(Exception ex) {
                        }

                        try {
                            ViewGroup layout = (ViewGroup)convertView.findViewById(R.id.base_item_left_box);

                            if(layout != null) {
                                // The left box shows when there is an index or an image, and is
                                // collapsed otherwise.
                                layout.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
                            }

                            TextView textView = (TextView)convertView.findViewById(R.id.base_item_value);

                            if(textView != null) {
                                String title = getValue(object);

                                // The value text, such as the chevron on linked headers, is hidden
                                // with GONE when empty.
                                if((title != null) && (title.length() > 0)) {
                                    textView.setText(title);
                                    textView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    textView.setText("");
                                    textView.setVisibility(View.GONE);
                                }

                                textView.setAlpha(itemAlpha);
                            }
                        }
                        catch(Exception ex) {
                        }

                        try {
                            int backgroundColor = getBackgroundColor(object);

                            // Segment headers always use the header background colour and ignore
                            // the item's own backgroundColor. For other rows a colour of 0 is
                            // fully transparent, which also resets a recycled row.
                            if(getIsSegmentHeader(object)) {
                                convertView.setBackgroundColor(ResourceUtils.getColor(headerBackgroundColorResource));
                            }
                            else {
                                convertView.setBackgroundColor(backgroundColor);
                            }
                        }
                        catch(Exception ex) {
                        }

                        viewToReturn = convertView;
                    }
                    else {
                        // With a custom layout and useDefaultSetters false, the inflated view is
                        // not returned; an empty View is returned instead.
                        viewToReturn = new View(getContext());
                    }
                }
                else {
                    viewToReturn = new View(getContext());
                }
            }
        }
        else {
            View view = new View(getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            viewToReturn = view;
        }

        return viewToReturn;
    }

    /**
     * Inflates viewResource without attaching it to parent, as list adapters expect. A resource id
     * of 0 or less yields null.
     */
    protected View getView(ViewGroup parent) {
        if(viewResource > 0) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return layoutInflater.inflate(viewResource, parent, false);
        }
        else {
            return null;
        }
    }

    /**
     * Disabled items are never clickable. Segment headers are clickable only when they carry a
     * detailClass, such as those built by the six-argument BaseArrayAdapterItem.segmentHeader. The
     * position goes through getItem, so reverseOrder applies here too.
     */
    @Override public boolean isEnabled (int position) {
        boolean enabled;
        T object = getItem(position);

        if(getDisabled(object)) {
            enabled = false;
        }
        else if(getIsSegmentHeader(object) && !getHasDetailClass(object)) {
            enabled = false;
        }
        else {
            enabled = true;
        }

        return enabled;
    }

    /**
     * True only for a BaseArrayAdapterItem with a non-null detailClass.
     */
    private boolean getHasDetailClass(T object) {
        boolean hasDetailClass;

        if(BaseArrayAdapterItem.class.isInstance(object) && (((BaseArrayAdapterItem)object).detailClass != null)) {
            hasDetailClass = true;
        }
        else {
            hasDetailClass = false;
        }

        return hasDetailClass;
    }

    /**
     * Non-item elements get an empty title. getView shows it as blank text, and it is what the
     * default search receives.
     */
    protected String getTitle(T object) {
        String title;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            title = ((BaseArrayAdapterItem)object).title;
        }
        else {
            title = "";
        }

        return title;
    }

    /**
     * The header colour takes priority over the disabled colour, which takes priority over the
     * normal one. A disabled header therefore still uses the header colour.
     */
    protected int getTitleColor(T object) {
        int titleColor;

        if(getIsSegmentHeader(object)) {
            titleColor = ResourceUtils.getColor(headerTitleColorResource);
        }
        else {
            if(getDisabled(object)) {
                titleColor = ResourceUtils.getColor(disabledTitleColorResource);
            }
            else {
                titleColor = ResourceUtils.getColor(titleColorResource);
            }
        }

        return titleColor;
    }

    protected String getSubtitle(T object) {
        String subtitle;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            subtitle = ((BaseArrayAdapterItem)object).subtitle;
        }
        else {
            subtitle = "";
        }

        return subtitle;
    }

    /**
     * Always null here. An override can supply styled subtitle text, which getView prefers over
     * getSubtitle.
     */
    protected SpannableString getSpannableSubtitle(T object) {
        SpannableString subtitle = null;
        return subtitle;
    }

    /**
     * Returns 0 for non-items, which getView applies as a transparent background.
     */
    protected int getBackgroundColor(T object) {
        int backgroundColor;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            backgroundColor = ((BaseArrayAdapterItem)object).backgroundColor;
        }
        else {
            backgroundColor = 0;
        }

        return backgroundColor;
    }

    protected String getValue(T object) {
        String value;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            value = ((BaseArrayAdapterItem)object).value;
        }
        else {
            value = "";
        }

        return value;
    }

    protected String getIndex(T object) {
        String index;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            index = ((BaseArrayAdapterItem)object).index;
        }
        else {
            index = "";
        }

        return index;
    }

    /**
     * An explicit Drawable takes precedence. Only when it is null is imageResourceId looked up,
     * and ids of 0 or below give no image.
     */
    protected Drawable getImage(T object) {
        Drawable image = null;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            image = ((BaseArrayAdapterItem)object).image;
        }

        if(image == null) {
            int imageResourceId = getImageResourceId(object);

            if(imageResourceId > 0) {
                image = ResourceUtils.getResourceDrawable(imageResourceId);
            }
        }

        return image;
    }

    protected int getImageResourceId(T object) {
        int imageResourceId;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            imageResourceId = ((BaseArrayAdapterItem)object).imageResourceId;
        }
        else {
            imageResourceId = 0;
        }

        return imageResourceId;
    }

    protected boolean getIsSegmentHeader(T object) {
        boolean isSegmentHeader;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            isSegmentHeader = ((BaseArrayAdapterItem)object).isSegmentHeader;
        }
        else {
            isSegmentHeader = false;
        }

        return isSegmentHeader;
    }

    protected boolean getDisabled(T object) {
        boolean isDisabled;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            isDisabled = ((BaseArrayAdapterItem)object).isDisabled;
        }
        else {
            isDisabled = false;
        }

        return isDisabled;
    }

    protected boolean getFaded(T object) {
        boolean isFaded;

        if(BaseArrayAdapterItem.class.isInstance(object)) {
            isFaded = ((BaseArrayAdapterItem)object).isFaded;
        }
        else {
            isFaded = false;
        }

        return isFaded;
    }

    /**
     * A per-item handler, when set, decides alone. Otherwise getSearchTerms (the title by default)
     * goes with the filter text to StringUtils.subwordStartsWithStringInsensitive, and null terms
     * exclude the item. The filter text arrives already lowercased.
     */
    protected boolean includeItemInSearch(T object, String lowercaseFilterString) {
        boolean include;
        String searchTerms;

        if(BaseArrayAdapterItem.class.isInstance(object) && (((BaseArrayAdapterItem)object).includeItemInSearchHandler != null)) {
            include = ((BaseArrayAdapterItem)object).includeItemInSearchHandler.includeItemInSearch((BaseArrayAdapterItem)object, lowercaseFilterString);
        }
        else if((searchTerms = getSearchTerms(object)) != null) {
            include = StringUtils.subwordStartsWithStringInsensitive(searchTerms, lowercaseFilterString);
        }
        else {
            include = false;
        }

        return include;
    }

    protected String getSearchTerms(T object) {
        return getTitle(object);
    }

    /**
     * A new Filter is built on each call, and all of them share objects and originalObjects
     * through the adapter.
     */
    @Override public Filter getFilter() {
        Filter filter = new Filter() {
            // Filter runs this on a worker thread, while publishResults runs on the UI thread.
            @Override protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<T> matches = new ArrayList();

                // The snapshot is taken under the lock on objects, and only on the first filtering
                // pass; later passes reuse it.
                synchronized(objects) {
                    if(originalObjects == null) {
                        originalObjects = new ArrayList(objects);
                    }
                }

                if((constraint != null) && (constraint.length() > 0)) {
                    String filterSeq = constraint.toString().toLowerCase();

                    for(T object : originalObjects) {
                        // Segment headers are always kept, so a search leaves every section header
                        // in place even when none of its items match.
                        if(BaseArrayAdapterItem.class.isInstance(object) && ((BaseArrayAdapterItem)object).isSegmentHeader) {
                            matches.add(object);
                        }
                        else if(includeItemInSearch(object, filterSeq)) {
                            matches.add(object);
                        }
                    }
                }
                else {
                    // A null or empty constraint restores the full snapshot.
                    matches.addAll(originalObjects);
                }

                FilterResults result = new FilterResults();
                result.values = matches;
                result.count = matches.size();
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the contents of the shared list rather than the list itself, so
                // ArrayAdapter, which holds the same reference, sees the result.
                objects.clear();
                objects.addAll((ArrayList<T>)results.values);

                // An empty result invalidates the data set instead of reporting a change.
                if(results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return filter;
    }
}
