// Stand-in for Google Play services, used so the app runs without the Play services.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
