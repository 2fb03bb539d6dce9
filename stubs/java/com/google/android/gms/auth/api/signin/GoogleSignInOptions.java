// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services
// auth). What a sign-in asks for: scopes, the e-mail address and a server auth code.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds a sign-in's scopes, e-mail flag and server client id; the Builder drops repeated scope
 * URIs and keeps the order they were first requested in.
 */
public final class GoogleSignInOptions {

	/** The basic profile (the "openid" and "profile" scopes). */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestScopes(new Scope("openid"), new Scope("profile")).build();

	private final List<Scope> scopes;
	private final boolean emailRequested;
	private final String serverClientId;

	private GoogleSignInOptions(List<Scope> scopes, boolean emailRequested, String serverClientId) {
		this.scopes = Collections.unmodifiableList(scopes);
		this.emailRequested = emailRequested;
		this.serverClientId = serverClientId;
	}

	public static final class Builder {

		private final Set<String> scopeUris = new LinkedHashSet<>();
		private boolean emailRequested;
		private String serverClientId;

		/**
		 * Private in this stub, unlike the library's public no-argument Builder, so callers must
		 * start from existing options such as DEFAULT_SIGN_IN.
		 */
		private Builder() {
		}

		/** Starts from the given options. */
		public Builder(GoogleSignInOptions options) {
			for (Scope scope : options.scopes) {
				scopeUris.add(scope.getScopeUri());
			}
			emailRequested = options.emailRequested;
			serverClientId = options.serverClientId;
		}

		public Builder requestEmail() {
			emailRequested = true;
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... moreScopes) {
			scopeUris.add(scope.getScopeUri());
			for (Scope more : moreScopes) {
				scopeUris.add(more.getScopeUri());
			}
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build() {
			List<Scope> scopes = new ArrayList<>();
			for (String uri : scopeUris) {
				scopes.add(new Scope(uri));
			}
			return new GoogleSignInOptions(scopes, emailRequested, serverClientId);
		}
	}
}
