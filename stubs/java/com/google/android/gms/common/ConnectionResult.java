// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base).
// Only the type is needed: the code's OnConnectionFailedListener takes it, and the stand-in
// GoogleApiClient always connects, so no failure is ever reported with it.
package com.google.android.gms.common;

public final class ConnectionResult {
}
