/*
 * Builds a TabHost in which each tab tag maps to a fragment class and its own stack of fragments,
 * and all tabs share one container view. addTab registers a class with an empty stack, and the
 * tab-change listener creates the root fragment on the first visit. On later visits it re-shows
 * the top of that tab's stack, detaching whatever fragment was shown. pushFragment and popFragment
 * work within the current tab's stack, and Back pops until only the root is left. update() runs
 * updateTabs() only once views exist; while paused, the call is deferred until onResume.
 */
package com.welnetra.mobile.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.IStackHandler;
import com.welnetra.mobile.fragments.IStackHandlerClient;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.ReportResizeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class BaseTabActivity extends AppCompatActivity
		implements IStackHandler  {

	public static boolean sDebug;

	protected boolean created;
	protected boolean lowercaseLabels;
	protected String title;

	/**
	 * Keyed by tab tag. Entries are added together in addTab and removed together in clearTabs.
	 */
	private HashMap<String, Class<?>> fragmentClasses;
	private HashMap<String, Stack<Fragment>> fragmentStacks;

	private String currentTab;
	/**
	 * The single fragment currently attached to the shared container, whichever tab it belongs to.
	 */
	private Fragment currentFragment;

	protected boolean uppercaseLabels;
	protected int tab_layout = R.layout.base_tab_layout;

	protected boolean colorTabBackgrounds = false;

	protected boolean paused = false;
	protected boolean updateOnResume = false;

	public String getResourceString(int id) {
		return StringUtils.getResourceString(id);
	}

	private TabHost tabHost;

	/**
	 * Fragments already added to the fragment manager and not yet popped; pushFragment uses this
	 * list to choose between attach and add.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private boolean justCreated = true;
	private ArrayList<String> tagsAdded = new ArrayList<String>();

	/**
	 * The superclass is never called, so the framework's own state saving does not run and nothing
	 * is written to the bundle.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BaseFragmentActivity.updateResourcesForForcedLanguage(getResources());

		if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_tabs_layout);

		fragmentStacks = new HashMap<String, Stack<Fragment>>();
		fragmentClasses = new HashMap<String, Class<?>>();

		tabHost = (TabHost) findViewById(R.id.realtabhost);
		tabHost.setOnTabChangedListener(this.listener);
		tabHost.setup();

		ReportResizeView v = (ReportResizeView) findViewById(R.id.base_tabs_layout_resize_view);
		if (v != null) {
			v.addEventListener(ReportResizeView.Resized, resizedListener);
		}

		getTabWidget().setMeasureWithLargestChildEnabled(false);

		// Gates update(), so updateTabs never runs before the tab host exists.
		created = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onDestroy()
	{
		if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onDestroy()");

		BaseApplication.getInstance().clearCurrentActivity(this);

		clearTabs();

		ReportResizeView v = (ReportResizeView) findViewById(R.id.base_tabs_layout_resize_view);
		if (v != null) {
			v.removeAllListeners();
		}

		super.onDestroy();
	}

	protected void onPause() {
	    
	    if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onPause()");
	    
		super.onPause();

		BaseApplication.getInstance().clearCurrentActivity(this);

		paused = true;
	}
	
	/**
	 * When true, every resume calls update, not only resumes that follow a deferred update.
	 */
	protected boolean hack = false;

	protected void onResume() {
		
		if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onResume()");
		
		super.onResume();

		BaseApplication.getInstance().setCurrentActivity(this);

		if (title != null) {
			BaseApplication.getInstance().setTitle(title);
		}

		paused = false;

		if (hack || updateOnResume) {
			updateOnResume = false;
			update();
		}
	}

	protected Fragment getCurrentFragment() {
		return currentFragment;
	}

	// Shows the top fragment of the selected tab, creating it on first visit
	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {

			currentTab = tabId;

			if (justCreated) {
				justCreated = false;
			}

			// On the first visit the stack is empty, so the tab's class is instantiated, given
			// this activity as stack handler, and pushed. Later visits re-show the top without
			// pushing it again.
			if (fragmentStacks.get(currentTab).size() == 0) {

				try {

					Fragment fragment = (Fragment) fragmentClasses.get(currentTab).newInstance();

					if (IStackHandlerClient.class.isInstance(fragment)) {
						((IStackHandlerClient) fragment).setStackHandler(BaseTabActivity.this);
					}

					pushFragment(currentTab, fragment, true);
				}
				catch (Exception e) {
					// If creation fails, the error is only logged and the previously shown
					// fragment stays attached.
					LogUtils.log(BaseTabActivity.this.getClass().getSimpleName() + ": could not create fragment for tab " + currentTab + ": " + e);
				}
			}
			else {
				pushFragment(currentTab, fragmentStacks.get(tabId).lastElement(), false);
			}

			if (colorTabBackgrounds) {
				setTabColor(tabHost);
			}
		}
	};

	/**
	 * For example, update() during a pause sets updateOnResume; onResume then clears the flag and
	 * calls update again, which reaches updateTabs.
	 */
	protected final void update(){
	    
		// Don't call update if we haven't created views that you would want to
		// update
		if (!created) {
			return;
		}

		if (paused) {
			updateOnResume = true;
			return;
		}

		updateTabs();
	}

	/**
	 * Hook for subclasses; the base version does nothing.
	 */
	protected void updateTabs() {
	}

	public void setCurrentTab(String tag) {
		tabHost.setCurrentTabByTag(tag);
	}

	public void setCurrentTab(int index) {
		tabHost.setCurrentTab(index);
	}

	/**
	 * Only the tab host and both maps are cleared; the fragments list and currentFragment are left
	 * as they are.
	 */
	public void clearTabs() {
		currentTab = null;
		
		tabHost.clearAllTabs();

		fragmentStacks.clear();
		fragmentClasses.clear();
	}

	public void addTab(String tag, int titleId, Class<?> cls) {
		String title = getResourceString(titleId);
		// If both flags are set, uppercase wins.
		if (uppercaseLabels) {
			title = title.toUpperCase(Locale.getDefault());
		}
		else if (lowercaseLabels) {
			title = title.toLowerCase(Locale.getDefault());
		}

		fragmentStacks.put(tag, new Stack<Fragment>());
		fragmentClasses.put(tag, cls);

		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setContent(new TabHost.TabContentFactory() {

			@Override
			public View createTabContent(String tabTag) {
				// Every tab returns the same container view, so tabs differ only in which fragment
				// is attached to it.
				return findViewById(R.id.fragment_container);
			}
		});
		spec.setIndicator(createTabView(tabHost.getContext(), title));

		tabHost.addTab(spec);
		tagsAdded.add(tag);

		forceTabWidgetUpdate();
	}

	private View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(tab_layout, null);

		TextView textView = (TextView) view.findViewById(R.id.tabsText);
		textView.setText(text);

		return view;
	}

	public void setTabColor(TabHost tabhost) {
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			// Resets every tab to the unselected color, then paints the current index as selected.
			getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tab_indicator_normal)); // unselected
		}
		getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.tab_indicator_selected)); // selected
	}

	private void forceTabWidgetUpdate() {
		// Sets the widget's minimum width to the host width so the tabs span at least the full
		// host, then relayouts the widget and its scroll view.
		getTabWidget().setMinimumWidth(tabHost.getWidth());
		getTabWidget().requestLayout();
		getTabWidgetScrollView().requestLayout();
	}

	public TabWidget getTabWidget() {
		return tabHost.getTabWidget();
	}

	public HorizontalScrollView getTabWidgetScrollView() {
		return (HorizontalScrollView) findViewById(R.id.tabwidgetscrollview);
	}
	
	@Override 
	public void onBackPressed() {
        
		if (sDebug) LogUtils.log("BaseTabActivity.onBackPressed()");
		
		if (BaseApplication.getInstance().onBackPressed()) {
			return;
		}

		// With only the tab's root fragment left, Back is handled by the activity; otherwise the
		// top fragment is popped.
		if (fragmentStacks.get(currentTab).size() == 1) {
			super.onBackPressed();
		}
		else {
			popFragment();
		}
		
    }

	// Stack Handler

	@Override
	public void pushFragment(Fragment fragment) {
		pushFragment(currentTab, fragment, true);
	}

	@Override
	public boolean canGoBack(){
		
		// True only when the current tab holds more than its root fragment.
		if (currentTab != null && fragmentStacks.get(currentTab) != null && fragmentStacks.get(currentTab).size() > 1){
			return true;
		}
		
		return false;
	}
	
	public void pushFragment(String tag, Fragment fragment, boolean atomic) {
		
		// The atomic flag is false when a tab change re-shows the fragment already on top of its stack.
		if (atomic) {
			// A tab change passes false so the top fragment is not pushed twice.
			fragmentStacks.get(tag).push(fragment);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (currentFragment != null) {
			ft.detach(currentFragment);
		}

		currentFragment = fragment;

		// For example, with root a1 on tab A and b1 on tab B, returning to A detaches b1 and
		// attaches a1, which is already known, instead of adding it again.
		if (fragments.contains(fragment)) {
			ft.attach(fragment);
		}
		else {
			fragments.add(fragment);
			ft.add(R.id.fragment_container, fragment, null);
		}

		ft.commit();
	}

	@Override
	public void popFragment() {

		Stack<Fragment> stack = fragmentStacks.get(currentTab);

		// The root fragment is never popped. The popped fragment is detached, removed and dropped
		// from fragments, and the new top is attached in the same transaction.
		if (stack.size() > 1) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.detach(currentFragment);
			ft.remove(currentFragment);

			stack.pop();
			fragments.remove(currentFragment);
			currentFragment = stack.get(stack.size() - 1);

			ft.attach(currentFragment);
			ft.commit();
		}
	}

	public void popAllFragments() {

		// Each pop shrinks the stack by one, so the loop ends with only the root left.
		while (fragmentStacks.get(currentTab).size() > 1) {
			popFragment();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The tracker may claim the result first; only unclaimed results reach the superclass.
		if (Tracker.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class ResizedListener implements IEventListener {
		/**
		 * Registered in onCreate for Resized events and removed in onDestroy, so the tab widget is
		 * relaid out whenever the resize view reports a change.
		 */
		public void handleEvent(Event e) {
			forceTabWidgetUpdate();
		}
	}

	private IEventListener resizedListener = new ResizedListener();

}
