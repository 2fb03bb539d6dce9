// Stand-in for the cast device type of Google Play services cast that the project's
// RouteOptionsBuilder takes (and does not keep). Only the type is needed.
package com.google.android.gms.cast;

final class zzt {

	private zzt() {
	}
}
