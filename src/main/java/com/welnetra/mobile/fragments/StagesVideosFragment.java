/*
 * Lists a tour's stages with how many replay videos each has, and opens MyVideosFragment for a
 * chosen stage, which shows only videos with replay and is titled with the stage name. setTour
 * moves the Stage_VideosLoaded registrations from every stage of the old tour to every stage of
 * the new one before calling update. update builds a new adapter when none exists or the tour has
 * changed. Otherwise it refreshes the existing adapter, so the counts follow newly loaded videos.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;

import java.util.List;

public class StagesVideosFragment extends BaseListFragment {

	public static class MyVideosFragment extends VideosFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate so the flag is already in place while the base onCreate
			// runs.
			this.showVideosWithReplay = true;
			super.onCreate(savedInstanceState);
		}

		@Override
		public void setStage(Stage stage) {
			super.setStage(stage);
			if (stage != null) {
				setTitle(StringHelper.localizedStageName(stage));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "Videos";
		pageViewNameOverride = "Videos";
		detailClass = MyVideosFragment.class;
		setDefaultTitle(R.string.main_page_title_videos);
		useTour(true);
	}

	/**
	 * The tour the current adapter was built from, compared by reference to decide between
	 * rebuilding and refreshing.
	 */
	private Tour adapterTour;

	@Override
	public void setTour(Tour tour) {
		if (this.tour != null) {
			for (Stage stage : this.tour.stages) {
				removeUpdateEvent(stage, "Stage_VideosLoaded");
			}
		}
		super.setTour(tour);
		if (this.tour != null) {
			for (Stage stage : this.tour.stages) {
				addUpdateEvent(stage, "Stage_VideosLoaded");
			}
		}
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null) {
			return;
		}
		if (tour != null) {
			// The adapter is built once per tour. Later updates reuse it instead of replacing it.
			if (getListAdapter() == null || adapterTour != tour) {
				adapterTour = tour;
				setListAdapter(new StageArrayAdapter(getActivity(),
						(List<Stage>) tour.stages.clone()));
			} else {
				refreshListUsingSameAdapter();
			}
		}
	}

	private class StageArrayAdapter extends BaseArrayAdapter<Stage> {

		public StageArrayAdapter(Context context, List<Stage> items) {
			super(context, items);
		}

		@Override
		public String getNavigationTag(Stage item) {
			return item.getKeyNumber() + "";
		}

		@Override
		public String getTitle(Stage item) {
			return StringHelper.localizedStageNameOrDescription(item);
		}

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
		public String getSubtitle(Stage item) {
			// The count picks the string: 0 fills $COUNT$ in the plural form with "0", 1 uses the
			// singular form, and a count of 4 reads as the plural with "4".
			int count = item.getVideosWithReplay().size();
			String s;
			if (count == 0) {
				s = ResourceUtils.getResourceString(R.string.subtitle_n_videos,
						"$COUNT$", "0");
			} else if (count == 1) {
				s = ResourceUtils.getResourceString(R.string.subtitle_1_video);
			} else {
				s = ResourceUtils.getResourceString(R.string.subtitle_n_videos,
						"$COUNT$", count + "");
			}
			return s;
		}
	}
}
