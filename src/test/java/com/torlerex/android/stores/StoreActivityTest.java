/*
 * Exercises the store screen when it is opened from the store list or from a link. It checks the
 * order of flyer and product rows, sorting, opening a flyer and the way back, searching through
 * the filters screen and removing the resulting tag. It also reads the product request the store
 * fragment builds with and without filters. A shadow records Up navigation so tests can inspect
 * where Up would lead, and it is cleared before each test.
 */
package com.torlerex.android.stores;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.Store;
import com.torlerex.android.products.Filters;
import com.torlerex.android.products.FiltersActivity;
import com.torlerex.android.products.TagsView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = StoreActivityTest.UpShadow.class)
public class StoreActivityTest extends AppTest {

    /** Keeps the intent of an Up navigation, which the host does not carry out. */
    @Implements(Activity.class)
    public static class UpShadow extends ShadowActivity {
        /**
         * Static so tests can read it without reaching the shadow instance; setUp clears it.
         */
        static Intent up;

        /**
         * Only stores the intent and reports success; nothing is started.
         */
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            return true;
        }
    }

    @Before
    public void setUp() {
        // Without clearing, a previous test's Up intent would still be here and could satisfy this
        // test's checks.
        UpShadow.up = null;
    }

    /** Flyer rows as "F title", product rows as their title, ad rows as "ad". */
    static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Reads the adapter rather than child views, so rows scrolled off screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Null items are labelled footer and count towards the sizes the tests wait for.
            rows.add(o instanceof Flyer ? "F " + ((Flyer) o).getTitle() : o instanceof Product ? ((Product) o).getTitle() : o == null ? "footer" : "ad");
        }
        return rows;
    }

    /**
     * Starts the store screen and waits until its requests are done: the products and the flyers
     * arrive in either order, and a store fetched by its slug asks for products again.
     */
    private static StoreActivity start(Intent intent, int rowCount) {
        final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // Both conditions are needed: the request count alone can be zero between two answers, and
        // rowCount is the final size expected for that store.
        Backend.idleUntil(() -> Backend.pendingRequests() == 0 && rows(activity).size() == rowCount);
        return activity;
    }

    @Test
    public void storeScreenShowsFlyersThenProductsAndFilters() {
        final MainActivity main = StoresFragmentTest.openStores();
        shadowOf((ListView) main.findViewById(R.id.stores_list)).performItemClick(1);
        // Row 1 is the first store under the first header; 13 rows are expected once its flyers
        // and products are in.
        final StoreActivity activity = start(shadowOf(main).getNextStartedActivity(), 13);

        assertEquals("Maple Mart", activity.getSupportActionBar().getTitle());
        // The first three rows are flyers; product rows follow them.
        assertEquals(Arrays.asList("F Maple Mart Holiday Ad", "F Maple Mart Cyber Monday Ad", "F Maple Mart Holiday Ad"),
                rows(activity).subList(0, 3));
        assertTrue(rows(activity).contains("Stand Mixer"));

        // Sorting reorders only the products: index 3 is the first product after the three flyers,
        // and index 12 is the last of the 13 rows.
        shadowOf(activity).clickMenuItem(R.id.dealsMenuSortPriceLowToHigh);
        Backend.idleUntil(() -> rows(activity).get(3).equals("Fleece Throw Blanket"));
        assertEquals("Bath Towel Set", rows(activity).get(12));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Position 1 is the second flyer row.
        shadowOf(list).performItemClick(1);
        final FlyerActivity flyer = Robolectric.buildActivity(FlyerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Maple Mart Cyber Monday Ad", flyer.getFlyer().getTitle());
        // Home on the flyer starts the store screen again, naming the flyer's store by slug in the
        // store extra.
        shadowOf(flyer).clickMenuItem(android.R.id.home);
        Intent back = shadowOf(flyer).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("maple-mart", ((Store) back.getParcelableExtra("store")).getSlug());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent filtersIntent = shadowOf(activity).getNextStartedActivity();
        final FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, filtersIntent).setup().get();
        ((EditText) filters.findViewById(R.id.text_search)).setText("tv");
        filters.findViewById(R.id.button_search).performClick();
        // The filters screen's result is passed back by hand under the intent that started it.
        shadowOf(activity).receiveResult(filtersIntent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        // While filtering, the list holds an ad row and the single matching product, with no
        // flyers.
        Backend.idleUntil(() -> rows(activity).equals(Arrays.asList("ad", "55-inch 4K Smart TV")));

        TagsView tags = (TagsView) activity.findViewById(R.id.tags_view);
        assertEquals(1, tags.getChildCount());
        // Closing the only tag removes the keyword and the unfiltered list is loaded again.
        tags.getChildAt(0).findViewById(R.id.close_button).performClick();
        Backend.idleUntil(() -> rows(activity).size() == 11);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up carries the drawer item to select in selectedItemId, and a main screen built from
        // that intent must end up showing the stores fragment.
        assertEquals(4, UpShadow.up.getIntExtra("selectedItemId", -1));
        MainActivity up = Robolectric.buildActivity(MainActivity.class, UpShadow.up).setup().get();
        Backend.idleUntil(() -> up.getCurrentFragment() instanceof StoresFragment);
    }

    @Test
    public void storeLinkedBySlugIsFetchedOrTakenFromTheList() {
        // A view link whose path names a store by slug makes the main screen start the store
        // screen.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/stores/cedar-home/"))).setup().get();
        Intent link = shadowOf(main).getNextStartedActivity();
        // No store list is loaded yet, so the screen has to fetch the store by its slug.
        assertNull(BlackFridayApplication.getInstance().getStores());
        StoreActivity fetched = start(link, 8);
        // The title is known only once the store itself arrives, so it is awaited apart from the
        // rows.
        Backend.idleUntil(() -> "Cedar Home".equals(fetched.getSupportActionBar().getTitle()));
        assertEquals("Robot Vacuum", rows(fetched).get(2));

        // Drawer item 2 loads the store list into the application. The same link intent then finds
        // the store there, and the title is set at creation without any wait.
        shadowOf((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(2);
        Backend.idleUntil(() -> BlackFridayApplication.getInstance().getStores() != null);
        StoreActivity listed = Robolectric.buildActivity(StoreActivity.class, link).setup().get();
        assertEquals("Cedar Home", listed.getSupportActionBar().getTitle());
        assertEquals("Cedar Home", listed.storeFragment.getStore().getTitle());
    }

    @Test
    public void storeFragmentRequestsTheStoreProductsOrTheFilteredOnes() {
        // A store with only a slug, as a link would give.
        Store link = new Store();
        link.setSlug("toybox");
        final StoreActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra(StoreActivity.EXTRA_STORE, link), 9);
        StoreFragment fragment = activity.storeFragment;
        // The URL is parsed so each query parameter can be read separately; the request is only
        // built here.
        Uri plain = Uri.parse(fragment.createRequest(false).getUrl());
        assertEquals("toybox", plain.getQueryParameter("store"));
        assertEquals("20", plain.getQueryParameter("limit"));
        assertEquals("featured", plain.getQueryParameter("sort_method"));
        assertNull(plain.getQueryParameter("q"));

        Filters filters = new Filters();
        filters.keywords = "kids";
        // setFilters writes the fragment's store into the given filters, so a keyword search stays
        // within this store.
        fragment.setFilters(filters);
        assertEquals("toybox", filters.store.getSlug());
        Uri filtered = Uri.parse(fragment.createRequest(false).getUrl());
        assertEquals("kids", filtered.getQueryParameter("q"));
        assertEquals("toybox", filtered.getQueryParameter("store"));
        // The matching products follow one ad row; flyers are left out while filtering.
        Backend.idleUntil(() -> rows(activity).equals(Arrays.asList("ad", "Kids' Scooter", "Kids' Tablet")));

        // Clearing the filters brings back the nine-row list with its two flyers first.
        fragment.setFilters(null);
        Backend.idleUntil(() -> rows(activity).size() == 9);
        assertEquals(Arrays.asList("F Toybox Holiday Ad", "F Toybox Holiday Ad"), rows(activity).subList(0, 2));
    }
}
