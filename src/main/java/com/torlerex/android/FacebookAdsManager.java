package com.torlerex.android;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

/**
 * Wraps a Facebook NativeAdsManager that starts loading up to 10 native ads as soon as it is
 * constructed and reports to the given listener; callers then read the count and take ads one at a
 * time.
 */
public class FacebookAdsManager {
    private NativeAdsManager manager;

    public FacebookAdsManager(final Context context, NativeAdsManager.Listener listener, String placementId) {
        manager = new NativeAdsManager(context, placementId, 10);
        manager.setListener(listener);
        manager.loadAds();
    }

    public int adCount() {
        return manager.getUniqueNativeAdCount();
    }

    public NativeAd fetchAd() {
        return manager.nextNativeAd();
    }
}
