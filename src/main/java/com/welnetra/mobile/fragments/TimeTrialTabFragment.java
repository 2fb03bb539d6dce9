/*
 * Hosts a TimeTrialResultsTabView for the fragment's stage and keeps the selected tab when the
 * content view is recreated. Before a new view is made, onCreateContentView saves the old view's
 * stage id, tab count and current tab. update gives the view the stage and restores the tab only
 * when the same stage shows the same number of tabs, then clears the saved values.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.TimeTrialResultsTabView;

public class TimeTrialTabFragment extends BaseFragment {

    private TimeTrialResultsTabView tabView;

    /**
     * -1 in these fields means no tab is waiting to be restored.
     */
    private int pendingCurrentTab = -1;
    private int pendingNumTabs = -1;
    private long pendingStageID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseName = "Times";

        setDefaultTitle(R.string.main_page_title_live);

        // Turned on here and off again in onDestroy.
        useTodaysStageOrFirst(true);

        update();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(tabView != null && tabView.getStage() != null){

            pendingStageID = tabView.getStage().stage_id;
            pendingNumTabs = tabView.getNumTabs();
            pendingCurrentTab = tabView.getCurrentTab();
        }

        tabView = new TimeTrialResultsTabView(getContext());
        tabView.recentCount = 3;
        tabView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tabView.setFragment(this);
        update();
        return tabView;
    }

    @Override
    public void onDestroy() {
        useTodaysStageOrFirst(false);
        super.onDestroy();
    }

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
        update();
    }

    public void update(){
        if(tabView != null){
            tabView.setStage(stage);

            // For example, stage 12 saved on tab 2 of 4 is restored only when stage 12 again shows
            // 4 tabs; otherwise the pending values stay.
            if(stage != null
                    && pendingStageID == stage.stage_id &&
                    pendingNumTabs == tabView.getNumTabs() &&
                    pendingCurrentTab >= 0){
                tabView.setCurrentTab(pendingCurrentTab);
                pendingStageID = -1;
                pendingCurrentTab = -1;
                pendingNumTabs = -1;
            }
        }
    }
}
