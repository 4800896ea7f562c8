/*
 * Wraps a Google Mobile Ads AdView as a BannerAd and overrides the library's AdListener callbacks
 * to report load success or failure to the optional listener. The constructor sets the smart
 * banner size and the placement's Google ad unit ID before any load call.
 */
package com.torlerex.android.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torlerex.android.Analytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class GoogleBannerAd extends AdListener implements BannerAd {

    @NonNull
    private BannerAdFactory.Placement placement;

    @Nullable
    private BannerAdListener listener;

    @NonNull
    private AdView adView;

    GoogleBannerAd(@NonNull BannerAdFactory.Placement placement, @NonNull Context context, @Nullable BannerAdListener listener) {
        this.placement = placement;
        this.listener = listener;

        adView = new AdView(context);
        adView.setAdListener(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(placement.googleId(context));
    }

    @NonNull
    @Override
    public View view() {
        return adView;
    }

    @Override
    public void load(@Nullable String keywords) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        if (keywords != null) {
            // The whole keywords string is added as a single keyword; null adds none.
            adRequestBuilder.addKeyword(keywords);
        }

        adView.loadAd(adRequestBuilder.build());
    }

    @Override
    public void onAdLoaded() {
        if (this.listener != null) {
            this.listener.onAdLoaded(true);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (this.listener != null) {
            this.listener.onAdLoaded(false);
        }
    }

    @Override
    public void onAdLeftApplication() {
       Analytics.trackEvent("ads", "click", placement.toString(), BannerAdFactory.Type.Google.value());
    }
}
