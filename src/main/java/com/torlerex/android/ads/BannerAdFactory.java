/*
 * Builds a BannerAd for a screen placement and picks the ad network from the "banner_ads_provider"
 * configuration value. createFromAppConfig maps that value to a Type, and create builds the
 * matching implementation. Placement supplies each network's unit or placement ID from string
 * resources. It also supplies the label the implementations send to analytics when an ad is
 * clicked.
 */
package com.torlerex.android.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torlerex.android.AppConfiguration;
import com.torlerex.android.R;

public class BannerAdFactory {

    /**
     * The integer values are sent as the event value when a click is tracked: 0 for Facebook and 1
     * for Google.
     */
    public enum Type {
        Facebook(0),
        Google(1);

        private final Integer value;

        Type(Integer intValue) {
            this.value = intValue;
        }

        public Integer value() {
            return value;
        }
    }

    public enum Placement {
        Article,
        DealsTop,
        DealsBottom,
        Flyers,
        Flyer,
        FlyerArrows,
        FlyerArrowsNoSwipe;

        /**
         * Each placement has its own Google ad unit resource.
         */
        @NonNull
        public String googleId(@NonNull Context context) {
            switch (this) {
                case Article:
                    return context.getString(R.string.adUnitId_Article_Banner);
                case DealsTop:
                    return context.getString(R.string.adUnitId_Deals_Banner_Top);
                case DealsBottom:
                    return context.getString(R.string.adUnitId_Deals_Banner_Bottom);
                case Flyers:
                    return context.getString(R.string.adUnitId_Flyers_Banner);
                case Flyer:
                    return context.getString(R.string.adUnitId_Flyer_Banner_1);
                case FlyerArrows:
                    return context.getString(R.string.adUnitId_Flyer_Banner_2);
                case FlyerArrowsNoSwipe:
                    return context.getString(R.string.adUnitId_Flyer_Banner_3);
            }

            // Reached only if a constant is added without a case above; Java needs a return after
            // a switch over an enum.
            return "";
        }

        @NonNull
        String facebookId(@NonNull Context context) {
            switch (this) {
                case Article:
                    return context.getString(R.string.placementId_Article_Banner);
                case DealsTop:
                case DealsBottom:
                    return context.getString(R.string.placementId_Article_Banner);
                case Flyers:
                    return context.getString(R.string.placementId_Flyers_Banner);
                case Flyer:
                case FlyerArrows:
                case FlyerArrowsNoSwipe:
                    return context.getString(R.string.placementId_Flyer_Banner);
            }

            return "";
        }

        @Override
        public String toString() {
            // Groups placements into the label sent with click analytics; for example, DealsTop
            // and DealsBottom both report "deals".
            switch (this) {
                case Article:
                    return "article";
                case DealsTop:
                case DealsBottom:
                    return "deals";
                case Flyers:
                    return "flyers";
                case Flyer:
                case FlyerArrows:
                case FlyerArrowsNoSwipe:
                    return "flyer";
                default:
                    return "unknown";
            }
        }
    }

    @NonNull
    public static BannerAd createFromAppConfig(@NonNull Placement placement, @NonNull Context context, @Nullable BannerAd.BannerAdListener listener) {
        // Any value other than "facebook", including an unrecognised one, selects Google.
        String bannerAdType = AppConfiguration.getString("banner_ads_provider", "google");
        switch (bannerAdType) {
            case "facebook":
                return create(Type.Facebook, placement, context, listener);
            case "google":
            default:
                return create(Type.Google, placement, context, listener);
        }
    }

    @NonNull
    public static BannerAd create(@NonNull Type type, @NonNull Placement placement, @NonNull Context context, @Nullable BannerAd.BannerAdListener listener) {
        // The default branch makes Google the result for any Type that has no case of its own.
        switch (type) {
            case Facebook:
                return new FacebookBannerAd(placement, context, listener);
            case Google:
            default:
                return new GoogleBannerAd(placement, context, listener);
        }
    }
}
