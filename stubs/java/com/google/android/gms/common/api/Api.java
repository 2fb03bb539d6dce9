// Stand-in for com.google.android.gms.common.api.Api (Google Play services base).
// An API that a GoogleApiClient can be built with: a name, a builder that makes the API's client
// from the options given to addApi, and the key under which GoogleApiClient.getClient finds it.
package com.google.android.gms.common.api;

import android.content.Context;

public final class Api<O> {

	/** The per-client object of an API. */
	public interface Client {
	}

	/** Identifies the client of one API within a GoogleApiClient. */
	public static final class ClientKey<C extends Client> {
	}

	/** Makes an API's client from the context and the options given to addApi. */
	public abstract static class AbstractClientBuilder<C extends Client, O> {
		public abstract C buildClient(Context context, O options);
	}

	private final String name;
	private final AbstractClientBuilder<? extends Client, O> clientBuilder;
	private final ClientKey<? extends Client> clientKey;

	public <C extends Client> Api(String name, AbstractClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
		this.name = name;
		this.clientBuilder = clientBuilder;
		this.clientKey = clientKey;
	}

	Client buildClient(Context context, O options) {
		return clientBuilder.buildClient(context, options);
	}

	ClientKey<? extends Client> getClientKey() {
		return clientKey;
	}

	@Override
	public String toString() {
		return name;
	}
}
