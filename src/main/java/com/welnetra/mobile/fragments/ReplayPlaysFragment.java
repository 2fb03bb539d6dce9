package com.welnetra.mobile.fragments;

import android.os.Bundle;

/**
 * The commentary of a stage during a data replay. The stage already limits its plays to those
 * before the replay time and reports each change as a plays load, so the list follows the replay.
 */
public class ReplayPlaysFragment extends PlaysFragment {

	public ReplayPlaysFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ReplayPlaysTableViewController";
	}
}
