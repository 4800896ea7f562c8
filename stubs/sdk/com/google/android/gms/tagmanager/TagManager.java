// Stand-in for Google Tag Manager, used so the app runs without the remote configuration service.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

/**
 * Loads containers from the app's default container resource; there is no service to ask.
 */
public class TagManager {
    private static final String TAG = "TagManager";

    private final Context context;
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context.getApplicationContext());
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verbose = enabled;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(final String containerId, int defaultContainerResourceId) {
        final ContainerHolder holder = new ContainerHolder(context, defaultContainerResourceId);
        return new PendingResult<ContainerHolder>() {
            @Override
            public void setResultCallback(final ResultCallback<ContainerHolder> callback, long maxWait, TimeUnit unit) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (verbose) {
                            Log.v(TAG, "Container " + containerId + " loaded from the default container");
                        }
                        callback.onResult(holder);
                    }
                });
            }
        };
    }
}
