/*
 * Builds the rows of one time-trial results list for a stage. For finish or split times it can put
 * a short section of the latest results above the full standings. update() reads the inherited
 * stage, type and splitIndex and fetches the data from the stage's TimeTrialResults. When recent
 * data exists, addLastNextSection adds a tappable header and up to recentCount rows before a
 * standings header and the main rows. For a start list that shows start times, rows for starters
 * are faded, and the list selects the first row that is not faded once the adapter is set.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.RiderFragment;
import com.welnetra.mobile.fragments.TeamFragment;
import com.welnetra.mobile.fragments.TimeTrialResultsFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;

public class TimeTrialResultsWithLeadersListView extends TimeTrialResultsListView {

    /**
     * Largest number of recent rows shown above the standings; zero or less skips the recent
     * section and the standings header.
     */
    public int recentCount = 3;

    private BaseArrayAdapterItem.IncludeItemInSearchHandler searchHandler = new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
        @Override
        public boolean includeItemInSearch(BaseArrayAdapterItem item, String searchText) {
            return sIncludeItemInSearch((TimeTrialResult) item.detailData, searchText);
        }
    };

    public TimeTrialResultsWithLeadersListView(Context context) {
        super(context);
    }

    public TimeTrialResultsWithLeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeTrialResultsWithLeadersListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void update() {
        // Nothing is built without a context, which both the resource strings and the adapter
        // need.
        if (getContext() == null) {
            return;
        }

        if (stage != null && type != null) {
            TimeTrialResults ttr = stage.getTimeTrialResults();

            ArrayList<TimeTrialResult> results = ttr.getDataForTypeAndIndex(type, splitIndex);
            // Fading and the scroll target apply only when this is true. Row building below tests
            // the type alone, so start-list rows still use the start-list getters when starters
            // are hidden or there are no start times.
            boolean isStartList = type.equalsIgnoreCase(TimeTrialResults.START_LIST) && !Tracker.getInstance().getHideTimeTrialStarters() && ttr.hasStartTimes();

            // A team on the first result marks team results: taps open TeamFragment and the recent
            // title uses team wording. An empty list sets no detail class.
            Boolean singles = (results.size() > 0 && results.get(0).team != null);
            detailClass = results.size() == 0 ? null : singles ? TeamFragment.class : RiderFragment.class;
            Boolean hasRecent = false;
            String recentTypeName = null;
            ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

            // Only finish and split times have a recent counterpart; any other type leaves
            // recentTypeName null and gets no recent section.
            if (type.equalsIgnoreCase(TimeTrialResults.FINISH_TIMES)) {
                recentTypeName = TimeTrialResults.RECENT_FINISH_TIMES;
            } else if (type.equalsIgnoreCase(TimeTrialResults.SPLIT_TIMES)) {
                recentTypeName = TimeTrialResults.RECENT_SPLIT_TIMES;
            }

            if (recentTypeName != null && recentCount > 0) {
                // Recent data uses the same splitIndex as the main list, so recent split rows
                // match the split being shown.
                ArrayList<TimeTrialResult> recent = ttr.getDataForTypeAndIndex(recentTypeName, splitIndex);

                if (recent.size() > 0) {
                    hasRecent = true;
                    String title = getResourceString(singles ? R.string.timetrial_last_teams_section_title : R.string.timetrial_last_riders_section_title);
                    addLastNextSection(title, recentTypeName, recent, recentCount, items);
                }
            }

            // The standings header appears only after a recent section, so a list without recent
            // rows starts straight with results.
            if (hasRecent) {
                items.add(BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.timetrial_standings_section_title), ""));
            }

            // Position of the first row that is not faded, or -1 for none. Start lists never get a
            // recent section, so i is also the adapter position: with starters 0 to 4 faded, this
            // becomes 5.
            int scrollToItem = -1;

            for (int i = 0; i < results.size(); i++) {
                TimeTrialResult result = results.get(i);

                if (type.equalsIgnoreCase(TimeTrialResults.START_LIST)) {
                    BaseArrayAdapterItem item = new BaseArrayAdapterItem(
                            TimeTrialResultsListView.getTitle(result),
                            TimeTrialResultsListView.getSubtitleForStartList(result),
                            TimeTrialResultsListView.getValueForStartList(result),
                            "",
                            TimeTrialResultsListView.getImage(result),
                            null,
                            result,
                            null);

                    items.add(item);

                    if (isStartList) {
                        boolean faded = TimeTrialResultsListView.getFadedForStartList(result);
                        item.isFaded = faded;

                        if (scrollToItem == -1 && !faded) {
                            scrollToItem = i;
                        }
                    }

                } else {
                    // Rows that are not start-list rows show a rank index and no image.
                    items.add(new BaseArrayAdapterItem(
                            TimeTrialResultsListView.getTitle(result),
                            TimeTrialResultsListView.getSubtitle(result),
                            TimeTrialResultsListView.getValue(result),
                            TimeTrialResultsListView.getIndex(result),
                            null,
                            null,
                            result,
                            null));
                }
            }

            // When a row is to be selected, child layout is blocked around the adapter swap. The
            // finally block always unblocks it, even if setListAdapter throws, and only then
            // selects the row.
            try {
                if (scrollToItem >= 0) {
                    setBlockLayoutChildren(true);
                }

                setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getContext(), items));
            } finally {
                if (scrollToItem >= 0) {
                    setBlockLayoutChildren(false);
                    setSelection(scrollToItem);
                }
            }

            setEmptyText(getEmptyTextForType(stage, type, ttr));
        }
    }

    /**
     * Adds a header that opens TimeTrialResultsFragment for the full recent list (same stage,
     * recent type and split), then at most count rows. With count 3 it adds four items for ten
     * recent results, or three items for two.
     */
    private void addLastNextSection(String title, String recentTypeName, ArrayList<TimeTrialResult> results, int count, ArrayList<BaseArrayAdapterItem> items) {
        BaseArrayAdapterItem headerItem = BaseArrayAdapterItem.segmentHeader(
                title,
                "",
                TimeTrialResultsFragment.class,
                new TimeTrialResultsFragment.Data(stage, recentTypeName, splitIndex),
                null,
                null);

        items.add(headerItem);

        for (int i = 0; i < count && i < results.size(); i++) {
            TimeTrialResult r = results.get(i);
            items.add(new BaseArrayAdapterItem(
                    TimeTrialResultsListView.getTitle(r),
                    TimeTrialResultsListView.getSubtitle(r),
                    TimeTrialResultsListView.getValue(r),
                    TimeTrialResultsListView.getIndex(r),
                    null,
                    0,
                    null,
                    r,
                    null,
                    null,
                    null,
                    new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
                        @Override
                        public boolean includeItemInSearch(BaseArrayAdapterItem item, String searchText) {
                            // A search matches on the rider first, then on the team. A result with
                            // neither always matches, so it stays visible during any search.
                            Result r = (Result) item.detailData;
                            Rider rider = r.rider;

                            if (rider != null) {
                                return rider.includeInSearch(searchText);
                            }

                            Team team = r.team;

                            if (team != null) {
                                return team.includeInSearch(searchText);
                            } else {
                                return true;
                            }
                        }
                    },
                    null));
        }
    }
}
