// Stand-in for Google Play services: com.google.android.gms.common.api.PendingResult.
package com.google.android.gms.common.api;

/** A result that is already known: setResultCallback answers at once, on the caller's thread. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        if (callback != null) {
            // Play services delivers this on the main thread.
            callback.onResult(result);
        }
    }
}
