/*
 * Collects a category, an application id and a namespace collection, and build passes them with
 * the fixed values false, true and null into a new zzw.
 */
package com.google.android.gms.cast;

import java.util.Collection;

final class RouteOptionsBuilder {
    String applicationId;
    private String category = "com.google.android.gms.cast.CATEGORY_CAST";
    Collection namespaces;

    RouteOptionsBuilder(zzt castDevice) {
    }

    static zzw build(RouteOptionsBuilder builder) {
        return new zzw(builder.category, builder.applicationId, builder.namespaces, false, true, null);
    }
}
