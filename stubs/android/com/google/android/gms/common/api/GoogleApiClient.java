// Stand-in for Google Play services: com.google.android.gms.common.api.GoogleApiClient.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** connect() connects at once and reports onConnected on the caller's thread. */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api<Object>> apis;
    private final List<Object> apiOptions;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        apis = new ArrayList<>(builder.apis);
        apiOptions = new ArrayList<>(builder.apiOptions);
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        for (int i = 0; i < apis.size(); i++) {
            apis.get(i).onConnect(this, apiOptions.get(i));
        }
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        for (Api<Object> api : apis) {
            api.onDisconnect(this);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connecting is immediate, so a client is never caught connecting. */
    public boolean isConnecting() {
        return false;
    }

    public static final class Builder {
        private final List<Api<Object>> apis = new ArrayList<>();
        private final List<Object> apiOptions = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context must not be null");
            }
        }

        @SuppressWarnings("unchecked")
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add((Api<Object>) api);
            apiOptions.add(options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Kept for the caller's sake: connecting never fails in the stand-in. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Unlike Play services, whose build() throws IllegalArgumentException when no API was
         * added, this stub builds a client with no APIs.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
