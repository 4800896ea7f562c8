package com.torlerex.android.notifications;

import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.flyers.FlyerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.torlerex.android.URLHandlerTest.pageOf;
import static com.torlerex.android.URLHandlerTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void anOpenedNotificationOpensItsUrl() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the handler MainActivity gives the push service
        NotificationHandler handler = new NotificationHandler(main);

        handler.notificationOpened("Toys are in", new JSONObject().put("url", "https://shop.example/flyers/4/"), false);
        assertEquals("Toybox Holiday Ad, Page 1 of 4", pageOf(screen(main, FlyerActivity.class)));

        // nothing opens without a url
        handler.notificationOpened("Hello", new JSONObject().put("title", "Hello"), true);
        handler.notificationOpened("Hello", null, true);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
