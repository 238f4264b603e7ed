// Stand-in for Google Play services: com.google.android.gms.common.ConnectionResult.
package com.google.android.gms.common;

/** Why a GoogleApiClient could not connect. */
public final class ConnectionResult {
    private final String errorMessage;

    /**
     * Play services' constructor takes a status code.
     */
    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
