/*
 * Tests the deals screen reached from the flyer viewer. Two next-page taps from the first flyer's
 * first page make the viewer start DealsActivity. The screen lists six promo products between a
 * header and a footer row and shows two banners. Its header links finish it with a result that
 * moves the viewer to page 2 or page 3. A config value turns the top banner off, and a screen
 * destroyed before its deals arrive keeps its list invisible.
 */
package com.torlerex.android.deals;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.torlerex.android.AppConfigurationTest;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.R;
import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.flyers.FlyersTest;
import com.torlerex.android.model.Product;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DealsActivityTest extends AppTest {

    @Test
    public void promoDeals() throws Exception {
        FlyerActivity viewer = FlyersTest.openFirstFlyer();
        viewer.findViewById(R.id.next_page).performClick();
        viewer.findViewById(R.id.next_page).performClick();
        // The second tap, from page 2, leads to the deals screen. The deals sit between pages 2
        // and 3, as the header links below show.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        final DealsActivity deals = Robolectric.buildActivity(DealsActivity.class, intent).setup().get();
        final ListView list = (ListView) deals.findViewById(R.id.list);
        // The list becomes visible only once the deals have loaded.
        Backend.idleUntil(() -> list.getVisibility() == View.VISIBLE);

        // the six promo products between the header and the footer
        assertEquals(8, list.getCount());
        // Position 1 is the first product after the header, and position 6 is the last before the
        // footer.
        assertEquals("55-inch 4K Smart TV", ((Product) list.getItemAtPosition(1)).getTitle());
        assertTrue(list.getItemAtPosition(6) instanceof Product);
        assertBanner(deals, R.id.ad_view_top, View.VISIBLE);
        assertBanner(deals, R.id.ad_view_bottom, View.VISIBLE);

        // "« Page 2" brings the viewer back to page 2
        TextView previous = (TextView) deals.findViewById(R.id.header_prev_page);
        assertEquals("« Page 2", previous.getText().toString());
        previous.performClick();
        assertTrue(deals.isFinishing());
        // The test hands the result back to the viewer itself, carrying the deals screen's result
        // code and data.
        shadowOf(viewer).receiveResult(intent, shadowOf(deals).getResultCode(), shadowOf(deals).getResultIntent());
        assertEquals("Page 2 of 5", text(viewer, R.id.page_indicator_arrows));

        // "Page 3 »" to page 3; the top banner is configured off this time
        AppConfigurationTest.configure("enable_deals_top_banner_ad", "false");
        // The same intent is reused. The banner setting is read when the new screen is created, so
        // only this instance loses its top banner.
        DealsActivity again = Robolectric.buildActivity(DealsActivity.class, intent).setup().get();
        assertBanner(again, R.id.ad_view_top, View.GONE);
        assertBanner(again, R.id.ad_view_bottom, View.VISIBLE);
        TextView next = (TextView) again.findViewById(R.id.header_next_page);
        assertEquals("Page 3 »", next.getText().toString());
        next.performClick();
        shadowOf(viewer).receiveResult(intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals("Page 3 of 5", text(viewer, R.id.page_indicator_arrows));

        // deals left before they arrive are not shown
        ActivityController<DealsActivity> left = Robolectric.buildActivity(DealsActivity.class, intent).create();
        left.destroy();
        Backend.idleUntil(() -> Backend.pendingRequests() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The list starts INVISIBLE and is never shown, because the response arrived after
        // destroy.
        assertEquals(View.INVISIBLE, left.get().findViewById(R.id.list).getVisibility());
    }

    private static void assertBanner(DealsActivity deals, int id, int visibility) {
        ViewGroup container = (ViewGroup) deals.findViewById(id);
        assertEquals(visibility, container.getVisibility());
        // Even a hidden banner container keeps its AdView as its first child.
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    private static String text(FlyerActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }
}
