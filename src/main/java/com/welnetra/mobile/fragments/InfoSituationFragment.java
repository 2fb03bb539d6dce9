/*
 * Same rider-group situation screen as its parent, but pageName is cleared after creation.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

public class InfoSituationFragment extends GroupsSituationFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = null;
	}
}
