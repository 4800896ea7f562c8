/*
 * Checks that clicking the flyers banner ad, sharing a flyer and signing out each send an event
 * hit with the expected fields. Hits are read back from Robolectric's captured log under the
 * "Tracker" tag, so each assertion looks only at the latest one.
 */
package com.torlerex.android;

import android.view.ViewGroup;

import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.login.TourActivity;
import com.torlerex.android.views.HeaderGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AnalyticsTest extends AppTest {

    /** The fields of the last hit the default tracker sent. */
    public static String lastHit() {
        // With nothing logged under the tag, the get below is handed -1 and throws.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        String msg = hits.get(hits.size() - 1).msg;
        // The 5 skips the length of " hit ", so a message ending in " hit {type=event}" yields
        // "{type=event}".
        return msg.substring(msg.indexOf(" hit ") + 5);
    }

    @Test
    public void adClicksSharingAndSigningOutReachTheTracker() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final HeaderGridView grid = (HeaderGridView) main.findViewById(R.id.flyers_grid);
        // With one header row, a count above numColumns means at least one flyer has loaded after
        // it.
        Backend.idleUntil(() -> grid.getCount() > grid.getNumColumns());
        ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0).performClick();
        assertEquals("{type=event, category=ads, action=click, label=flyers, value=1}", lastHit());

        // Position numColumns is the first cell after the single header row, that is, the first
        // flyer.
        shadowOf(grid).performItemClick(grid.getNumColumns());
        final FlyerActivity viewer = URLHandlerTest.screen(main, FlyerActivity.class);
        Backend.idleUntil(() -> viewer.getFlyerFragment().isLoaded());
        shadowOf(viewer).clickMenuItem(R.id.action_flyer_share);
        assertEquals("{type=event, category=ui_action, action=button_press, label=flyer_share}", lastHit());

        // Signing in first gives the profile screen its sign-out button; signing out then leads to
        // the tour screen.
        Backend.signIn();
        Backend.idleUntil(() -> true);
        main.findViewById(R.id.drawer_item_profile).performClick();
        Backend.idleUntil(() -> main.findViewById(R.id.sign_out_button) != null);
        main.findViewById(R.id.sign_out_button).performClick();
        assertEquals("{type=event, category=ui_action, action=button_press, label=profile_sign_out}", lastHit());
        URLHandlerTest.screen(main, TourActivity.class);
    }
}
