/*
 * Hosts a TabHost whose tabs all share one container frame. Each tab's content view is added to
 * that frame and is shown or hidden by visibility when the selected tab changes. addTab registers
 * a view under a tag, builds an indicator from tab_layout, and keeps the views map, the container
 * and the tab host in step; clearTabs empties all three. The tab strip sits in a horizontal scroll
 * view. It is stretched to the host's width after each added tab and whenever the layout's resize
 * view reports a resize. Subclasses fill in updateTabs, which update runs only once initialization
 * has finished.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.HashMap;
import java.util.Locale;

public class TabView extends FrameLayout {

	public BaseFragment fragment;

	public void setFragment(BaseFragment frag) {
		fragment = frag;
	}

	private BaseFragment getFragment() {
		return fragment;
	}

	protected boolean colorTabBackgrounds = false;
	protected boolean lowercaseLabels;
	protected boolean uppercaseLabels;
	/**
	 * Maps each tab tag to its content view; the size of this map is what getNumTabs reports.
	 */
	protected HashMap<String, View> views = new HashMap<String, View>();
	private String currentTab;
	private int currentTabIndex = -1;
	private View currentView;
	protected TabHost tabHost;
	protected FrameLayout containerView;
	protected String title;
	/**
	 * Set at the end of initView; update does nothing until then.
	 */
	protected boolean created;
	private IEventListener resizedListener = new ResizedListener();
	protected int tab_layout = R.layout.base_tab_layout;
	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
		// Hides the previous tab's view and shows the one registered for the new tag. A tag with
		// no view leaves nothing visible in the container.
		public void onTabChanged(String tag) {
			if (currentView != null) {
				currentView.setVisibility(INVISIBLE);
			}
			currentTab = tag;
			currentTabIndex = tabHost.getCurrentTab();
			currentView = views.get(currentTab);
			if (currentView != null) {
				currentView.setVisibility(VISIBLE);
			}
			if (colorTabBackgrounds) {
				setTabColor(tabHost);
			}
		}
	};

	public TabView(Context context) {
		super(context);
		initView(context);
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		tabHost = (TabHost) LayoutInflater.from(context).inflate(
				R.layout.tab_view_layout, null);
		addView(tabHost, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		tabHost.setOnTabChangedListener(listener);
		tabHost.setup();

		containerView = (FrameLayout) this
				.findViewById(R.id.tab_view_layout_container);

		ReportResizeView resizeView = (ReportResizeView) findViewById(R.id.tab_view_layout_resize_view);
		if (resizeView != null)
			resizeView.addEventListener(ReportResizeView.Resized,
					resizedListener);
		// Keeps the indicators from all being measured to the widest one's size.
		getTabWidget().setMeasureWithLargestChildEnabled(false);
		created = true;
		update();
	}

	public void update() {
		if (created == false)
			return;
		updateTabs();
	}

	public int getCurrentTab() {
		return tabHost != null ? tabHost.getCurrentTab() : -1;
	}

	public void setCurrentTab(int tabId) {
		if (tabHost != null)
			tabHost.setCurrentTab(tabId);
	}

	public int getNumTabs() {
		return views.size();
	}

	/**
	 * Hook for subclasses to build their tabs; it is empty here, so a plain TabView starts with no
	 * tabs.
	 */
	protected void updateTabs() {
	}

	public void showTabs(boolean show) {
		this.getTabWidgetScrollView().setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	private class ResizedListener implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			forceTabWidgetUpdate();
		}
	}

	public void clearTabs() {
		currentTab = null;
		currentTabIndex = -1;
		currentView = null;
		tabHost.clearAllTabs();
		views.clear();
		containerView.removeAllViews();
	}

	public void addTab(String tag, int titleResId, View widget) {
		addTab(tag, ResourceUtils.getResourceString(titleResId), widget);
	}

	public void addTab(String tag, String title, View view) {
		// Uppercase wins when both flags are set; the default locale decides the case mapping.
		if (uppercaseLabels)
			title = title.toUpperCase(Locale.getDefault());
		else if (lowercaseLabels)
			title = title.toLowerCase(Locale.getDefault());
		// A repeated tag replaces its map entry, while the earlier view stays in the container.
		views.put(tag, view);
		containerView.addView(view);
		// Example: the first added view is shown at once (map size 1); later views start hidden
		// until their tab is selected.
		view.setVisibility(views.size() == 1 ? VISIBLE : INVISIBLE);

		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setContent(new TabHost.TabContentFactory() {
			// Every tab returns the same container as its content; which view is visible inside it
			// is handled by the change listener.
			public View createTabContent(String tag) {
				return findViewById(R.id.tab_view_layout_container);
			}
		});
		spec.setIndicator(createTabView(tabHost.getContext(), title));
		tabHost.addTab(spec);
		forceTabWidgetUpdate();
	}

	private View createTabView(Context context, String text) {
		View view;
		view = LayoutInflater.from(context).inflate(tab_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		return view;
	}

	public void setTabColor(TabHost tabHost) {
		// Resets every indicator to the normal color, then marks the current tab's indicator as
		// selected.
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			getTabWidget()
					.getChildAt(i)
					.setBackgroundColor(
							getResources().getColor(
									R.color.tab_indicator_normal));
		}

		getTabWidget()
				.getChildAt(tabHost.getCurrentTab())
				.setBackgroundColor(
						getResources().getColor(
								R.color.tab_indicator_selected));
	}

	private void forceTabWidgetUpdate() {
		// Sets the strip's minimum width to the host's current width so a few narrow tabs still
		// fill the row, then asks both the strip and its scroll view to lay out again.
		getTabWidget().setMinimumWidth(tabHost.getWidth());
		getTabWidget().requestLayout();
		getTabWidgetScrollView().requestLayout();
	}

	public TabWidget getTabWidget() {
		return tabHost.getTabWidget();
	}

	public HorizontalScrollView getTabWidgetScrollView() {
		return (HorizontalScrollView) this
				.findViewById(R.id.tab_view_layout_tabwidgetscrollview);
	}
}
