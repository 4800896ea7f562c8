// Stand-in for the Google Mobile Ads SDK, used so the app runs without the ad service.
package com.google.android.gms.ads;

/**
 * A request for an ad. Keywords do not change which stand-in ad is shown.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
