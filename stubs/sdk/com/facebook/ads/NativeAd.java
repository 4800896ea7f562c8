// Stand-in for the Audience Network SDK, used so the app runs without the ad service.
package com.facebook.ads;

import android.view.View;

/**
 * A native ad whose texts say it is stand-in number {@code number}.
 */
public class NativeAd implements Ad {
    private final int number;

    NativeAd(int number) {
        this.number = number;
    }

    public String getAdTitle() {
        return "Sponsored " + number;
    }

    public String getAdSubtitle() {
        return "Stand-in ad " + number;
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    /**
     * Clicks on the stand-in ad lead nowhere.
     */
    public void registerViewForInteraction(View view) {
    }
}
