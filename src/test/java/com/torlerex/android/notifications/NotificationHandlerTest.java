/*
 * Checks under Robolectric that a push notification opened after MainActivity is set up shows the
 * flyer named by the "url" in its payload. It also checks that a payload with no url, or no
 * payload at all, starts no activity.
 */
package com.torlerex.android.notifications;

import com.onesignal.OneSignal;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.flyers.FlyerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static com.torlerex.android.URLHandlerTest.pageOf;
import static com.torlerex.android.URLHandlerTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationHandlerTest extends AppTest {

    @Test
    public void anOpenedNotificationOpensItsUrl() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the push service hands it to the handler MainActivity gave it
        OneSignal.openNotification("Toys are in", new JSONObject().put("url", "https://shop.example/flyers/4/"));
        // The flyer url should land on a flyer screen showing its first of four pages.
        assertEquals("Toybox Holiday Ad, Page 1 of 4", pageOf(screen(main, FlyerActivity.class)));

        // nothing opens without a url
        OneSignal.openNotification("Hello", new JSONObject().put("title", "Hello"));
        // A null payload must be handled as well as one that only lacks the url key.
        OneSignal.openNotification("Hello", null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
