/*
 * Builds the ages list from ridersToUse, which setRidersToUse replaces before redrawing. update
 * collects the distinct known ages, then gathers each age's riders into one row with a singular or
 * counted subtitle. Every call builds a new adapter from scratch, so new riders can be set at any
 * time.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One row per rider age, youngest first. Each row opens RidersFragment with the riders of that
 * age. Riders of unknown age are left out.
 */
public class BaseRidersByAgeFragment extends BaseListFragment {

	protected ArrayList<Rider> ridersToUse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "RidersByAgeTableViewController";

		setEmptyText(R.string.riders_empty_text);

		update();
	}

	protected void setRidersToUse(ArrayList<Rider> riders) {
		ridersToUse = riders;
		update();
	}

	protected void updateAgesList() {
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null) {
			return;
		}

		// Calls before the fragment is attached and created return early; the call from onCreate
		// then draws the first list.
		if (!created) {
			return;
		}

		// With no riders the current adapter stays in place.
		if (ridersToUse == null || ridersToUse.size() == 0) {
			return;
		}

		ArrayList<Integer> ages = new ArrayList<Integer>();
		for (Rider rider : ridersToUse) {
			// An age of 0 means the birthday is unknown.
			if (rider.age > 0 && !ages.contains(rider.age)) {
				ages.add(rider.age);
			}
		}
		// Example: ages 25, 22, 25 give [22, 25], because contains keeps the repeated 25 out.
		Collections.sort(ages);

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		for (Integer age : ages) {
			ArrayList<Rider> riders = ridersOfAge(age);

			String subtitle;
			if (riders.size() == 1) {
				subtitle = getResourceString(R.string.subtitle_1_rider);
			} else {
				// For three riders, $COUNT$ becomes "3".
				subtitle = StringUtils.getResourceString(R.string.subtitle_n_riders).replace("$COUNT$", riders.size() + "");
			}

			String title = StringUtils.appendWithSeparator(getResourceString(R.string.rider_info_age), "" + age, " ");
			items.add(new BaseArrayAdapterItem(title, subtitle, 0, RidersFragment.class, riders));
		}

		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), items));
	}

	/**
	 * Keeps the order of ridersToUse.
	 */
	private ArrayList<Rider> ridersOfAge(int age) {
		ArrayList<Rider> matches = new ArrayList<Rider>();
		for (Rider rider : ridersToUse) {
			if (rider.age == age) {
				matches.add(rider);
			}
		}
		return matches;
	}
}
