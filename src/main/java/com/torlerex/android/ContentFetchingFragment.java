/*
 * Base fragment that sends a network request through the application's shared queue and keeps at
 * most one in flight. Subclasses build the request in createRequest; performRequest cancels any
 * earlier one first, and onDestroy cancels whatever is still pending.
 */
package com.torlerex.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.torlerex.android.net.APIRequest;

public abstract class ContentFetchingFragment extends Fragment {
    private static final String TAG = "ContentFetchingFragment";
    protected APIRequest currentRequest;
    protected boolean loaded = false;

    public ContentFetchingFragment() {
        // A retained instance survives configuration changes, so onCreate, and with it the initial
        // request, runs once rather than after every rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        performRequest(false);
    }

    @Override
    public void onDestroy() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
        super.onDestroy();
    }

    public void performRequest(boolean forceRequest) {
        if (currentRequest != null) {
            Log.d(TAG, "Cancel request");
            cancelRequest();
        }
        // A null return means nothing is queued.
        currentRequest = createRequest(forceRequest);
        if (currentRequest != null) {
            Log.d(TAG, "Perform request");
            BlackFridayApplication.addRequest(currentRequest);
        }
    }

    public void cancelRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
    }

    /**
     * Drops the reference without cancelling, so a later performRequest or onDestroy has nothing
     * left to cancel.
     */
    protected void finishRequest() {
        Log.d(TAG, "Finish request");
        currentRequest = null;
    }

    protected abstract APIRequest createRequest(boolean forceRequest);
}
