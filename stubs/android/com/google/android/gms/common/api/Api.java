// Stand-in for Google Play services: com.google.android.gms.common.api.Api.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient can be built with. The stand-in's plumbing: the client calls onConnect
 * and onDisconnect, and the API (e.g. Cast.API) keeps its per-client state there.
 */
public class Api<O> {
    public void onConnect(GoogleApiClient client, O options) {
    }

    public void onDisconnect(GoogleApiClient client) {
    }
}
