/*
 * Tests how AppConfiguration reads a Tag Manager container and tells the app of new values. The
 * container's content is the default one from res/raw with chosen keys written over it, served
 * from a JSONObject that is read again at each load or refresh. Changing that object and calling
 * refresh on the holder therefore acts as a new container, and the tests check the flyers grid's
 * header, the viewer's ads and controls, value parsing and listener calls right after such a
 * refresh.
 */
package com.torlerex.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.views.HeaderGridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AppConfigurationTest extends AppTest {

    /** The default container's values from res/raw, with the given keys and values over them. */
    public static JSONObject container(String... keysAndValues) throws Exception {
        // The raw resource is read whole: with "\A", the start of input, as delimiter, next()
        // returns the entire stream.
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.gtm_default_container);
        JSONObject values = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        // Arguments are key, value pairs, each value stored as a string; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Loads a holder through the Tag Manager stand-in, as MainActivity does, from a container
     * resource that reads as the given values at each load or refresh.
     */
    public static ContainerHolder holderReading(final JSONObject values) {
        Resources appResources = RuntimeEnvironment.getApplication().getResources();
        final Resources resources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
                appResources.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Serialised at each call, so values changed after loading are what the next
                // refresh reads.
                return new ByteArrayInputStream(values.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the overridden resources in use even where the
                // application context is asked for.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // A one-element array lets the lambda store the result.
        final ContainerHolder[] holder = new ContainerHolder[1];
        TagManager.getInstance(context).loadContainerPreferNonDefault("GTM-XXXXXXX", R.raw.gtm_default_container)
                .setResultCallback(result -> holder[0] = result, 2, TimeUnit.SECONDS);
        // Idling the main looper delivers the callback; if it never runs within the 2-second
        // timeout, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return holder[0];
    }

    /** Hands AppConfiguration the default container with the given keys and values over it. */
    public static void configure(String... keysAndValues) throws Exception {
        // Replaces whatever holder AppConfiguration had.
        AppConfiguration.setContainerHolder(holderReading(container(keysAndValues)));
    }

    @Test
    public void theContainerChoosesAndShowsTheAdsAndARefreshIsFollowedAtOnce() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final HeaderGridView grid = (HeaderGridView) main.get().findViewById(R.id.flyers_grid);
        Backend.idleUntil(() -> grid.getCount() > grid.getNumColumns());
        // the default container in res/raw: Google's banner heads the flyers
        assertEquals(4, AppConfiguration.getLong("deals_page_interval", 20));
        assertEquals(1, grid.getHeaderViewCount());
        View header = ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0);
        assertTrue(header instanceof AdView);

        JSONObject values = container();
        ContainerHolder holder = holderReading(values);
        AppConfiguration.setContainerHolder(holder);
        values.put("enable_flyers_banner_ad", "false");
        holder.refresh();
        // The header is already gone right after refresh returns, with no looper idling, which is
        // what "followed at once" means.
        assertEquals(0, grid.getHeaderViewCount());
        values.put("enable_flyers_banner_ad", "true");
        holder.refresh();
        assertEquals(1, grid.getHeaderViewCount());

        // Audience Network banners; a viewer without banner, arrows, swipe, deals or interstitial
        for (String key : Arrays.asList("enable_flyer_pages_banner_ad", "enable_flyer_arrows", "enable_flyer_swipe",
                "enable_flyer_pages_deals", "enable_flyer_pages_interstitial_v2")) {
            // With interstitials off, paging to the end below must start no activity and send no
            // hit with that label.
            values.put(key, "false");
        }
        values.put("banner_ads_provider", "facebook");
        holder.refresh();
        shadowOf(grid).performItemClick(grid.getNumColumns());
        final FlyerActivity viewer = URLHandlerTest.screen(main.get(), FlyerActivity.class);
        Backend.idleUntil(() -> viewer.getFlyerFragment().isLoaded());
        ViewGroup banner = (ViewGroup) viewer.findViewById(R.id.ad_view_container);
        // The banner container is hidden, yet it already holds the AdView of the provider named in
        // the container.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals(View.GONE, viewer.findViewById(R.id.arrows).getVisibility());
        assertTrue(viewer.getFlyerFragment().getViewPager().isSwipeDisabled());
        // Visits every page from the second to the last, where deals and an interstitial would
        // otherwise show.
        for (int page = 1; page < viewer.getFlyer().getPages().size(); page++) {
            viewer.getFlyerFragment().getViewPager().setCurrentItem(page);
        }
        Backend.idleUntil(() -> true);
        assertNull(shadowOf(viewer).getNextStartedActivity());
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker")) {
            assertFalse(hit.msg, hit.msg.contains("flyer_interstitial_v2"));
        }
    }

    @Test
    public void valuesAreParsedAndMissingOrEmptyOnesGiveTheDefault() throws Exception {
        // Parsing shown by the asserts below: "TRUE" reads as true, "yes" as false, the blank
        // value falls back to whichever default is passed, and "two" is not a number.
        configure("enable_flyer_arrows", "TRUE", "enable_flyer_swipe", "yes", "enable_flyers_banner_ad", "",
                "deals_page_interval", "12", "deals_first_display_page", "two");
        assertTrue(AppConfiguration.getBoolean("enable_flyer_arrows", false));
        assertFalse(AppConfiguration.getBoolean("enable_flyer_swipe", true));
        assertTrue(AppConfiguration.getBoolean("enable_flyers_banner_ad", true));
        assertFalse(AppConfiguration.getBoolean("enable_flyers_banner_ad", false));
        assertTrue(AppConfiguration.getBoolean("enable_nothing", true));
        assertEquals(12, AppConfiguration.getLong("deals_page_interval", 4));
        assertEquals(7, AppConfiguration.getLong("no_interval", 7));
        // Not set here, so the value comes from the default container in res/raw.
        assertEquals("google", AppConfiguration.getString("banner_ads_provider", "facebook"));
        assertEquals("none", AppConfiguration.getString("no_provider", "none"));
        try {
            // A value that is present but not numeric throws NumberFormatException instead of
            // giving the default.
            AppConfiguration.getLong("deals_first_display_page", 2);
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void listenersHearEachRefreshUntilRemovedEvenFromTheirOwnCall() throws Exception {
        ContainerHolder holder = holderReading(container());
        AppConfiguration.setContainerHolder(holder);
        final List<String> heard = new ArrayList<>();
        AppConfiguration.NewConfigurationListener once = new AppConfiguration.NewConfigurationListener() {
            @Override
            public void onNewConfiguration() {
                heard.add("once");
                // Removing itself during its own call must not disturb the delivery to "always" in
                // the same refresh.
                AppConfiguration.removeNewConfigurationListener(this);
            }
        };
        AppConfiguration.NewConfigurationListener always = () -> heard.add("always");
        AppConfiguration.addNewConfigurationListener(once);
        AppConfiguration.addNewConfigurationListener(always);
        holder.refresh();
        holder.refresh();
        AppConfiguration.removeNewConfigurationListener(always);
        holder.refresh();
        // First refresh: once, then always; second: always alone; third: nobody, as both listeners
        // have been removed.
        assertEquals(Arrays.asList("once", "always", "always"), heard);
    }
}
