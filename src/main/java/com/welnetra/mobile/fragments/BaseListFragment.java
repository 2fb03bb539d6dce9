/*
 * Hosts a scrollable list of items with an optional search bar above it, a progress spinner shown
 * in place of the list until an adapter arrives, and an empty-state text. Callers either add items
 * with addItem and then call doneAddingItems, or call setListAdapter directly. The adapter,
 * reverse-order flag, search text and empty text can all be set before the view exists; ensureList
 * applies them once the view is created. A tap, or a matching segment of a navigation path, opens
 * a detail Activity or pushes a detail Fragment. The detail target is chosen from the item's
 * settings first and then from this fragment's defaults, and any remaining path is passed on to
 * the new screen.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.SearchBarView;

import java.util.ArrayList;

/**
 * Implements INavigateToPathHandler so that a path can select a row by its navigation tag and pass
 * the rest of the path on to whatever screen that row opens.
 */
public class BaseListFragment
       extends BaseFragment
   implements INavigateToPathHandler
{
    /**
     * When a tapped item has no detailTitle, true passes the item's own title to an ITitleClient
     * detail; false passes no title in that case.
     */
    public boolean useItemTitleAsDetailTitle = true;

    // for the list ...

    public static final String disclosureIcon = "\u276F";

    /**
     * Fragment-wide default detail target, used only when the tapped item has no detailClass of
     * its own.
     */
    public Class<?> detailClass;
    /**
     * Resolved with Class.forName only when neither the item nor this fragment supplies a Class
     * object; the item's name is tried before this one.
     */
    public String detailClassName;
    /**
     * Default event name and dispatcher given to a BaseFragment detail through setUpdateEvent.
     * Each is resolved separately, item first, and nothing is set unless both end up non-null.
     */
    public String detailUpdateEvent;
    public EventDispatcher detailUpdateObject;

    /**
     * When true, onListItemClick returns at once, so path navigation is blocked as well as taps.
     */
    public boolean disableClicks;

    /**
     * Stays null until the first addItem call; removeAllItems empties it but keeps the same list
     * object.
     */
    protected ArrayList<BaseArrayAdapterItem> items = null;

    protected boolean reverseOrder = false;
    /**
     * Copies the flag to the current adapter if it is a BaseArrayAdapter. setListAdapter copies it
     * to later adapters, so the order holds whether this is called before or after the adapter is
     * set.
     */
    public    void setReverseOrder(boolean reverseOrder)
    {
        this.reverseOrder = reverseOrder;

        if((mAdapter != null) && BaseArrayAdapter.class.isInstance(mAdapter))
            ((BaseArrayAdapter)mAdapter).reverseOrder = this.reverseOrder;
    }

    // for search ..

    protected boolean searchIsActive = false;
    /**
     * True while the search box holds at least one character; the search bar's text-changed
     * listener updates it.
     */
    public    boolean getSearchIsActive() { return(searchIsActive); }

    protected boolean showSearchBar = false;

    @Override
    protected void updateSearchHintText()
    {
        // Also called during view creation, so a hint set before the search bar existed is applied
        // then.
        if(mSearchView == null) return;
        mSearchView.setHint(mSearchHintText);
    }

    @Override
    protected void updateSearchMagicImageAndText()
    {
        // Called again from onCreateContentView for the same reason as the hint.
        if(mSearchView == null) return;
        mSearchView.setMagicImageAndText(mSearchMagicImage, mSearchMagicText);
    }

    @Override
    protected boolean searchBarVisible()
    {
        return(showSearchBar);
    }

    @Override
    protected void showSearchBar()
    {
        // Before the view exists, this only sets the showSearchBar flag so the view applies it later.
        if(mSearchView == null) { showSearchBar = true; return; }
        showSearchBarInternal(true);
    }

    @Override
    protected void hideSearchBar()
    {
        // Before the view exists this does nothing and leaves the flag as it is. Otherwise the
        // text is cleared before the bar is hidden, so the old query is not left in the box.
        if(mSearchView == null) return;
        mSearchView.setText("");
        showSearchBarInternal(false);
    }

    private void showSearchBarInternal(boolean showIt)
    {
        showSearchBar = showIt;
        updateSearchViews();
    }

    private void updateSearchViews()
    {
        if(mSearchView == null) return;
        // GONE rather than INVISIBLE, so the list below takes back the bar's height.
        mSearchView.setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
    }

    // For Force Clearing all items
    public void removeAllItems()
    {
        // Setting a null adapter also clears mAdapter, so the next adapter counts as the first one
        // in setListAdapter.
        if(items != null)
        {
            items.clear();
                setListAdapter(null);
        }
    }

    // for adding items to the list ...

    public void addItem(int titleRId,
                        String description,
                        String detailTitle,
                        int    imageLevel,
                        Class  <?>detailClass,
                        Object extraObject,
                        String detailClassName)
    {
        // Resolves the string resource, then uses the String overload; the new item has no
        // navigation tag.
        addItem(getResourceString(titleRId),
                description,
                detailTitle,
                imageLevel,
                detailClass,
                extraObject,
                detailClassName);
    }

    public void addItem(String title,
                        String content,
                        String detailTitle,
                        int    imageLevel,
                        Class  <?>detailClass,
                        Object extraObject,
                        String detailClassName)
    {
        // Lazily creates the backing list; items are only collected here and appear after
        // doneAddingItems.
        if(items == null) items = new ArrayList<>();

        items.add(new BaseArrayAdapterItem(title,
                                           content,
                                           detailTitle,
                                           imageLevel,
                                           detailClass,
                                           extraObject,
                                           detailClassName));
    }

    public void addItem(String title,
                        String content,
                        String detailTitle,
                        int    imageLevel,
                        Class  <?>detailClass,
                        Object extraObject,
                        String detailClassName,
                        String navigationTag)
    {
        if(items == null) items = new ArrayList<>();

        BaseArrayAdapterItem item = new BaseArrayAdapterItem(title,
                                                             content,
                                                             detailTitle,
                                                             imageLevel,
                                                             detailClass,
                                                             extraObject,
                                                             detailClassName);

        // navigateToPath compares this tag, as read by adapter.getNavigationTag, with the head of
        // the path.
        item.navigationTag = navigationTag;

        items.add(item);
    }

    /**
     * Wraps the collected items in a new BaseArrayAdapter and installs it, which also retries any
     * deferred navigation path.
     */
    public void doneAddingItems()
    {
        // Without an activity there is no context for the adapter; the items are kept and a later
        // call can still install them.
        if(getActivity() == null)
            return;

        if(items != null)
            setListAdapter(new BaseArrayAdapter<>(getActivity(), items));
    }

    /**
     * Used to post the focus request after ensureList; the pending post is removed in
     * onDestroyView.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mRequestFocus = new Runnable()
    {
        public void run()
        {
            // Runs after ensureList has wired the list, telling the list that it can now take
            // focus.
            mList.focusableViewAvailable(mList);
        }
    };

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // Forwards taps with no path, so no path is passed on to the detail screen.
            onListItemClick((ListView)parent, v, position, id, null);
        }
    };

    /**
     * Finds the target class in this order: the item's Class, the fragment's Class, the item's
     * class name, the fragment's class name. Activity targets are started with an Intent, and
     * every other target is created and pushed as a Fragment. Any exception along the way, such as
     * an unknown class name, a failed instantiation or a class that is not a Fragment, is logged
     * and the tap is ignored.
     */
    public void onListItemClick(ListView l,
                                View         v, // may be null ...
                                int          position,
                                long         id,
                                String       deferredNavigateToPathPath)
    {
        if(disableClicks) return;

        try
        {
            // item is null when the adapter holds objects other than BaseArrayAdapterItem. The
            // lookups below then fall back to the fragment defaults and to the raw row object.
            BaseArrayAdapterItem item = (BaseArrayAdapterItem.class.isInstance(l.getItemAtPosition(position))
                                      ?  (BaseArrayAdapterItem)l.getItemAtPosition(position)
                                      : null);

            Class <?>detailClass = ((item != null) && (item.detailClass != null)
                                 ?  item.detailClass
                                 :  this.detailClass);

            if(detailClass == null)
            {
                // Did we get passed the class name ?

                String detailClassName = ((item != null) && (item.detailClassName != null)
                                       ?  item.detailClassName
                                       :  this.detailClassName);

                // If so, and we found it, attempt to recover the class ...

                if(detailClassName != null)
                    detailClass = Class.forName(detailClassName);
            }

            // Check for an activity ...

            if(detailClass != null)
            {
                // Only Activity subclasses are launched by Intent; any other class must be a
                // Fragment, or the cast below throws and the catch logs it.
                if(Activity.class.isAssignableFrom(detailClass))
                {
                    // The optional "path" extra lets the started activity continue the navigation
                    // on its own.
                    Intent intent = new Intent(this.getActivity().getApplicationContext(), detailClass);

                    // pass path to activity, so it can use it if it likes ...

                    if(deferredNavigateToPathPath != null)
                        intent.putExtra("path", deferredNavigateToPathPath);

                    getActivity().startActivity(intent);
                }

                else
                {
                    // newInstance needs an accessible no-argument constructor; otherwise it
                    // throws, and the catch below logs that.
                    Fragment fragment = (Fragment)detailClass.newInstance();

                    // Pass via data object ...

                    if(IDataClient.class.isInstance(fragment))
                    {
                        // For a BaseArrayAdapterItem only its detailData is passed, and setData is
                        // skipped when that is null; for any other row the row object itself is
                        // the data.
                        Object data = ((item != null)
                                    ?  item.detailData
                                    :  l.getItemAtPosition(position));

                        if(data != null)
                            ((IDataClient)fragment).setData(data);
                    }

                    if(ITitleClient.class.isInstance(fragment))
                    {
                        // Precedence: detailTitle, then title if useItemTitleAsDetailTitle is set,
                        // else none. Example: title "Accounts", detailTitle null, flag true gives
                        // "Accounts"; with the flag false, setTitle is never called.
                        String title = ((item != null) && (item.detailTitle != null)
                                     ?  item.detailTitle
                                     :  ((useItemTitleAsDetailTitle && (item != null))
                                      ?  item.title
                                      :  null));

                        if(title != null)
                            ((ITitleClient)fragment).setTitle(title);
                    }

                    // Set delegate for event updates ...

                    EventDispatcher detailUpdateObject = item != null && item.detailUpdateObject != null ? item.detailUpdateObject : this.detailUpdateObject;
                    String          detailUpdateEvent  = item != null && item.detailUpdateEvent  != null ? item.detailUpdateEvent  : this.detailUpdateEvent;

                    // The three nested checks act as one condition: a BaseFragment detail with
                    // both a dispatcher and an event name. The two values may come from different
                    // sources, for example the item's dispatcher with this fragment's event name.
                    if(BaseFragment.class.isInstance(fragment))
                    if(detailUpdateObject != null)
                    if(detailUpdateEvent  != null)
                      ((BaseFragment)fragment).setUpdateEvent(
                                                 detailUpdateObject,
                                                 detailUpdateEvent);

                    // push it and let it hit the screen ...

                    pushFragment(fragment);

                    //if we have a path pass it in
                    if(deferredNavigateToPathPath != null)
                    {
                        // Called after pushFragment, so the new fragment gets the rest of the path
                        // and can match it or defer it in turn.
                        if(fragment instanceof INavigateToPathHandler)
                            ((INavigateToPathHandler)fragment).navigateToPath(deferredNavigateToPathPath);
                    }
                }
            }
        }

        catch (Exception e)
        {
            // Failures are only logged; nothing is shown to the user and the list stays as it was.
            LogUtils.log(e.toString());
        }
    }

    /**
     * Makes the current adapter re-read its data without replacing it, for items that were changed
     * in place. Exceptions are ignored.
     */
    public void refreshListUsingSameAdapter()
    {
        try
        {
        if(mAdapter != null)
        if(mAdapter instanceof BaseAdapter)
            ((BaseAdapter)mAdapter).notifyDataSetChanged();
        }

        catch (Exception e){}
    }

    @Override
    public void navigateToPath(String deferredNavigateToPathPath)
    {
        // The base class decides whether this fragment is not yet ready to handle the path; if so,
        // it returns without trying.
        if(needToWaitNavigateToPath(deferredNavigateToPathPath))
        {
            LogUtils.log("Deferring: " + deferredNavigateToPathPath);
            return;
        }

        LogUtils.log("Trying: " + deferredNavigateToPathPath);

        // Only the first path segment is matched here; navigateToPathTail supplies the remainder
        // passed to the opened screen.
        String path = StringUtils.navigateToPathHead(deferredNavigateToPathPath);

        // With no head, or an adapter that is not a BaseArrayAdapter, nothing is matched and
        // nothing is stored for later.
        if(path != null)
        if(getListAdapter() instanceof BaseArrayAdapter)
        {
            BaseArrayAdapter adapter = (BaseArrayAdapter)getListAdapter();

            // Scans rows in adapter order; the first tag that equals the head, ignoring case,
            // wins.
            for(int i=0; i<adapter.getCount(); i++)
            {
                BaseArrayAdapterItem item = (BaseArrayAdapterItem)adapter.getItem(i);

                String tag = adapter.getNavigationTag(item);

                if(tag != null)
                if(tag.equalsIgnoreCase(path))
                {
                    LogUtils.log("Found: " + deferredNavigateToPathPath);
                    // Simulates a tap on row i with no view and id 0, passing the rest of the path
                    // to the detail screen.
                    this.onListItemClick(getListView(), null, i,0l,StringUtils.navigateToPathTail(deferredNavigateToPathPath));
                    return;
                }
            }

            // We found nothing, we need to wait for a possible future add ...

            super.deferredNavigateToPathPath = deferredNavigateToPathPath;
            // The path is stored in the base class; setListAdapter calls
            // tryDeferredNavigateToPath, so it is tried again when a new adapter arrives.
            LogUtils.log("Deferring: " + deferredNavigateToPathPath);
        }
    }

    @Override
    public void onDestroy()
    {
        // Detaches and drops the adapter before the base class tears down.
        setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Fixed ids given to the views built in onCreateContentView so that ensureList can find them
     * again with findViewById.
     */
    static final int INTERNAL_EMPTY_ID                 = 0x00ff0001;
    static final int INTERNAL_PROGRESS_CONTAINER_ID    = 0x00ff0002;
    static final int INTERNAL_LIST_CONTAINER_ID        = 0x00ff0003;
    static final int INTERNAL_MESSAGE_ID               = 0x00ff0004;

    /**
     * mLastSearch outlives the view and is put back into each new search bar, so a query survives
     * view recreation.
     */
    SearchBarView    mSearchView;
    String           mLastSearch;

    /**
     * These view references are set by ensureList and cleared in onDestroyView; a non-null mList
     * means the wiring is done.
     */
    ListView         mList;
    View             mEmptyView;
    TextView         mStandardEmptyView;
    View             mProgressContainer;
    View             mListContainer;

    /**
     * mEmptyText is the text currently applied to the standard empty view; mPendingEmptyText holds
     * text set before the view existed.
     */
    CharSequence     mEmptyText;
    CharSequence     mPendingEmptyText;

    /**
     * True when the list container is visible and the progress container is hidden.
     */
    boolean          mListShown;

    /**
     * May be set before the list exists; ensureList then installs it on the new list.
     */
    ListAdapter      mAdapter;

    /**
     * Builds a FrameLayout with two full-size children: a hidden, centred progress container, and
     * a list container. The list container holds the centred empty TextView and a vertical layout
     * with the search bar above the ListView.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create content ...

        FragmentActivity context = getActivity();

            // Create view that has progress (hidden) and list always live and
            // initially available to the user.

            // Actual content view is a progress container(*) and a list container.
            // The list and progress are inverse of one another.

            FrameLayout frameLayout = new FrameLayout(context);

                // (*) The progress container is used to
                // show the progress bar pending for the
                // adapter.

                LinearLayout progressLayout = new LinearLayout(context);
                progressLayout.setId(INTERNAL_PROGRESS_CONTAINER_ID);
                progressLayout.setOrientation(LinearLayout.VERTICAL);
                progressLayout.setVisibility(View.GONE);
                progressLayout.setGravity(Gravity.CENTER);

                    // Large indeterminate spinner shown while no adapter is installed.
                    ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
                    progressLayout.addView(progressBar, new FrameLayout.LayoutParams(
                                                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                            ViewGroup.LayoutParams.WRAP_CONTENT));

                frameLayout.addView(progressLayout, new FrameLayout.LayoutParams(
                                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                                        ViewGroup.LayoutParams.MATCH_PARENT));

                FrameLayout listContainer = new FrameLayout(context);
                listContainer.setId(INTERNAL_LIST_CONTAINER_ID);

                    TextView tv = new TextView(getActivity());
                    tv.setId(INTERNAL_EMPTY_ID);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(16f);

                    FrameLayout.LayoutParams emptyLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                        Gravity.CENTER);
                    // Side margins keep a long empty message away from the screen edges while it
                    // stays centred.
                    emptyLayout.setMargins(100, 40, 100, 40);

                listContainer.addView(tv, emptyLayout);
                    LinearLayout vlayout = new LinearLayout(context);
                    vlayout.setOrientation(LinearLayout.VERTICAL);
                        mSearchView = new SearchBarView(context);
                        vlayout.addView(mSearchView,
                                        new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                        mSearchView.setTextChangedListener(new IEventListener()
                                                               {
                                                                   @Override
                                                                   public void handleEvent(Event event)
                                                                   {
                                                                       // Each text change filters the adapter with the new
                                                                       // query; only ArrayAdapter subclasses are filtered,
                                                                       // and other adapters ignore the search.
                                                                       mLastSearch    = (String)event.data;
                                                                       searchIsActive = (mLastSearch != null) && (mLastSearch.length() > 0);

                                                                       if(mAdapter != null)
                                                                       if(ArrayAdapter.class.isInstance(mAdapter))
                                                                       {
                                                                           ((ArrayAdapter)mAdapter).getFilter().filter(mLastSearch);
                                                                       }
                                                                   }
                                                               });

                        mSearchView.setCancelListener(new IEventListener()
                                                          {
                                                              @Override
                                                              public void handleEvent(Event event)
                                                              {
                                                                  // The bar's cancel action clears the query and hides
                                                                  // the bar.
                                                                  hideSearchBar();
                                                              }
                                                          });

                        // Restores the query from the previous view, if any.
                        mSearchView.setText(mLastSearch);

                        // Applies visibility, hint and magic image and text that may have been set
                        // before this view existed.
                        updateSearchViews();
                        updateSearchHintText();
                        updateSearchMagicImageAndText();

                        ListView     list = new ListView(getActivity());
                        // ensureList finds the list by android.R.id.list, so this id must stay.
                        list.setId(android.R.id.list);
                        list.setDrawSelectorOnTop(false);
                        // Height 0 with weight 1 lets the list fill all the height left under the
                        // search bar.
                        vlayout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    listContainer.addView(vlayout, new FrameLayout.LayoutParams(
                                                              ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.MATCH_PARENT));

                frameLayout.addView(listContainer, new FrameLayout.LayoutParams(
                                                                   ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.MATCH_PARENT));

           frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                                                      ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.MATCH_PARENT));

           return (frameLayout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The view is attached by now, so ensureList can find the built views and apply any stored
        // adapter and empty text.
        ensureList();
    }

    @Override
    public void onDestroyView()
    {
        // Removes the pending focus post and drops all view references, so ensureList rebuilds
        // them for the next view. mAdapter is kept and is reinstalled then.
        mHandler.removeCallbacks(mRequestFocus);
        mList = null;
        mListShown = false;
        mListContainer = null;
        mProgressContainer = null;
        mEmptyView = mStandardEmptyView = null;
        super.onDestroyView();
    }

    /**
     * Always stores the adapter and copies reverseOrder to it. Once a list exists, it attaches the
     * adapter, shows the list when this is the first adapter, and retries any deferred navigation
     * path.
     */
    public void setListAdapter(ListAdapter adapter)
    {
        boolean hadAdapter = mAdapter != null;

        if((adapter != null) && BaseArrayAdapter.class.isInstance(adapter))
            ((BaseArrayAdapter)adapter).reverseOrder = reverseOrder;

        mAdapter = adapter;

        if(mList != null)
        {
            mList.setAdapter(adapter);

            // Replacing one adapter with another does not re-run the show step; animation is used
            // only when the view is attached to a window.
            if(!mListShown && !hadAdapter)
            {
                // The list isn't shown yet and we have now been given
                // an adapter, so show the list.

                setListShown(true, getView().getWindowToken() != null);
            }

            tryDeferredNavigateToPath();
        }
}

    /**
     * This getter and the ones below call ensureList, so they throw IllegalStateException if the
     * view has not been created.
     */
    public void setSelection(int position)
    {
        ensureList();
        mList.setSelection(position);
    }

    public int getSelectedItemPosition()
    {
        ensureList();
        return (mList.getSelectedItemPosition());
    }

    public long getSelectedItemId()
    {
        ensureList();
        return (mList.getSelectedItemId());
    }

    public ListView getListView()
    {
        ensureList();
        return (mList);
    }

    public void setEmptyText(int id)
    {
        setEmptyText(getResourceString(id));
    }

    /**
     * Before the view exists, the text is stored and ensureList applies it later. After that, the
     * standard empty TextView is attached to the list only the first time a text is set.
     */
    public void setEmptyText(CharSequence text)
    {
        // If the view hasn't been created yet, keep the text for later ...

        if(getView() == null)
        { mPendingEmptyText = text; return; }

        ensureList();

        // Only the built-in empty TextView can show this text; a layout without it cannot use this
        // method.
        if(mStandardEmptyView == null)
            throw new IllegalStateException("Can't be used with a custom content view");

        // Set the text

        mStandardEmptyView.setText(text);

        // If not current using the text, show it ...

        if(mEmptyText == null)
            mList.setEmptyView(mStandardEmptyView);

        // Also track the text ...

        mEmptyText = text;
    }

    public void setListShown(boolean shown)
    {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown)
    {
        setListShown(shown, false);
    }

    /**
     * Swaps between the progress and list containers, with a fade when animate is set, and returns
     * at once when the state is unchanged. Only the built-in layout has a progress container.
     */
    private void setListShown(boolean shown, boolean animate)
    {
        ensureList();

            if(mProgressContainer == null)
                throw new IllegalStateException("Can't be used with a custom content view");

        // Repeated calls with the same value leave views and animations untouched.
        if(mListShown == shown)
           return;

        mListShown = shown;

        if(shown)
        {
            if ( animate)
        {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
             mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }
            else
        {
            // Without animation, any running fade is stopped so it cannot override the new
            // visibility.
            mProgressContainer.clearAnimation();
             mListContainer.clearAnimation();
        }

            mProgressContainer.setVisibility(View.GONE);
             mListContainer.setVisibility(View.VISIBLE);
        }

            // showing progress ...

            else
        {
            if ( animate)
        {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
             mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        }
            else
        {
            mProgressContainer.clearAnimation();
             mListContainer.clearAnimation();
        }

            mProgressContainer.setVisibility(View.VISIBLE);
             mListContainer.setVisibility(View.GONE);
        }
    }

    public ListAdapter getListAdapter()
    {
        return (mAdapter);
    }

    /**
     * Finds and wires the list once per view, and is a no-op while mList is set. If the root is
     * itself a ListView, no containers or empty view are looked up. Otherwise the views are found
     * by id, and a missing android.R.id.list throws.
     */
    private void ensureList()
    {
        if(mList != null)
            return;

        View root = getView();
        if (root == null)
            throw new IllegalStateException("Content view not yet created");

            if(root instanceof ListView)
                   mList = (ListView)root;

            // Otherwise we need to find things ...

            else
            {
                // If the built-in empty TextView is absent, a custom view with android.R.id.empty
                // is used instead. If it is present, it gets link detection and colour and stays
                // hidden until text is set.
                mStandardEmptyView = (TextView)root.findViewById(INTERNAL_EMPTY_ID);

                if(mStandardEmptyView == null)
                    mEmptyView = root.findViewById(android.R.id.empty);

                else
                {
                    mStandardEmptyView.setAutoLinkMask (Linkify.WEB_URLS);
                    mStandardEmptyView.setVisibility   (View.GONE);
                    mStandardEmptyView.setTextColor    (getResources().getColor(R.color.base_list_empty_text));
                }

                mProgressContainer = root.findViewById(INTERNAL_PROGRESS_CONTAINER_ID);
                mListContainer     = root.findViewById(INTERNAL_LIST_CONTAINER_ID);

                    View rawListView = root.findViewById(android.R.id.list);

                    // A missing list and a view with the list id that is not a ListView give
                    // different errors.
                    if(!(rawListView instanceof ListView))
                    {
                        if(rawListView == null)
                            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");

                            throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
                    }

                       mList = (ListView)rawListView;
                // Since we need the list, set the empty view ...

                if (mEmptyView != null)
                    mList.setEmptyView(mEmptyView);

                else
                if (mEmptyText != null)
                    {
                        // Text set on an earlier view is applied to the new empty view.
                        mStandardEmptyView.setText(mEmptyText);
                        mList.setEmptyView(mStandardEmptyView);
                    }
        }

            // Set to true first so that setListShown(false, false) below is not skipped by its
            // equality check and really shows the progress container.
            mListShown = true;
            // Taps, and navigateToPath through onListItemClick, go through the listener set here.
            mList.setOnItemClickListener(mOnClickListener);

            if (mAdapter != null)
        {
                // Clearing mAdapter makes setListAdapter treat the stored adapter as the first
                // one, so it attaches it to the new list and shows the list.
                ListAdapter adapter = mAdapter;
                     mAdapter    = null;
                setListAdapter(adapter);
            }

            // We didn't have an adapter
            // Make sure the content view is gone, the progress view in place.

            else if(mProgressContainer != null)
                     setListShown(false, false);

        // Posted instead of run now, so the focus request happens after the current layout work.
        mHandler.post(mRequestFocus);

        // mPendingEmptyText is cleared before it is applied, so only the first view that finds its
        // list uses it. The nested ensureList call returns at once because mList is already set.
        if(mPendingEmptyText != null)
        {
           CharSequence pendingEmptyText = mPendingEmptyText;
           mPendingEmptyText = null;
           setEmptyText(pendingEmptyText);
        }
    }
}
