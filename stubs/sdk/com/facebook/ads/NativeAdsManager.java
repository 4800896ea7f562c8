// Stand-in for the Audience Network SDK, used so the app runs without the ad service.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads {@code count} stand-in native ads and hands them out in turn.
 */
public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private final int count;
    private int next;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int count) {
        this.count = count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdsLoaded());
    }

    public int getUniqueNativeAdCount() {
        return count;
    }

    public NativeAd nextNativeAd() {
        return new NativeAd(next++ % count + 1);
    }
}
