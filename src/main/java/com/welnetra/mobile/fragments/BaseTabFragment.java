/*
 * Hosts a TabHost in which each tab keeps its own stack of fragments. A tab is registered with a
 * tag, a label and a fragment class. The first time it is selected, an instance of that class is
 * created, prepared and pushed. Switching tabs detaches the fragment on screen and reattaches the
 * top of the new tab's stack. Pushes and pops inside a tab use the same transactions, and a list
 * of added fragments decides between add and attach. onCreateContentView must run before any tab
 * call, because it creates the maps and the tab host; update is postponed while paused and
 * replayed on resume.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.ReportResizeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class BaseTabFragment extends BaseFragment implements IStackHandler {

  /**
   * Static, so it is shared by all instances; it only gates lifecycle logging.
   */
  public static boolean sDebug = false;

  /**
   * Layout inflated for each tab indicator; it must contain a TextView with id tabsText.
   */
  protected int tab_layout = R.layout.base_tab_layout; 
  protected boolean lowercaseLabels;
  /**
   * Checked before lowercaseLabels, so if both are true the labels are uppercased.
   */
  protected boolean uppercaseLabels;
  /**
   * When true, every tab change repaints all the tab indicators.
   */
  protected boolean colorTabBackgrounds = false;
  
  protected String title;
  protected TabHost tabHost;
  
  /**
   * Set at the end of onCreateContentView; until then update returns without deferring anything.
   */
  protected boolean created;
  protected boolean paused = false;
  /**
   * Set by update while paused and consumed by onResume.
   */
  protected boolean updateOnResume = false;
  
  /**
   * One stack of fragments for each tab.
   */
  private HashMap<String, Stack<Fragment>> fragmentStacks;

  /**
   * Maps a tag to the class created through its no-argument constructor when that tab's stack is
   * empty.
   */
  private HashMap<String, Class<?>> fragmentClasses;
  
  /**
   * Every fragment added to the fragment manager and not yet popped; pushFragment uses it to
   * choose attach or add.
   */
  private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
  
  
  /**
   * Tag of the selected tab, set by the tab listener and nulled by clearTabs; the one-argument
   * pushFragment and popFragment both act on it.
   */
  private String currentTab;
  private int currentTabIndex = -1;
  /**
   * The fragment currently attached; the next push detaches it.
   */
  private Fragment currentFragment;
  private boolean justCreated = true;
  
  protected View containerView;
  
  private ArrayList<String> tagsAdded = new ArrayList<String>();
  
  /**
   * Defaults to true, so onResume runs update and restores the tab on every resume, not only after
   * a deferred update.
   */
  protected boolean hack = true;
  
  @Override
  public String getResourceString(int resourceId){
    return StringUtils.getResourceString(resourceId);
  }
  
  
  @Override
  public View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    
    // Must be assigned first, because the private findViewById searches inside containerView.
    containerView = inflater.inflate(R.layout.base_tabs_fragment_layout, container, false);

    fragmentStacks = new HashMap<String, Stack<Fragment>>();
    fragmentClasses = new HashMap<String, Class<?>>();
    
    tabHost = (TabHost)findViewById(R.id.base_tabs_fragment_layout_realtabhost);
    tabHost.setOnTabChangedListener(listener);
    // TabHost.setup() must run before tabs are added with addTab.
    tabHost.setup();
    
    ReportResizeView r = (ReportResizeView) findViewById(R.id.base_tabs_fragment_layout_resize_view);
    if (r != null) {
      r.addEventListener(ReportResizeView.Resized, resizedListener);
    }
    
    getTabWidget().setMeasureWithLargestChildEnabled(false);

    created = true;
    
    return containerView;
  }

  /**
   * Only works after onCreateContentView, because containerView is null before that.
   */
  private View findViewById(int id) {
    return containerView.findViewById(id);
  }

  private IEventListener resizedListener = new ResizedListener();
  
  private class ResizedListener implements IEventListener {

    public void handleEvent(Event e) {
      // A resize recomputes the tab widget's minimum width from the host's new width.
      forceTabWidgetUpdate();
    }
  }

  @Override
  public void onDestroy() {
    
    if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onDestroy()");
    
    // Runs before super.onDestroy and relies on the tab host and maps made in onCreateContentView.
    clearTabs();
    
    ReportResizeView r = (ReportResizeView) findViewById(R.id.base_tabs_fragment_layout_resize_view);
    if (r != null) {
      r.removeAllListeners();
    }
    
    super.onDestroy();
  }

  private int tabIndexOnPause = -1;

  @Override
  public void onPause() {
    
  if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onPause()");
    
    super.onPause();
    paused = true;
    // Saved so onResume can reselect the same tab after updating.
    tabIndexOnPause = tabHost.getCurrentTab();
  }
  
  @Override
  public void onResume() {

    if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onResume()");
    
    super.onResume();
    if (title!=null) BaseApplication.getInstance().setTitle(title);
    paused = false;
    if (hack || updateOnResume) {
      updateOnResume = false;
      update();
      // A value of -1 means no pause has been recorded, and no tab is reselected.
      if (tabIndexOnPause >=0) setCurrentTab(tabIndexOnPause);
    }
  }

  public void onBackPressed() {
    
    if (sDebug) LogUtils.log("BaseTabActivity.onBackPressed()");
    
    // The application handles back first; a true result means back was consumed there.
    if (BaseApplication.getInstance().onBackPressed()) return;
    
   // A stack holding only its root fragment is left alone.
   if (fragmentStacks.get(currentTab).size() != 1) {
      popFragment();
    }
  }

  TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener(){

    public void onTabChanged(String tag) {

      currentTab = tag;
      currentTabIndex = tabHost.getCurrentTab();
      if (justCreated) {
        justCreated=false;
      }
      
      // First visit to the tab: the stack is empty. If creation throws, the error is logged, the
      // stack stays empty and the next visit tries again.
      if (fragmentStacks.get(currentTab).size() == 0) {
        try {

          Class<?> clzz = fragmentClasses.get(currentTab);
          Fragment f = (Fragment) clzz.newInstance();
          if (f instanceof IStackHandlerClient) {
            ((IStackHandlerClient) f).setStackHandler(BaseTabFragment.this);
          }
          prepareFragment(f);
          pushFragment(currentTab, f, true);
        } catch (Exception e) {
          LogUtils.log(BaseTabFragment.this.getClass().getSimpleName() + ": could not create fragment for tab " + currentTab + ": " + e);
        }
      } else {
        
        Stack<Fragment> stack = fragmentStacks.get(tag);
        Fragment lastFragment = stack.lastElement();

        // The existing top is shown again with add set to false, so it is not pushed a second
        // time.
        pushFragment(currentTab, lastFragment, false);
      }

      if (colorTabBackgrounds) {
        setTabColor(tabHost);
      }
      
    }
  };

  @Override
  protected final void update() {    
    // Calls made before the tab host exists are dropped, not deferred.
    if (!created) return; 
    if (paused) {
      updateOnResume = true;
      return;
    }
    updateTabs();
  }
  
  public void setCurrentTab(int index) {
          
    // TabHost calls the change listener only when the index actually changes.
    tabHost.setCurrentTab(index);
  }
  
  public void clearTabs() {
    
    // Stacks and classes are cleared, but the fragments list and currentFragment are left as they
    // are.
    currentTab = null;
    tabHost.clearAllTabs();
    fragmentStacks.clear();
    fragmentClasses.clear();
  }
  
  public void addTab(String tag, int label, Class<?> fragment) {
    
    addTab(tag, getResourceString(label), fragment);
  }

  public void addTab(String tag, String label, Class<?> fragment) {
    
    if (uppercaseLabels) {
      label = label.toUpperCase(Locale.getDefault());
    }
    else if (lowercaseLabels) {
      label = label.toLowerCase(Locale.getDefault());
    }
    
    // The maps are filled before tabHost.addTab, because adding the first tab can select it, which
    // runs the listener that reads them. A repeated tag replaces both entries.
    fragmentStacks.put(tag, new Stack<Fragment>());
    fragmentClasses.put(tag, fragment);
    
    TabHost.TabSpec spec = tabHost.newTabSpec(tag);
    spec.setContent(
        new TabHost.TabContentFactory(){

          public View createTabContent(String tag) {
            // Every tab returns the same container; the visible content is swapped by fragment
            // transactions, not by the TabHost.
            return findViewById(R.id.base_tabs_fragment_layout_fragment_container);
          }});
    spec.setIndicator(createTabView(tabHost.getContext(), label));
    
    tabHost.addTab(spec);
    
    tagsAdded.add(tag);
    
    forceTabWidgetUpdate();

  }

  private View createTabView(final Context context, final String text) {
    
    View view = LayoutInflater.from(context).inflate(tab_layout, null);
    
    TextView tv = (TextView) view.findViewById(R.id.tabsText);
    tv.setText(text);
    
    return view;
}

  public void setTabColor(TabHost tabhost) {

    // Loop for setting TabHost Background Color
    for (int i = 0; i < getTabWidget().getChildCount(); i++) {
      getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tab_indicator_normal));// deselected
    }

    // Set Color for the Selected Tab
    getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.tab_indicator_selected)); // selected
  }
  
  private void forceTabWidgetUpdate(){
    
      // A minimum width equal to the host's width makes the tabs fill at least the whole bar; the
      // scroll view is relaid out as well.
      getTabWidget().setMinimumWidth(tabHost.getWidth()); // Ensure tabs don't get squashed
      getTabWidget().requestLayout();
      getTabWidgetScrollView().requestLayout();
  }
  
  public TabWidget getTabWidget(){

    return tabHost.getTabWidget();
  }
  
  public HorizontalScrollView getTabWidgetScrollView(){

    return  (HorizontalScrollView)findViewById(R.id.base_tabs_fragment_layout_tabwidgetscrollview);
  }
  
  
  
  
  public void pushFragment(Fragment fragment) {
    
    pushFragment(currentTab, fragment, true);
  }
  
  public boolean canGoBack() {
    
    // True only when the current tab's stack holds more than its root fragment.
    if (currentTab == null || fragmentStacks.get(currentTab) == null) return false;
    
    int stackSize = fragmentStacks.get(currentTab).size(); 
    
    return stackSize > 1;
  }

  /**
   * Example: on a first visit to tab A, f is pushed and added. Switching to B detaches f and adds
   * g. Returning to A detaches g and reattaches f, since f is already in fragments.
   */
  public void pushFragment(String tag, Fragment fragment, boolean add) {

    if (add) fragmentStacks.get(tag).push(fragment);
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    
    // Detach the current fragment.
    if (currentFragment != null) {
      ft.detach(currentFragment);
    }
    // Replace with new fragment.
    currentFragment = fragment;
    if (fragments.contains(fragment)){
      ft.attach(fragment);
    }
    else{
      fragments.add(fragment);
      ft.add(R.id.base_tabs_fragment_layout_fragment_container, fragment, null);
    }
    ft.commit();
  }

  public void popFragment() {
    
    // Example: a stack [root, detail] drops detail, which is also removed from the manager and
    // from fragments, and reattaches root, leaving size 1.
    Stack<Fragment> stack = fragmentStacks.get(currentTab);
    if (stack.size() > 1) {
      FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
      ft.detach(currentFragment);
      ft.remove(currentFragment);
      stack.pop();
      fragments.remove(currentFragment);
      currentFragment = stack.get(stack.size()-1);
      ft.attach(currentFragment);
      ft.commit();
    }
  }

  /**
   * Hook called on each newly created tab fragment before its first push; empty here.
   */
  protected void prepareFragment(Fragment fragment) {
    
  }
  
  /**
   * Hook that update calls once the view exists and the fragment is not paused; empty here.
   */
  protected void updateTabs(){    
  }
}
