/*
 * Lists the available tours and, when one is tapped, hands it to the application as the selected
 * tour.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;

public class EventsFragment extends BaseListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useTour(true);
	}

	@Override
	public void setTour(Tour tour) {
		// The tour argument is not stored here; the call only rebuilds the list.
		update();
	}

	@Override
	protected void update() {
		if(getActivity() == null) { return; }
		// The list is built only while no tour is set.
		if(tour != null) { return; }
		ArrayList<BaseArrayAdapterItem> tours = BaseApplication.getInstance().getTours(getActivity());
		BaseArrayAdapter<BaseArrayAdapterItem> adapter = new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), tours);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id, String acTitle) {
		BaseArrayAdapterItem item = (BaseArrayAdapterItem) l.getItemAtPosition(position);
		// Each item's detailData must hold a Tour.
		Tour eventTour = (Tour) item.detailData;
		BaseApplication.getInstance().userSelectedTour(eventTour);
	}
}
