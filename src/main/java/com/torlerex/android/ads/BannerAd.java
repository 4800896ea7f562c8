/*
 * Provider-neutral banner: place view(), call load(), and learn the outcome through
 * BannerAdListener.
 */
package com.torlerex.android.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public interface BannerAd {

    interface BannerAdListener {

        void onAdLoaded(boolean status);
    }

    @NonNull
    View view();

    void load(@Nullable String keywords);
}
