// Stand-in for Google Play services, used so the app runs without the Play services.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * A result that will be handed to a callback.
 */
public interface PendingResult<R extends Result> {
    /**
     * Hands the result to the callback, waiting at most maxWait for it.
     */
    void setResultCallback(ResultCallback<R> callback, long maxWait, TimeUnit unit);
}
