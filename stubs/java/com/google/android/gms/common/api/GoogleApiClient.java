// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base).
// The stand-in services need no Google Play services app, so connecting always succeeds: connect()
// makes each added API's client and reports onConnected to the connection callbacks. With
// enableAutoManage the client follows the activity: it connects on start and disconnects on stop.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds each added API's client and calls onConnected with no checks, so connecting never fails
 * here, unlike Google Play services, where it can fail with a ConnectionResult.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(@NonNull ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;
		private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
		private FragmentActivity autoManageActivity;

		public Builder(Context context) {
			this.context = context;
		}

		/** The listener is not kept: connecting never fails here. */
		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			this.autoManageActivity = activity;
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient(context, apis, connectionCallbacks);
			if (autoManageActivity != null) {
				client.followLifecycle(autoManageActivity);
			}
			return client;
		}
	}

	private final Context context;
	private final Map<Api<?>, Object> apis;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final Map<Api.ClientKey<?>, Api.Client> clients = new HashMap<>();
	private boolean connected;

	private GoogleApiClient(Context context, Map<Api<?>, Object> apis, List<ConnectionCallbacks> connectionCallbacks) {
		this.context = context;
		this.apis = new LinkedHashMap<>(apis);
		this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
	}

	public Context getContext() {
		return context;
	}

	/** The client of an API added to this GoogleApiClient, made from the options given to addApi. */
	@SuppressWarnings("unchecked")
	public <C extends Api.Client> C getClient(Api.ClientKey<C> key) {
		makeClients();
		C client = (C) clients.get(key);
		if (client == null) {
			throw new IllegalArgumentException("No API with this client key was added to the GoogleApiClient");
		}
		return client;
	}

	/**
	 * Private in this stub, unlike Google Play services, where connect() and disconnect() are
	 * public; here only enableAutoManage's lifecycle observer calls them, so a client built
	 * without it never connects.
	 */
	private void connect() {
		if (connected) {
			return;
		}
		makeClients();
		connected = true;
		for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
			callbacks.onConnected(null);
		}
	}

	private void disconnect() {
		connected = false;
	}

	@SuppressWarnings("unchecked")
	private void makeClients() {
		for (Map.Entry<Api<?>, Object> entry : apis.entrySet()) {
			Api<Object> api = (Api<Object>) entry.getKey();
			if (!clients.containsKey(api.getClientKey())) {
				clients.put(api.getClientKey(), api.buildClient(context, entry.getValue()));
			}
		}
	}

	private void followLifecycle(LifecycleOwner owner) {
		owner.getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
				if (event == Lifecycle.Event.ON_START) {
					connect();
				} else if (event == Lifecycle.Event.ON_STOP) {
					disconnect();
				} else if (event == Lifecycle.Event.ON_DESTROY) {
					source.getLifecycle().removeObserver(this);
				}
			}
		});
	}
}
