package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * Tab host of the main tabs. Selecting the tab that is already current (a tap on its indicator,
 * a drawer row or the code's own setCurrentTab) is reported to the OnCurrentTabTappedListener,
 * so the host can pop that tab back to its root screen.
 */
public class MyTabHost extends TabHost {

	public interface OnCurrentTabTappedListener {
		void onCurrentTabTapped(String tabName);
	}

	private OnCurrentTabTappedListener currentTabTappedListener;

	public MyTabHost(Context context) {
		super(context);
	}

	public MyTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCurrentTabTappedListener(OnCurrentTabTappedListener listener) {
		currentTabTappedListener = listener;
	}

	@Override
	public void setCurrentTab(int index) {
		// TabHost ignores a selection of the current tab, so it is reported here before that.
		if (index >= 0 && index == getCurrentTab() && currentTabTappedListener != null) {
			currentTabTappedListener.onCurrentTabTapped(getCurrentTabTag());
		}

		super.setCurrentTab(index);
	}
}
