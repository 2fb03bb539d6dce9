/*
 * A list of riders that sets its empty text and detail fragment on create, and installs a new
 * RiderArrayAdapter on every setRiders call.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.fragments.RiderFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;

import java.util.ArrayList;

public class RidersListView extends BaseListView {
	/**
	 * Copied into each adapter when it is built, so a change takes effect only on the next
	 * setRiders call.
	 */
	public boolean showFantasyPoints = false;
	public boolean hideValues = false;

	public RidersListView(Context context) {
		super(context);
	}

	public RidersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RidersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		setEmptyText(R.string.riders_empty_text);
		detailClass = RiderFragment.class;
	}

	public void setRiders(ArrayList<Rider> riders) {
		// The shallow clone gives the adapter its own ArrayList, so later adds or removes on the
		// caller's list do not reach it; the Rider objects are still shared.
		RiderArrayAdapter adapter = getRiderListAdapter((ArrayList<Rider>) riders.clone());
		setListAdapter(adapter);
	}

	/**
	 * Subclasses can override this to supply another adapter; this version copies
	 * showFantasyPoints into it.
	 */
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
		RiderArrayAdapter adapter = new RiderArrayAdapter(getContext(), riders);
		adapter.showFantasyPoints = showFantasyPoints;
		return adapter;
	}
}
