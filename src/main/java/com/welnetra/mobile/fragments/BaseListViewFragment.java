/*
 * A list screen whose settings (adapter, empty text, detail class, click and search options,
 * reverse order) live in fragment fields until a BaseListView exists, and are then copied onto it.
 * onCreateContentView builds the view and pushes every stored value; after that, each setter
 * updates both its field and the live view. onDestroyView drops the view, so calls that only
 * forward to the view do nothing until the next onCreateContentView. Path navigation picks a row
 * by navigation tag and retries through the inherited deferral whenever an adapter is installed.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.views.BaseListView;

public class BaseListViewFragment extends BaseFragment implements INavigateToPathHandler {
	
	ListAdapter mAdapter;
	CharSequence mEmptyText;
	private BaseListView mlistView;
	public String detailClassName;
	public Class<?> detailClass;
	public boolean useItemTitleAsDetailTitle = true;
	public String detailUpdateEvent;
	public EventDispatcher detailUpdateObject;
	public boolean disableClicks;
	protected boolean reverseOrder = false;
	protected boolean showSearchBar = false;
	
	public static final String disclosureIcon = "❯";
	
	/*
	 * Opens the list item whose navigation tag matches the head of the path,
	 * passing the rest of the path on; defers when no item matches yet.
	 */
	@Override
	public void navigateToPath(String navigateToPathPath) {
		if (needToWaitNavigateToPath(navigateToPathPath)) {
			LogUtils.log("Deferring: " + navigateToPathPath);
			return;
		}
		LogUtils.log("Trying: " + navigateToPathPath);
		
		String subPath1 = StringUtils.navigateToPathHead(navigateToPathPath);
		if (subPath1 != null) {
			// Only a BaseArrayAdapter exposes navigation tags; with any other adapter, or none,
			// the call ends without storing a deferred path.
			if (getListAdapter() instanceof BaseArrayAdapter) {
				BaseArrayAdapter listAdapter = (BaseArrayAdapter)getListAdapter();					
				for (int index = 0; index < listAdapter.getCount(); index++) {
					// The match ignores case, so a head of "stage" selects an item tagged "Stage";
					// the first matching index wins.
					String itemTag = listAdapter.getNavigationTag(listAdapter.getItem(index));
					if (itemTag != null && itemTag.equalsIgnoreCase(subPath1)) {
						LogUtils.log("Found: " + navigateToPathPath);
						// The row view is passed as null and the id as 0; the remaining path goes
						// on as additionalNavPath so the opened detail can keep navigating.
						onListItemClick(getListView(), null, index, 0, StringUtils.navigateToPathTail(navigateToPathPath));
						return;
					}
				}
				// No row matched, so the whole path is kept, not just the head; setListAdapter and
				// onCreateContentView call tryDeferredNavigateToPath to try again once rows
				// change.
				deferredNavigateToPathPath = navigateToPathPath;
				LogUtils.log("Deferring: " + navigateToPathPath);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Release the adapter before the fragment goes away.
		setListAdapter(null);
		super.onDestroy();
	}
	
	public void setReverseOrder(boolean reverseOrder) {
		this.reverseOrder = reverseOrder;
		if (mlistView != null) mlistView.setReverseOrder(reverseOrder);
	}
	
	protected boolean getSearchIsActive() {
		return mlistView != null ? mlistView.getSearchIsActive()	: false;
	}
	
	@Override
	protected void updateSearchHintText() {
		if (mlistView != null) {
			mlistView.setSearchHintText(mSearchHintText);
		}
	}
	
	@Override
	protected void updateSearchMagicImageAndText() {
		if (mlistView != null) {
			mlistView.setSearchMagicImageAndText(mSearchMagicImage,
					mSearchMagicText);
		}
	}
	
	@Override
	protected boolean searchBarVisible() {
		return showSearchBar;
	}
	
	@Override
	protected void showSearchBar() {
		showSearchBarInternal(true);
	}
	
	@Override
	protected void hideSearchBar() {
		showSearchBarInternal(false);
	}
	
	private void showSearchBarInternal(boolean showSearchBar) {
		// The field is stored even with no view, so searchBarVisible still reports the last
		// request.
		this.showSearchBar = showSearchBar;
		if (mlistView != null) {
			if (showSearchBar) {
				mlistView.showSearchBar();
			} else {
				mlistView.hideSearchBar();
			}
		}
	}
	
	public void refreshListUsingSameAdapter() {
		if (mlistView != null)
			mlistView.refreshListUsingSameAdapter();
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Subclasses override createListView to supply a specialised BaseListView; everything
		// below then configures it.
		mlistView = createListView();
		mlistView.setFragment(this);
		mlistView.detailClassName = detailClassName;
		mlistView.detailClass = detailClass;
		mlistView.useItemTitleAsDetailTitle = useItemTitleAsDetailTitle;
		mlistView.detailUpdateObject = detailUpdateObject;
		mlistView.detailUpdateEvent = detailUpdateEvent;
		mlistView.disableClicks = disableClicks;
		mlistView.setSearchHintText(mSearchHintText);
		mlistView.setEmptyText(mEmptyText);
		mlistView.setReverseOrder(reverseOrder);
		// The adapter goes in after empty text and reverse order so the first fill already uses
		// them.
		mlistView.setListAdapter(mAdapter);
		
		// The rows exist only from this point, so a path that was deferred earlier can now be
		// matched.
		tryDeferredNavigateToPath();
		return mlistView;
	}
	
	protected BaseListView createListView() {
		return new BaseListView(getContext());
	}
	
	@Override
	public void onDestroyView() {
		if (mlistView != null) {
			mlistView.onDestroyView();
			// Clearing the reference is what turns every forwarding method into a no-op while no
			// view exists.
			mlistView = null;
		}
		super.onDestroyView();
	}
	
	public ListAdapter getListAdapter() {
		return mAdapter;
	}
	
	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mlistView != null) {
			mlistView.setListAdapter(adapter);
			// A new adapter may contain the row a deferred path was waiting for.
			tryDeferredNavigateToPath();
		}
	}
	
	public ListView getListView() {
		return mlistView != null ? mlistView.getListView() : null;
	}
	
	public void setEmptyText(int id) {
		setEmptyText(getResourceString(id));
	}
	
	public void setEmptyText(CharSequence text) {
		mEmptyText = text;
		if (mlistView != null) {
			mlistView.setEmptyText(text);
		}
	}
	
	public void removeAllItems() {
		if (mlistView != null) {
			mlistView.removeAllItems();
		}
	}
	
	public void addItem(int position, String title, String iconPath, int iconID,
		Class<?> detailClass, Object detailClassExtra, String navigateTo) {
		// Unlike the adapter, added items are not kept by the fragment; without a view they are
		// dropped.
		if (mlistView != null) mlistView.addItem(position, title, iconPath, iconID, detailClass, detailClassExtra, navigateTo);
	}
	
	public void addItem(String title, String titleColor, String iconPath, int iconID,
		Class<?> detailClass, Object detailClassExtra, String navigateTo) {
		if (mlistView != null) mlistView.addItem(title, titleColor, iconPath, iconID, detailClass, detailClassExtra, navigateTo);
	}
	
	public void addItem(String title, String titleColor, String iconPath, int iconID,
			Class<?> detailClass, Object detailClassExtra, String navigateTo, String subtitle) {
		if (mlistView != null) mlistView.addItem(title, titleColor, iconPath, iconID, detailClass, detailClassExtra, navigateTo, subtitle);
	}
		
	public void doneAddingItems() {
		if (mlistView != null) mlistView.doneAddingItems();
	}
	
	public void onListItemClick(ListView l, View v, int position, long id, String additionalNavPath) {
		if (mlistView != null) {
			mlistView.onListItemClick(l, v, position, id, additionalNavPath);
		}
	}
}
