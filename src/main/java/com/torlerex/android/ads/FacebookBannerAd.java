/*
 * Wraps a Facebook ads AdView as a BannerAd. The constructor picks the banner height and placement
 * ID, and load starts the request. The network's callbacks reach the optional listener as true
 * when an ad loads and false on error. Clicks are reported to Analytics with the placement label
 * and Facebook's type value.
 */
package com.torlerex.android.ads;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torlerex.android.Analytics;
import com.torlerex.android.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FacebookBannerAd implements BannerAd, AdListener {

    private static final int HEIGHT_50 = 50;

    @NonNull
    private BannerAdFactory.Placement placement;

    @Nullable
    private BannerAdListener listener;

    @NonNull
    private AdView adView;

    FacebookBannerAd(@NonNull BannerAdFactory.Placement placement, @NonNull Context context, @Nullable BannerAd.BannerAdListener listener) {
        this.placement = placement;
        this.listener = listener;

        // determine banner size
        AdSize size;
        // Converts the ad_height dimension from pixels back to dp using the display density. For
        // example, 150 px at density 3.0 is 50 dp and gives the 50-high banner, while 270 px is 90
        // dp and gives the 90-high one.
        if (context.getResources().getDimensionPixelSize(R.dimen.ad_height) / Resources.getSystem().getDisplayMetrics().density <= HEIGHT_50) {
            size = AdSize.BANNER_HEIGHT_50;
        } else {
            size = AdSize.BANNER_HEIGHT_90;
        }

        adView = new AdView(context, placement.facebookId(context), size);
        adView.setAdListener(this);
    }

    @NonNull
    @Override
    public View view() {
        return adView;
    }

    @Override
    public void load(@Nullable String keywords) {
        // The keywords argument is not used by this implementation.
        adView.loadAd();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (this.listener != null) {
            this.listener.onAdLoaded(true);
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        if (this.listener != null) {
            this.listener.onAdLoaded(false);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Analytics.trackEvent("ads", "click", placement.toString(), BannerAdFactory.Type.Facebook.value());
    }
}
