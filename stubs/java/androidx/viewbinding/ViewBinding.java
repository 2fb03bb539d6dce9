// Stand-in for androidx.viewbinding.ViewBinding (androidx viewbinding, not served here).
// colorpickerview's generated bindings implement it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

	/** The top view of the bound layout. */
	View getRoot();
}
