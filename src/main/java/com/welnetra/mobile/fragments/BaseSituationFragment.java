/*
 * Drives a race situation header view and a summary text from the current Stage. When the stage
 * has a live message, is not in replay and messages are not ignored, the message fills the summary
 * and the content frame is hidden; otherwise the frame is shown. Refreshes come from lifecycle
 * callbacks, from a repeating timer when a Tracker flag is on, and from events on the stage, its
 * tour and the Tracker. All of these end in updateStats, and setStage moves the event
 * registrations from the old stage to the new one.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.RaceSituationView;

import java.util.Timer;

public class BaseSituationFragment extends BaseFragment {

    /**
     * When true, updateHeaderAndFiller never looks up a live message, so a set stage always gets
     * an empty summary and a visible container.
     */
    protected boolean ignoreStageMessage = false;
    /**
     * Read on every updateStats: true sets the race situation view to GONE, false to VISIBLE.
     */
    protected boolean hideHeader = false;

    /**
     * Created only in onCreate when the Tracker flag is true and cancelled in onDestroy; otherwise
     * it stays null.
     */
    private Timer updateTimer = null;

    /**
     * One shared listener instance, so each removeEventListener call in setStage can undo the
     * matching add.
     */
    private UpdateStatsHandler updateStatsHandler = new UpdateStatsHandler();

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content frame id set here is the same view that getContainerView looks up and
        // toggles against the summary.
        root_layout = R.layout.base_race_situation_fragment_layout;
        root_layout_content_id = R.id.base_race_situation_fragment_layout_frame;
        baseName = "Stats";
        pageViewNameOverride = "Stats";
        setDefaultTitle(R.string.main_page_title_live);
        if (Tracker.getInstance().getParamBooleanForKey("race_situation_show_welcome_before_stage_start", false)) {
            // The task only calls updateStats; the Timer is kept so onDestroy can cancel it.
            updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {

                @Override
                public void run() {
                    updateStats();
                }
            }, 60000L, 60000L);
        }

        useTodaysStageOrFirst(true);

        // If hostView is not set yet, every view getter returns null and updateStats does nothing;
        // onCreateView repeats the call once the view exists.
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        useTodaysStageOrFirst(true);
        update();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        // Passes false, reversing the true passed in onCreate and onCreateView.
        useTodaysStageOrFirst(false);
        super.onDestroy();
    }

    @Override
    protected void metricChanged() {
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStats();
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // The data must be a Stage or null, or the cast throws ClassCastException.
        setStage((Stage) data);
    }

    @Override
    public void setStage(Stage s) {
        // Listeners are removed while stage still points at the old stage, and the header view
        // drops it, before the base class switches stages.
        if (stage != null) {
            Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", updateStatsHandler);
            stage.removeEventListener("Stage_LiveChanged", updateStatsHandler);
            stage.removeEventListener("Stage_ResultsLoaded", updateStatsHandler);
            stage.tour.removeEventListener("Tour_StandingsLoaded", updateStatsHandler);
            Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", updateStatsHandler);
            if (getRaceSituationView() != null) {
                getRaceSituationView().setStage(null);
            }
        }
        super.setStage(s);
        if (stage != null) {
            stage.addEventListener("Stage_LiveChanged", updateStatsHandler);
            stage.addEventListener("Stage_ResultsLoaded", updateStatsHandler);
            stage.tour.addEventListener("Tour_StandingsLoaded", updateStatsHandler);
            Tracker.getInstance().addEventListener("Tracker_ParamsChanged", updateStatsHandler);
            Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", updateStatsHandler);
        }
        // Runs even when the new stage is null; the summary then shows empty text and the
        // container is hidden.
        update();
    }

    @Override
    protected void update() {
        updateStats();
    }

    protected void updateStats() {
        // All three views must be found, so nothing changes before the layout is inflated or after
        // hostView is gone.
        if (getRaceSituationView() != null && getSummaryView() != null && getContainerView() != null) {
            updateHeaderAndFiller(this, getRaceSituationView(), getSummaryView(), getContainerView(), stage, ignoreStageMessage);
            getRaceSituationView().setVisibility(hideHeader ? View.GONE : View.VISIBLE);
        }
    }

    private RaceSituationView getRaceSituationView() {
        return hostView != null ? (RaceSituationView) hostView.findViewById(R.id.base_race_situation_fragment_race_situation_view) : null;
    }

    private TextView getSummaryView() {
        return hostView != null ? (TextView) hostView.findViewById(R.id.base_race_situation_fragment_summary_text) : null;
    }

    private View getContainerView() {
        return hostView != null ? hostView.findViewById(R.id.base_race_situation_fragment_layout_frame) : null;
    }


    /**
     * Sets the header view's stage only when it differs, then chooses the summary. Cases: null
     * stage gives an empty visible summary and a hidden container; a stage with a message shows
     * the message and hides the container; a stage with no message, in replay or ignored, hides
     * the summary and shows the container.
     */
    protected static void updateHeaderAndFiller(BaseFragment fragment, RaceSituationView raceSituationView, TextView summaryView, View containerView, Stage stage, Boolean ignoreStageMessage) {
        if (raceSituationView != null) {
            if (raceSituationView.getStage() != stage) {
                raceSituationView.setStage(stage);
            }
            raceSituationView.fragment = fragment;
        }

        if (summaryView != null && containerView != null) {

            String message = null;

            if (stage != null && (!stage.replayActive) && !ignoreStageMessage) {

                message = StringHelper.liveMessageForStage(stage);
            }

            if (message != null) {
                // A non-null result is text with links, so LinkMovementMethod is set to make them
                // clickable; a null result falls back to the plain message.
                CharSequence link = addNextTourLinkToText(message, fragment);
                if (link != null) {
                    summaryView.setMovementMethod(LinkMovementMethod.getInstance());
                    summaryView.setText(link, TextView.BufferType.SPANNABLE);
                } else {
                    summaryView.setText(message);
                }
            } else {
                summaryView.setText("");
            }

            summaryView.setAutoLinkMask(Linkify.WEB_URLS);

            summaryView.setVisibility((stage == null || message != null) ? View.VISIBLE : View.GONE);
            containerView.setVisibility((stage == null || message != null) ? View.GONE : View.VISIBLE);
        }
    }

    public static boolean hasFillerForStage(Stage stage) {
        // Same message test as updateHeaderAndFiller, but without the replay and ignore checks.
        return stage != null && StringHelper.liveMessageForStage(stage) != null;
    }


    private class UpdateStatsHandler implements IEventListener {

        /**
         * The event itself is not read; every registered event just refreshes the views.
         */
        public void handleEvent(Event e) {
            updateStats();
        }
    }
}
