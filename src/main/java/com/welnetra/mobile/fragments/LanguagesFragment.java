package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lets the user pick the language of the app's texts among the app's languages. The choice is
 * stored by the Tracker, which then reloads the tour in that language. The language in use is
 * ticked.
 */
public class LanguagesFragment extends BaseListFragment {

	private static final String CHECK_MARK = "\u2713";

	public LanguagesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "LanguagesViewController";
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null || !created) {
			return;
		}

		String current = getLanguageInUse();

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		for (String language : Tracker.getInstance().getAppLanguages()) {
			String code = language.trim();
			if (code.length() == 0) {
				continue;
			}
			BaseArrayAdapterItem item = new BaseArrayAdapterItem(getLanguageName(code), null, code.equalsIgnoreCase(current) ? CHECK_MARK : null);
			item.detailData = code;
			items.add(item);
		}

		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), items));
	}

	/**
	 * A tap stores the row's language, unless it is already the one in use.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id, String deferredNavigateToPathPath) {
		Object row = l.getItemAtPosition(position);
		if (!BaseArrayAdapterItem.class.isInstance(row)) {
			return;
		}

		String code = (String) ((BaseArrayAdapterItem) row).detailData;
		if (code == null || code.equalsIgnoreCase(getLanguageInUse())) {
			return;
		}

		Tracker.getInstance().setUserSelectedLanguage(code);
		update();
	}

	/**
	 * The user's choice, or else the language the app picked.
	 */
	private String getLanguageInUse() {
		String selected = Tracker.getInstance().getUserSelectedLanguage();
		return (selected != null) ? selected : Tracker.getInstance().getLanguage();
	}

	/**
	 * The language's own name for itself, with a capital first letter. For example "fr" gives
	 * "Français".
	 */
	private static String getLanguageName(String code) {
		Locale locale = new Locale(code);
		String name = locale.getDisplayLanguage(locale);
		if (name == null || name.length() == 0) {
			return code;
		}
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}
}
