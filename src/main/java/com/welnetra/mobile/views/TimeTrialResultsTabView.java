/*
 * Builds the tab strip for a stage's time trial: an optional start-list tab, one tab per split
 * labelled with its distance, and a finish tab. Each tab holds a list view configured with a type
 * and split index. `setStage` moves the stage-results and metric-change listeners to the new stage
 * and calls `update`. `updateTabs` compares the tab count and metric setting with the last build
 * before clearing and re-adding tabs. `clearTabs` detaches every tab's list view from its stage
 * before the base class removes them.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Tabs hold the start list, one tab per split and the finish. They are rebuilt only when the stage,
 * the tab count or the unit setting changes.
 */
public class TimeTrialResultsTabView extends TabView implements IStageClient {
    
    /**
     * Copied into each list view when its tab is created, so later changes apply only after a
     * rebuild.
     */
    public int recentCount = 0;

	protected Stage stage;
    /**
     * -1 never equals a real count (at least 1, the finish tab), so the first `updateTabs` always
     * builds.
     */
    private int previousTabCount = -1;
    private boolean previousMetric = false;
    
	private CallUpdateListener callUpdateListener = new CallUpdateListener();
	
	public TimeTrialResultsTabView(Context context) {
	    super(context);
		uppercaseLabels = false;
	}

	public TimeTrialResultsTabView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		uppercaseLabels = false;
	}

	public TimeTrialResultsTabView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    uppercaseLabels = false;
	}
	
    @Override
    public Stage getStage() {
    	return stage;
    }
 
    @Override
    public void setStage(Stage stage) {
    	if (this.stage != null) {
    		this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", callUpdateListener);
            Tracker.getInstance().removeEventListener("Tracker_MetricChanged", callUpdateListener); 
    	}
    	// A different stage resets the count so tabs are rebuilt even when the counts happen to
    	// match.
    	if (stage != this.stage)
    		previousTabCount = -1;
    	this.stage = stage;
    	if (stage != null) {
    	    stage.addEventListener("Stage_TimeTrialResultsLoaded", callUpdateListener);
            Tracker.getInstance().addEventListener("Tracker_MetricChanged", callUpdateListener);
	    }
    	
    	update();
    }

    @Override
	public void clearTabs() {
        // Each tab view is detached from its stage so it drops its listeners; the cast assumes
        // every tab holds a `TimeTrialResultsListView`.
        for (View view : views.values()) {
        	((TimeTrialResultsListView)view).setStage(null);
        }

        super.clearTabs();
	}
    
	@Override
	public void updateTabs() {
	    // Returns early until the view is created and has a stage, so no tabs are built before
	    // then.
	    if (!created || stage == null)
	        return;
	    	    
	    TimeTrialResults results = stage.getTimeTrialResults();
	    
	    // The start list tab is left out when there are no start times and this is at most the first stage
	    boolean showStartList = results.hasStartTimes() || stage.index > 0;
		// Example: 2 splits with the start list shown gives 2 + 1 + 1 = 4 tabs; no splits and no
		// start list gives only the finish tab.
		int tabCount = results.splits.size() + (showStartList ? 1 : 0) + 1;
		if (tabCount != previousTabCount
		        || Tracker.getInstance().getMetric() != previousMetric) {
	        previousTabCount = tabCount;
	        previousMetric = Tracker.getInstance().getMetric();
	        clearTabs();
	    	// The tab bar is shown only when there is more than one tab.
	    	showTabs(tabCount > 1);
	    	if (showStartList)
	    		addTab("start", R.string.tab_title_timetrial_startlist, viewWithTypeAndSplitIndex(TimeTrialResults.START_LIST, 0));
	    	for (int i = 0; i < results.splits.size(); i++) {
				String label = StringUtils.formatDistance(results.splits.get(i).distance, true, false);
	    	    addTab("split" + i, label, viewWithTypeAndSplitIndex(TimeTrialResults.SPLIT_TIMES, i));
	    	}
	    	addTab("finish", R.string.tab_title_timetrial_finish, viewWithTypeAndSplitIndex(TimeTrialResults.FINISH_TIMES, 0));
		}
	}
	
	private TimeTrialResultsListView viewWithTypeAndSplitIndex(String type, int index) {
		// `type`, `splitIndex` and `recentCount` are set before `setStage`, because `setStage`
		// calls `update`, which reads them.
		TimeTrialResultsWithLeadersListView view = new TimeTrialResultsWithLeadersListView(getContext());
		view.setFragment(fragment);
	    view.recentCount = recentCount;
		view.type = type;
		view.splitIndex = index;
		view.setStage(stage);
		return view;
	}

	private class CallUpdateListener implements IEventListener {
	    @Override
	    public void handleEvent(Event event) {
	        update();
	    }
	}
}
