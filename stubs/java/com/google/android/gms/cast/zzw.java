// Stand-in for the route options of Google Play services cast that the project's
// RouteOptionsBuilder builds: the media route category, the receiver application id and its
// namespaces, two flags, and the cast device the routes are limited to (RouteOptionsBuilder
// passes false, true and no device).
package com.google.android.gms.cast;

import java.util.Collection;

final class zzw {

	final String category;
	final String applicationId;
	final Collection namespaces;
	final boolean firstFlag;
	final boolean secondFlag;
	final zzt castDevice;

	zzw(String category, String applicationId, Collection namespaces, boolean firstFlag, boolean secondFlag, zzt castDevice) {
		this.category = category;
		this.applicationId = applicationId;
		this.namespaces = namespaces;
		this.firstFlag = firstFlag;
		this.secondFlag = secondFlag;
		this.castDevice = castDevice;
	}
}
