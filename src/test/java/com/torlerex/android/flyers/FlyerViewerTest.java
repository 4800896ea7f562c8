/*
 * Drives the flyer viewer. It covers page turning and the page indicator, and sharing both signed
 * out and signed in. It also covers jumping to a page picked on the thumbnails screen, Up
 * navigation to the main screen or to a store, and rebuilding after recreation. A last test checks
 * on which pages deals and interstitial ads appear while turning. Each test starts from
 * FlyersTest.openFirstFlyer, reads the indicator through page, and catches what the viewer starts
 * through started. adsWhileTurningPages tells the ads apart: a started activity means deals, and a
 * new tracker log line counted by interstitials means an interstitial.
 */
package com.torlerex.android.flyers;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torlerex.android.AppConfigurationTest;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.deals.DealsActivity;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.stores.StoreActivity;
import com.torlerex.android.views.HeaderGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlyerViewerTest extends AppTest {

    /**
     * Reads the page indicator's text, such as Page 2 of 5.
     */
    static String page(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.page_indicator_arrows)).getText().toString();
    }

    /**
     * Takes the next intent the activity started, which removes it from the shadow's queue, and
     * fails unless its component names the given class.
     */
    static Intent started(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Stands for the screen above, to which the device hands the Up intent. */
    static class UpTarget extends Activity {
        /**
         * The Up intent the viewer handed over, or null if navigateUpToFromChild was never called.
         */
        Intent up;

        @Override
        public boolean navigateUpToFromChild(Activity child, Intent upIntent) {
            up = upIntent;
            return true;
        }
    }

    @Test
    public void flyerViewer() throws Exception {
        FlyerActivity viewer = FlyersTest.openFirstFlyer();
        // The indicator counts pages from one while setCurrentItem takes a zero-based index, so
        // item 1 reads Page 2 of 5.
        assertEquals("Page 1 of 5", page(viewer));
        viewer.getFlyerFragment().getViewPager().setCurrentItem(1);
        assertEquals("Page 2 of 5", page(viewer));
        viewer.findViewById(R.id.next_page).performClick();
        assertEquals("Page 3 of 5", page(viewer));
        // Reaching index 2 opens DealsActivity, which gets both the zero-based page index and the
        // page total.
        Intent deals = started(viewer, DealsActivity.class);
        assertEquals(2, deals.getIntExtra(DealsActivity.PAGE_INDEX, -1));
        assertEquals(5, deals.getIntExtra(DealsActivity.PAGE_TOTAL, -1));
        viewer.findViewById(R.id.prev_page).performClick();
        assertEquals("Page 2 of 5", page(viewer));

        // share the flyer, then again signed in
        shadowOf(viewer).clickMenuItem(R.id.action_flyer_share);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String url = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the flyer's share URL. Signed in, the same URL gains a user query
        // parameter naming the signed-in account.
        assertTrue(url, url.endsWith("/flyers/1/"));
        Backend.signIn();
        shadowOf(viewer).clickMenuItem(R.id.action_flyer_share);
        share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url + "?user=sam-shopper", share.getStringExtra(Intent.EXTRA_TEXT));

        // the chosen thumbnail's page is shown
        shadowOf(viewer).clickMenuItem(R.id.action_flyer_pages);
        Intent pages = started(viewer, FlyerThumbsActivity.class);
        // The thumbnails screen is built from the intent the viewer started and is given time to
        // load before its grid is read.
        final FlyerThumbsActivity thumbs = Robolectric.buildActivity(FlyerThumbsActivity.class, pages).setup().get();
        Backend.idleUntil(() -> thumbs.fragment.isLoaded());
        HeaderGridView grid = (HeaderGridView) thumbs.findViewById(R.id.thumbs_grid);
        // Header rows take whole rows of cells, so the fourth thumbnail sits after numColumns
        // times the header count; with 3 columns and 1 header it is position 6.
        int position = grid.getNumColumns() * grid.getHeaderViewCount() + 3;
        assertEquals("Page 4", FlyersTest.text(grid.getAdapter().getView(position, null, grid), android.R.id.text1));
        shadowOf(grid).performItemClick(position);
        // Picking a thumbnail finishes the thumbnails screen. Its result code and intent are then
        // handed to the viewer with receiveResult, after which the viewer shows page 4.
        assertTrue(thumbs.isFinishing());
        shadowOf(viewer).receiveResult(pages, shadowOf(thumbs).getResultCode(), shadowOf(thumbs).getResultIntent());
        assertEquals("Page 4 of 5", page(viewer));

        // Up goes to the main screen's flyers
        UpTarget target = new UpTarget();
        // Setting the private mParent field makes the viewer act as a child activity, so its Up
        // intent is passed to UpTarget.navigateUpToFromChild and captured.
        ReflectionHelpers.setField(viewer, "mParent", target);
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        // Opened from the main grid, Up targets MainActivity with a selectedItemId of 2.
        assertEquals(MainActivity.class.getName(), target.up.getComponent().getClassName());
        assertEquals(2, target.up.getIntExtra("selectedItemId", -1));

        // or back to the store the flyer was opened from
        Intent storeIntent = new Intent().putExtra(StoreActivity.EXTRA_STORE, viewer.getFlyer().getStore());
        // The flyer's own store opens StoreActivity, and its list is awaited until it holds more
        // than one row before row 0 is clicked.
        final StoreActivity store = Robolectric.buildActivity(StoreActivity.class, storeIntent).setup().get();
        final ListView list = (ListView) store.findViewById(android.R.id.list);
        Backend.idleUntil(() -> list.getCount() > 1);
        shadowOf(list).performItemClick(0);
        FlyerActivity fromStore = Robolectric.buildActivity(FlyerActivity.class,
                started(store, FlyerActivity.class)).setup().get();
        Backend.idleUntil(() -> fromStore.getFlyerFragment().isLoaded());
        // A viewer opened from the store sends Up back to StoreActivity, with that same store as
        // its extra.
        shadowOf(fromStore).clickMenuItem(android.R.id.home);
        Intent up = started(fromStore, StoreActivity.class);
        assertEquals(viewer.getFlyer().getStore(), up.getParcelableExtra(StoreActivity.EXTRA_STORE));
    }

    @Test
    public void aTurnedViewerLeavesOnlyItsNewPagerWatchingAndAFlyerWithoutPagesShowsNone() throws Exception {
        Intent intent = FlyersTest.openFirstFlyer().getIntent();
        // A second viewer is built from the first flyer's intent so that its ActivityController
        // can recreate it, as turning the device would.
        ActivityController<FlyerActivity> controller = Robolectric.buildActivity(FlyerActivity.class, intent).setup();
        Backend.idleUntil(() -> controller.get().getFlyerFragment().isLoaded());
        controller.recreate();
        FlyerActivity turned = controller.get();
        assertEquals("Page 1 of 5", page(turned));
        FlyerFragment fragment = turned.getFlyerFragment();
        // Reaches through the fragment's dataSource into its DataSetObservable. Exactly one
        // observer means the destroyed viewer's pager no longer listens.
        Object pages = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "dataSource"), "mDataSetObservable");
        assertEquals(1, ReflectionHelpers.<List<?>>getField(pages, "mObservers").size());

        // A flyer with the same store and an empty page list is given to buildFlyerPages, and the
        // pager must then report no pages.
        Flyer empty = new Flyer(1L);
        empty.setStore(fragment.getFlyer().getStore());
        empty.setPages(new ArrayList<FlyerPage>());
        fragment.buildFlyerPages(empty);
        assertEquals(0, fragment.getViewPager().getAdapter().getCount());
    }

    @Test
    public void dealsEveryIntervalFromTheFirstDealsPageAndInterstitialsOnTheirOwnPages() throws Exception {
        // The default container: deals from page index 2 every 4 pages, interstitials from 3
        // every 4; the last press goes past the last page.
        assertEquals(Arrays.asList("deals 2", "interstitial 3"), adsWhileTurningPages(FlyersTest.openFirstFlyer()));

        // deals win a page both fall on; a zero interval keeps the built-in one
        FlyerActivity viewer = FlyersTest.openFirstFlyer("deals_first_display_page", "3", "deals_page_interval", "0");
        // With deals first at index 3, both ads fall on page 3 and only deals are recorded. The 0
        // interval is not used, so the next deals page would be 7, beyond the five pages.
        assertEquals(Arrays.asList("deals 3"), adsWhileTurningPages(viewer));
    }

    /**
     * Presses next once per page, recording for each zero-based index reached whether deals were
     * started and whether an interstitial was logged. It then presses prev as often and asserts
     * that turning back starts nothing and logs no new interstitial.
     */
    private static List<String> adsWhileTurningPages(FlyerActivity viewer) {
        List<String> shown = new ArrayList<>();
        int total = viewer.getFlyer().getPages().size();
        for (int next = 1; next <= total; next++) {
            int before = interstitials();
            viewer.findViewById(R.id.next_page).performClick();
            // getNextStartedActivity consumes the intent, so each press sees only what that press
            // started.
            if (shadowOf(viewer).getNextStartedActivity() != null) {
                shown.add("deals " + next);
            }
            if (interstitials() > before) {
                shown.add("interstitial " + next);
            }
        }
        int before = interstitials();
        for (int i = 0; i < total; i++) {
            viewer.findViewById(R.id.prev_page).performClick();
        }
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals(before, interstitials());
        return shown;
    }

    private static int interstitials() {
        Backend.idleUntil(() -> true);
        int count = 0;
        // Counts log lines under the Tracker tag that mention both flyer_interstitial_v2 and open.
        // The log keeps earlier lines, so callers compare counts taken before and after a press.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains("flyer_interstitial_v2") && item.msg.contains("open")) {
                count++;
            }
        }
        return count;
    }
}
