// Stand-in for androidx.viewbinding.ViewBindings (androidx viewbinding, not served here).
// colorpickerview's generated bindings call findChildViewById while binding their layouts.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {

	private ViewBindings() {
	}

	/**
	 * Looks for the id below rootView, skipping rootView itself: each direct child is searched in
	 * turn (the child and its own descendants). Returns null when no child holds the id.
	 */
	public static <T extends View> T findChildViewById(View rootView, int id) {
		if (!(rootView instanceof ViewGroup)) {
			return null;
		}
		ViewGroup group = (ViewGroup) rootView;
		for (int i = 0; i < group.getChildCount(); i++) {
			T found = group.getChildAt(i).findViewById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
