// Stand-in for the Google Mobile Ads SDK, used so the app runs without the ad service.
package com.google.android.gms.ads;

/**
 * Told about an ad's life; every callback does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
