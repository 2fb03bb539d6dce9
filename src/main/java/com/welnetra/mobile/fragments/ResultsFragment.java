package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.SponsorHelper;

import java.util.ArrayList;

/**
 * Lists the results handed to it as data. Jersey screens set jerseyName, and the sponsor strip then
 * shows that jersey's sponsor.
 */
public class ResultsFragment extends BaseResultsFragment {

	/**
	 * The jersey these results belong to, or null for plain results.
	 */
	protected String jerseyName;

	public ResultsFragment() {
	}

	/**
	 * The data is the list of results to show. Null clears the list.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		setResults((ArrayList<Result>) data);
	}

	@Override
	protected Drawable getSponsorImage(IDrawableClient client) {
		if (jerseyName != null) {
			return showSponsor ? SponsorHelper.sponsorImageForJersey(jerseyName, client) : null;
		}
		return super.getSponsorImage(client);
	}

	@Override
	protected String getSponsorURL() {
		if (jerseyName != null) {
			return showSponsor ? SponsorHelper.sponsorURLForJersey(jerseyName) : null;
		}
		return super.getSponsorURL();
	}
}
