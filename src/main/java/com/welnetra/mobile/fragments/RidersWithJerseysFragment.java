package com.welnetra.mobile.fragments;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;

import java.util.ArrayList;

/**
 * A rider list (for example the riders of a group) showing each rider's jersey instead of the flag.
 */
public class RidersWithJerseysFragment extends RidersFragment {

	public RidersWithJerseysFragment() {
	}

	@Override
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riderArray) {
		RiderArrayAdapter adapter = super.getRiderListAdapter(riderArray);
		adapter.showJerseys = true;
		return adapter;
	}
}
