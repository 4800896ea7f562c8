/*
 * Turns ad lifecycle callbacks (open, close, leaving the app, load failure) into analytics events
 * in one category, each tagged with the label given when the listener is created.
 */
package com.torlerex.android;

import com.google.android.gms.ads.AdListener;

public class TrackingAdListener extends AdListener {
    private static final String CATEGORY = "ads";
    private static final String FAIL_ACTION = "fail";
    private static final String OPEN_ACTION = "open";
    private static final String CLOSE_ACTION = "close";
    private static final String GO_ACTION = "go";

    private String label;

    public TrackingAdListener(String label) {
        this.label = label;
    }

    @Override public void onAdClosed() {
        Analytics.trackEvent(CATEGORY, CLOSE_ACTION, label);
    }

    /**
     * The error code is dropped, so every load failure is logged with the same action and label.
     */
    @Override public void onAdFailedToLoad(int errorCode) {
        Analytics.trackEvent(CATEGORY, FAIL_ACTION, label);
    }

    @Override public void onAdLeftApplication() {
        Analytics.trackEvent(CATEGORY, GO_ACTION, label);
    }

    @Override public void onAdOpened() {
        Analytics.trackEvent(CATEGORY, OPEN_ACTION, label);
    }
}
