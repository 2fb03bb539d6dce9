// Stand-in for com.google.android.gms.common.api.Scope (Google Play services base).
// An OAuth scope asked for at sign-in, e.g. "email" or "profile".
package com.google.android.gms.common.api;

public final class Scope {

	private final String scopeUri;

	public Scope(String scopeUri) {
		this.scopeUri = scopeUri;
	}

	public String getScopeUri() {
		return scopeUri;
	}
}
