/*
 * Shows the stages of one tour as a list, each row giving an index label, localized name, start
 * date with optional distance, and a terrain image, with today's stage tinted as selected.
 * setStage derives the tour from the stage, and setTour rebuilds the adapter through update, which
 * does nothing until the fragment has an activity. On each resume, when today's stage differs from
 * the one last handled, the list is scrolled so that stage and up to three following rows are on
 * screen. ensureVisible retries itself on the main thread until the list has been laid out.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;

import java.util.List;

public class StageListFragment extends BaseListFragment {
	/**
	 * Id of today's stage the list was last scrolled for, so a resume with the same today's stage
	 * leaves the user's scroll position alone.
	 */
	private long last_stage_id = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		baseName = "Stages";
		pageViewNameOverride = "Stages";
		detailClass = StageDetailsFragment.class;
		setDefaultTitle(R.string.main_page_title_stages);
		useTodaysStageOrFirst(true);
	}

	
	 @Override public void onResume() { super.onResume();
	 
	 Tour tour = this.tour ; 
	 
	  if ( tour != null ) { 
		  Stage stage = tour.todaysStage ; 
		  if ( stage != null ) { 
			  long id = stage.stage_id ; 
			  if ( id != last_stage_id ) { 
				  last_stage_id = id ; 
				  
				  // show today's stage together with a few of the following ones
				  long pos = stage.index + 3 ; 
				  // Clamped to the last row: with 21 stages and today's index 19, pos is 22 and
				  // becomes 20.
				  if ( pos >= tour.numStages ) { 
					  pos = tour.numStages - 1 ; 
				  }	 			  
				  
				  this.ensureVisible( ( int ) pos ) ; 
			  }			 
		  } 
	  }
	 }
	
	
	/**
	 * Scrolls only when pos lies outside the visible range, and aims one row past it (pos - 1
	 * above, pos + 1 below) so the target is not left at the very edge; for first 2, last 7 and
	 * pos 10 it scrolls toward row 11.
	 */
	public void ensureVisible(int pos) {

		ListView list = getListView();

		if (list == null) {
			return;
		}

		int first = list.getFirstVisiblePosition();

		int last = list.getLastVisiblePosition();

		if (last == -1) {

			// list is not laid out yet, try again shortly
			TaskUtils.runTaskInMainThread(new EnsureVisibleTask(pos), 100);
		}

		else if (pos < first) {

			list.smoothScrollToPosition(pos - 1);
		}

		else if (pos > last) {

			list.smoothScrollToPosition(pos + 1);
		}
	}

	private class EnsureVisibleTask implements TaskUtils.ITask {

		int pos;

		EnsureVisibleTask(int pos) {
			this.pos = pos;
		}

		@Override
		public void run() {
			ensureVisible(pos);
		}
	}

	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		setTour(stage != null ? stage.tour : null);
	}

	@Override
	public void setTour(Tour tour) {
		super.setTour(tour);
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null) {
			return;
		}
		if (tour != null) {
			setListAdapter(new StageArrayAdapter(getActivity(),
					(List<Stage>) tour.stages.clone()));
		}
	}

	private class StageArrayAdapter extends BaseArrayAdapter<Stage> {

		public StageArrayAdapter(Context context, List<Stage> items) {
			super(context, items);
		}

		@Override
		public String getNavigationTag(Stage i) {
			return i.getKeyNumber() + "";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			Tour tour = StageListFragment.this.tour;
			Stage selStage = tour != null ? tour.todaysStage : null;

			// The highlight compares today's stage index with the row position, so it relies on
			// the adapter list keeping stages in index order.
			if (selStage != null && selStage.index == position) {
				v.setBackgroundColor(ResourceUtils
						.getColor(R.color.base_item_selected));
			} else {
				v.setBackgroundColor(0);
			}
			return v;
		}

		@Override
		public String getTitle(Stage item) {

			return StringHelper.localizedStageNameOrDescription(item);
		}

		@Override
		public String getSubtitle(Stage item) {
			// Start times go into the date only when the tracker setting asks for them, and a
			// course length of 0 leaves the distance off.
			int format = Tracker.getInstance().getShowStartTimes() ? R.string.formatter_day_month_date_time_timezone
					: R.string.formatter_day_month_date_timezone;
			String subtitle = StringUtils.formatDate(item.startTime, format);
			double length = item.course.length;
			if (length != 0) {
				String distance = StringUtils.formatDistance(length, true, true);
				subtitle = StringUtils.appendWithDot(subtitle, distance);
			}
			return subtitle;
		}

		/**
		 * With a prologue at index 0, that stage gets the prologue letter and later stages keep
		 * their index, so index 3 reads "3"; without a prologue, labels start at 1, so index 3
		 * reads "4".
		 */
		@Override
		public String getIndex(Stage item) {
			if (item.tour.hasPrologue()) {
				int i = item.index;

				if (i == 0) {
					return ResourceUtils
							.getResourceString(R.string.stage_list_prologue_letter);
				} else {
					return Integer.toString(i);
				}
			} else {
				return Integer.toString(item.index + 1);
			}
		}

		@Override
		public int getImageResourceId(Stage item) {
			return ImageHelper.imageForStageTerrain(item);
		}
	}

}
