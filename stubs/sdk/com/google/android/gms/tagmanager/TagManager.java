// Stand-in for Google Tag Manager, used so the app runs without the remote configuration service.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;

/**
 * Loads containers from the app's default container resource; there is no service to ask.
 */
public class TagManager {
    private final Context context;

    private TagManager(Context context) {
        this.context = context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context.getApplicationContext());
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        ContainerHolder holder = new ContainerHolder(context, defaultContainerResourceId);
        return (callback, maxWait, unit) -> new Handler(Looper.getMainLooper()).post(() -> callback.onResult(holder));
    }
}
