/*
 * Checks the navigation drawer's six items, with titles and ids in order, and that choosing Stores
 * shows the stores screen. Back then returns to the flyers screen, and a second back finishes the
 * activity.
 */
package com.torlerex.android;

import android.widget.ListView;

import com.torlerex.android.flyers.FlyersFragment;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.stores.StoresFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void drawerShowsTheChosenScreenAndBackReturns() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        String[] titles = {"Flyers", "Wishlist", "Stores", "Deals", "News", "About"};
        // The ids do not follow the list order; each is paired with the title at the same index.
        int[] ids = {2, 7, 4, 3, 6, 8};
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            NavigationDrawer.DrawerItem item = (NavigationDrawer.DrawerItem) drawer.getAdapter().getItem(i);
            assertEquals(titles[i], item.getTitle());
            assertEquals(ids[i], item.getId());
        }
        assertTrue(activity.getCurrentFragment() instanceof FlyersFragment);

        // Position 2 is "Stores"; the fragment is swapped only after the looper runs, hence the
        // wait.
        shadowOf(drawer).performItemClick(2);
        Backend.idleUntil(() -> activity.getCurrentFragment() instanceof StoresFragment);

        // Back from a screen chosen in the drawer returns to the flyers screen instead of leaving
        // the app.
        activity.onBackPressed();
        Backend.idleUntil(() -> activity.getCurrentFragment() instanceof FlyersFragment);
        // the flyers are the first screen, so back from them leaves the app
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
