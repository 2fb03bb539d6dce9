/*
 * A FrameLayout that builds a list screen in code: a progress indicator, and a container holding
 * an empty-text view and a search bar above a ListView. Callers collect rows with addItem, then
 * doneAddingItems wraps them in a BaseArrayAdapter and installs it through setListAdapter, which
 * reveals the list the first time an adapter arrives. A tap resolves a detail class from the row
 * or from view-wide defaults, then either starts an Activity or builds a Fragment, gives it data,
 * a title and an update event, and pushes it through the owning BaseFragment. setFragment should
 * be called before use, since resource strings and fragment pushes go through that fragment.
 * Search text filters the adapter only when it is an ArrayAdapter.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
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

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.IDataClient;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.ITitleClient;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class BaseListView extends FrameLayout {
	/**
	 * Records whether the list container (true) or the progress container (false) is showing;
	 * setListShown compares against it and returns early on a match.
	 */
	private boolean mListShown;
	private ListAdapter mAdapter;
	private BlockableListView mList;
	private TextView mStandardEmptyView;
	private LinearLayout mProgressContainer;
	private FrameLayout mListContainer;
	private SearchBarView mSearchView;
	private String mLastSearch;
	private boolean mSearchIsActive = false;
	private boolean mSearchBarVisible = false;

	/**
	 * Stays null until the first addItem, so removeAllItems and doneAddingItems do nothing on a
	 * view with no items.
	 */
	private ArrayList<BaseArrayAdapterItem> mItems = null;
	private boolean mReverseOrder = false;
	
	public BaseListView(Context context) {
		super(context);
		createAndHide();
	}
	
	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createAndHide();
	}
	
	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createAndHide();
	}
	
	/**
	 * Cancels a focus request still queued by setFragment, so it cannot run against a view that is
	 * being torn down.
	 */
	public void onDestroyView() {
		mHandler.removeCallbacks(mRequestFocus);
	}
	
	private void createAndHide() {
		createContent();
		
		// Set to true first because setListShown returns early when the state already matches;
		// starting at false would skip the call and leave the progress container GONE.
		mListShown = true;
		setListShown(false, false);
		
		// Runs after the child views exist and the list is hidden, so subclass overrides can use
		// mList and the search bar.
		onCreate();
	}
	
	protected void onCreate() {
		
	}
	
	private void createContent() {
		mProgressContainer = new LinearLayout(getContext());
		mProgressContainer.setOrientation(LinearLayout.VERTICAL);
		mProgressContainer.setVisibility(View.GONE);
		mProgressContainer.setGravity(Gravity.CENTER);
		
		ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		mProgressContainer.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(mProgressContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mListContainer = new FrameLayout(getContext());
		
		mStandardEmptyView = new TextView(getContext());
		mStandardEmptyView.setGravity(Gravity.CENTER);
		mStandardEmptyView.setTextSize(16);
		mStandardEmptyView.setTextColor(getResources().getColor(R.color.base_list_empty_text));
		mStandardEmptyView.setAutoLinkMask(Linkify.WEB_URLS);
		mStandardEmptyView.setVisibility(View.GONE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// setMargins takes pixels, so this is a fixed 40 px on every side at any screen density.
		layoutParams.setMargins(40, 40, 40, 40);
		mListContainer.addView(mStandardEmptyView, layoutParams);
		
		
		
		// contains the search view and list
		LinearLayout mSearchContainer = new LinearLayout(getContext());
		// Stacks the search bar over the list; the list gets height 0 and weight 1 below, so it
		// fills whatever height the bar leaves.
		mSearchContainer.setOrientation(LinearLayout.VERTICAL);
				
		mSearchView = new SearchBarView(getContext());
		mSearchView.setTextChangedListener(new IEventListener() {
			
			@Override
			public void handleEvent(Event e) {
				mLastSearch = (String)e.data;
				// Search counts as active only for non-empty text. Text is recorded for any
				// adapter, but the list is filtered only when the adapter is an ArrayAdapter.
				mSearchIsActive = (mLastSearch != null && mLastSearch.length() > 0);
				if (mAdapter != null && ArrayAdapter.class.isInstance(mAdapter)) {
					((ArrayAdapter)mAdapter).getFilter().filter(mLastSearch);
				}
			}
		});
		mSearchView.setCancelListener(new IEventListener() {
			
			@Override
			public void handleEvent(Event e) {
				hideSearchBar();
			}
		});
		mSearchView.setText(mLastSearch);
		mSearchContainer.addView(mSearchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mSearchView.setVisibility(View.GONE);
		mSearchIsActive = false;
		mSearchBarVisible = false;
		
		mList = new BlockableListView(getContext());
		mList.setId(android.R.id.list);
		mList.setDrawSelectorOnTop(false);
		// mOnClickListener is a field initializer, so it is already set before the constructor
		// calls createContent.
		mList.setOnItemClickListener(mOnClickListener);
		// The ListView swaps between itself and this text view depending on whether the adapter is
		// empty, so setEmptyText controls what an empty list shows.
		mList.setEmptyView(mStandardEmptyView);
		mSearchContainer.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		
		mListContainer.addView(mSearchContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mListContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public boolean getSearchIsActive() {
		return mSearchIsActive;
	}
	
	public boolean getSearchIsVisible() {
		return mSearchBarVisible;
	}

	public ListView getList() {
		return mList;
	}
	
	public ArrayList<BaseArrayAdapterItem> getItems() {
		return mItems;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, normally the
	 * main thread.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mRequestFocus = new Runnable() {
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};
	
	
	private BaseFragment mFragment;
	
	public BaseFragment getFragment() {
		return mFragment;
	}
	
	/**
	 * A non-null fragment queues a focus request for the list; null cancels any pending one
	 * through onDestroyView.
	 */
	public void setFragment(BaseFragment f) {
		mFragment = f;
		if (mFragment != null) {
			mHandler.post(mRequestFocus);
		} else {
			onDestroyView();
		}
	}
	
	protected String getResourceString(int resourceId) {
		if (mFragment != null) {
			return mFragment.getResourceString(resourceId);
		}
		// Without an owning fragment this returns an empty string, so setEmptyText(int) and
		// addItem(int, ...) give blank text before setFragment is called.
		return "";
	}
	
	protected void pushFragment(Fragment f) {
		if (mFragment != null) {
			mFragment.pushFragment(f);
		}
	}
	
	final private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView)parent, v, position, id, null);
		}
	};
	
	/**
	 * While blocking is on, layoutChildren is skipped, so the list keeps its current row layout
	 * even when the adapter changes; it must be switched off to lay out new data.
	 */
	static class BlockableListView extends ListView {
		private boolean blockLayoutChildren;
		public BlockableListView(Context context) {
			super(context);
		}
		public void setBlockLayoutChildren(boolean block) {
			blockLayoutChildren = block;
		}
		@Override
		protected void layoutChildren() {
			if (!blockLayoutChildren) {
				super.layoutChildren();
			}
		}
	}
	
	public void setBlockLayoutChildren(boolean block) {
		mList.setBlockLayoutChildren(block);
	}
	
	/**
	 * Applied to the current adapter when it is a BaseArrayAdapter, and kept so setListAdapter can
	 * copy it onto later ones.
	 */
	public void setReverseOrder(boolean x) {
		mReverseOrder = x;
		if (mAdapter != null && BaseArrayAdapter.class.isInstance(mAdapter)) {
			((BaseArrayAdapter)mAdapter).reverseOrder = mReverseOrder;
		}
	}
	
	public boolean disableClicks = false;
	public String detailClassName = null;
	public Class<?> detailClass;
	public EventDispatcher detailUpdateObject;
	public String detailUpdateEvent;
	public static final String disclosureIcon = "❯";
	public boolean useItemTitleAsDetailTitle = true;
	
	/**
	 * Each setting is taken from the tapped row when it sets it, otherwise from the view's public
	 * field. For example, a row with no detailClass but with detailClassName set is loaded by name
	 * with Class.forName, even if the view has its own detailClass. Any exception is logged and
	 * the tap is dropped.
	 */
	public void onListItemClick(ListView l, View v, int position, long id, String navigationTag) {
		if (disableClicks) {
			return;
		}
		try {
			BaseArrayAdapterItem item = null;
			
			// Rows can be any object; only BaseArrayAdapterItem rows supply per-row overrides,
			// data and titles.
			if (BaseArrayAdapterItem.class.isInstance(l.getItemAtPosition(position))) {
				item = (BaseArrayAdapterItem)l.getItemAtPosition(position);
			}
			
			Class<?> detailClassItem = detailClass;
			if (item != null && item.detailClass != null) {
				detailClassItem = item.detailClass;
			}
			if (detailClassItem == null) {
				String detailClassNameItem = detailClassName;
				if (item != null && item.detailClassName != null) {
					detailClassNameItem = item.detailClassName;
				}
				if (detailClassNameItem != null) {
					detailClassItem = Class.forName(detailClassNameItem);
				}
			}
			if (detailClassItem != null) {
				if (Activity.class.isAssignableFrom(detailClassItem)) {
					// The Intent carries only the optional path extra; row data, title and update
					// event reach fragments only, not activities.
					Intent intent = new Intent(getContext().getApplicationContext(), detailClassItem);
					// Taps pass null, so no "path" extra is added.
					if (navigationTag != null) {
						intent.putExtra("path", navigationTag);
					}
					getContext().startActivity(intent);
				} else {
					// newInstance needs an accessible no-argument constructor, and a class that is
					// neither an Activity nor a Fragment fails this cast; both errors end in the
					// catch below.
					Fragment detailFragment = (Fragment)detailClassItem.newInstance();
					if (IDataClient.class.isInstance(detailFragment)) {
						// With an item, its detailData is used even when null, in which case
						// setData is not called; plain rows pass the row object itself.
						Object data = (item != null ? item.detailData : l.getItemAtPosition(position));
						if (data != null) {
							((IDataClient)detailFragment).setData(data);
						}
					}
					if (ITitleClient.class.isInstance(detailFragment)) {
						// Title order: the row's detailTitle, then its title when
						// useItemTitleAsDetailTitle is set; plain rows never get a title.
						String title = null;
						if (item != null) {
							if (item.detailTitle != null) {
								title = item.detailTitle;
							} else if (useItemTitleAsDetailTitle) {
								title = item.title;
							}
						}
						if (title != null) {
							((ITitleClient)detailFragment).setTitle(title);
						}
					}
					EventDispatcher detailUpdateObjectItem = detailUpdateObject;
					if (item != null && item.detailUpdateObject != null) {
						detailUpdateObjectItem = item.detailUpdateObject;
					}
					String detailUpdateEventItem = detailUpdateEvent;
					if (item != null && item.detailUpdateEvent != null) {
						detailUpdateEventItem = item.detailUpdateEvent;
					}
					// The update event is wired only when both a dispatcher and an event name were
					// resolved and the fragment is a BaseFragment.
					if (BaseFragment.class.isInstance(detailFragment) && detailUpdateObjectItem != null && detailUpdateEventItem != null) {
						((BaseFragment)detailFragment).setUpdateEvent(detailUpdateObjectItem, detailUpdateEventItem);
					}
					// Does nothing without an owning fragment; navigateToPath is called only after
					// the push.
					pushFragment(detailFragment);
					if (navigationTag != null && INavigateToPathHandler.class.isInstance(detailFragment)) {
						((INavigateToPathHandler)detailFragment).navigateToPath(navigationTag);
					}
				}
			}
			} catch (Exception e) {
				LogUtils.log(e.toString());
			}
		}
	
	public void refreshListUsingSameAdapter() {
		// simply refresh the contents of the currently existing adapter
		try {
			// Only BaseAdapter subclasses are notified; other adapters and any exception leave the
			// list as it is.
			if (mAdapter != null && BaseAdapter.class.isInstance(mAdapter)) {
				((BaseAdapter)mAdapter).notifyDataSetChanged();
			}
		} catch (Exception e) {
			 // if we get an exception, just don't refresh
		}
	}
	
	public void setListAdapter(ListAdapter adapter) {
		boolean hadAdapter = mAdapter != null;
		if (adapter != null && BaseArrayAdapter.class.isInstance(adapter)) {
			((BaseArrayAdapter)adapter).reverseOrder = mReverseOrder;
		}
		mAdapter = adapter;
		mList.setAdapter(adapter);
        // The list is revealed only when it is hidden and no adapter was set before. Starting
        // hidden, the first adapter shows it; after setListShown(false), a second adapter leaves
        // it hidden. It animates only when attached to a window.
        if (!mListShown && !hadAdapter) {
            setListShown(true, getWindowToken() != null);
        }
	}
	
	public void setSelection(int position) {
        mList.setSelection(position);
	}
	
	public int getSelectedItemPosition() {
		return mList.getSelectedItemPosition();
	}

	public long getSelectedItemId() {
        return mList.getSelectedItemId();
	}
	
	public ListView getListView() {
		return mList;
	}
	
	public void setEmptyText(int resourceId) {
		setEmptyText(getResourceString(resourceId));
	}
	
	public void setEmptyText(CharSequence text) {
        mStandardEmptyView.setText(text);
	}
	
	  /**
     * Control whether the list is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown Whether the list is being displayed.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

	
	
    public void setListShown(boolean shown, boolean animate) {
        // Repeat calls with the same state return here, so no fade replays.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                // Cross-fade: the progress indicator fades out while the list fades in; visibility
                // is set right after the animation starts.
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            } else {
            	// Clearing cancels any fade still running, so the visibility change below takes
            	// effect at once.
            	mProgressContainer.clearAnimation();
            	mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
            	mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            	mListContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            } else {
            	mProgressContainer.clearAnimation();
            	mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }
 
	/**
	 * Kept alongside what is passed straight to the search bar in the setters below.
	 */
	private int mSearchMagicImage = 0;
	private String mSearchMagicText = "";
	private String mSearchHintText = "";
	
	public void setSearchMagicImageAndText(int imageId, String text) {
		mSearchMagicImage = imageId;
		mSearchMagicText = text;
		mSearchView.setMagicImageAndText(imageId, text);
	}
	
	public void setSearchHintText(String hint) {
		mSearchHintText = hint;
		mSearchView.setHint(hint);
	}
	
	public boolean searchBarVisible() {
		return mSearchBarVisible;
	}
	
	public void showSearchBar() {
		showSearchBarInternal(true);
	}
	
	public void hideSearchBar() {
		// Text is cleared before hiding; mSearchIsActive and the filter change only through the
		// text-changed listener set up in createContent.
		mSearchView.setText("");
		showSearchBarInternal(false);
	}
	
	private void showSearchBarInternal(boolean show) {
		// Only sets the flag and visibility; the current search text is not touched.
		mSearchBarVisible = show;
		mSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public ListAdapter getListAdapter() {
        return mAdapter;
	}
	
	public void removeAllItems() {
		if (mItems != null) {
			// The items are cleared and the adapter detached; this does not show the progress
			// indicator, so an empty list shows the empty text.
			mItems.clear();
			setListAdapter(null);
		}
	}
	
	public void addItem(int titleId, String subtitle, String subtitle2, int id, Class<?> detailClass, Object detailData, String detailUpdateEvent) {
		// The title comes through getResourceString, so it is empty when no fragment has been set.
		addItem(getResourceString(titleId), subtitle, subtitle2, id, detailClass, detailData, detailUpdateEvent);
	}

	public void addItem(String title, String subtitle, String subtitle2, int id, Class<?> detailClass, Object detailData, String detailUpdateEvent) {
		if (mItems == null) {
			mItems = new ArrayList<>();
		}
		mItems.add(new BaseArrayAdapterItem(title, subtitle, subtitle2, id, detailClass, detailData, detailUpdateEvent));
	}

	public void addItem(String title, String subtitle, String subtitle2, int id, Class<?> detailClass, Object detailData, String detailUpdateEvent, String navigationString) {
		if (mItems == null) {
			mItems = new ArrayList<>();
		}
		BaseArrayAdapterItem item = new BaseArrayAdapterItem(title, subtitle, subtitle2, id, detailClass, detailData, detailUpdateEvent);
		// The tag is stored on the row, but the tap handler passes null as navigationTag rather
		// than reading this field.
		item.navigationTag = navigationString;
		mItems.add(item);
	}

	
	public void doneAddingItems() {
		if (getContext() == null) {
			// without a context no adapter can be created
			return;
		}
		if (mItems != null) {
			// Each call builds a new adapter over the same mItems list, and reverse order is
			// copied onto it in setListAdapter.
			setListAdapter(new BaseArrayAdapter(getContext(), mItems));
		}
	}
}
