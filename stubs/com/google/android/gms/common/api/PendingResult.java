// Stand-in for Play services' PendingResult: the stand-in APIs do their work at once, so the result is
// known when the PendingResult is made; await returns it and setResultCallback hands it over.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // Calls back at once on the caller's thread.
        callback.onResult(result);
    }
}
