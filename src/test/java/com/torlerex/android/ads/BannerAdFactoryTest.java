/*
 * Checks BannerAdFactory.createFromAppConfig. Only the exact config value "facebook" gives the
 * Audience Network banner. "Facebook", "google", "admob" and the empty string all give the Google
 * AdView, so the match is case-sensitive. Clicks log an analytics event labelled by placement,
 * with value 0 for Facebook and 1 for Google.
 */
package com.torlerex.android.ads;

import android.content.Context;

import com.google.android.gms.ads.AdView;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.torlerex.android.AnalyticsTest.lastHit;
import static com.torlerex.android.AppConfigurationTest.configure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BannerAdFactoryTest extends AppTest {

    @Test
    public void onlyFacebookChoosesAudienceNetworkAndClicksCarryTheProviderValue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        configure("banner_ads_provider", "facebook");
        BannerAd ad = BannerAdFactory.createFromAppConfig(BannerAdFactory.Placement.DealsBottom, context, null);
        assertTrue(ad.view() instanceof com.facebook.ads.AdView);
        ad.view().performClick();
        // The label comes from the placement: DealsBottom logs "deals".
        assertEquals("{type=event, category=ads, action=click, label=deals, value=0}", lastHit());

        for (String provider : new String[]{"google", "", "Facebook", "admob"}) {
            configure("banner_ads_provider", provider);
            ad = BannerAdFactory.createFromAppConfig(BannerAdFactory.Placement.FlyerArrowsNoSwipe, context, null);
            assertTrue(provider, ad.view() instanceof AdView);
        }
        // This ad is the last one built in the loop, for "admob". It is a Google banner at the
        // FlyerArrowsNoSwipe placement, so it logs label "flyer" with value 1.
        ad.view().performClick();
        assertEquals("{type=event, category=ads, action=click, label=flyer, value=1}", lastHit());
    }
}
