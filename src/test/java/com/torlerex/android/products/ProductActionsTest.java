/*
 * Tests what the user can do with a product. A tap opens its go link and logs a buy event, and a
 * long press shares its URL. The star toggles a favourite both offline and on the signed-in
 * account's profile. The shared Session is fetched before each test, and offline favourites are
 * shown to keep only the newest fifty across a new store instance.
 */
package com.torlerex.android.products;

import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.ImageView;
import android.widget.ListView;

import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.deals.DealsActivity;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.ProductsPage;
import com.torlerex.android.model.Session;
import com.torlerex.android.model.Store;
import com.torlerex.android.stores.FavoriteStoresDataStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductActionsTest extends AppTest {

    /**
     * The application's session, read before each test so sign-in and profile state can be driven
     * and checked.
     */
    private Session session;

    @Before
    public void setUp() {
        session = BlackFridayApplication.getInstance().getSession();
    }

    /**
     * Long-presses the row and expects a chooser. Returns the text of the share intent wrapped
     * inside it, taking the chooser off the started-activity queue.
     */
    private static String sharedText(MainActivity activity, ListView list, int row) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Returns the resource id the row's star drawable was created from, so filled and empty stars
     * can be told apart.
     */
    private static int starIcon(ListView list, int row) {
        ImageView star = (ImageView) list.getChildAt(row).findViewById(R.id.product_favourite);
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapBuysLongPressSharesAndTheStarKeepsFavourites() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProductsFragment deals = ProductsFragmentTest.openDeals(activity);
        ListView list = deals.listView;
        Product first = (Product) list.getItemAtPosition(0);
        Product second = (Product) list.getItemAtPosition(1);

        shadowOf(list).performItemClick(0);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The go link gains the platform and device parameters.
        assertTrue(buy.getDataString().endsWith("/go/products/" + first.getId() + "?platform=android&device=mobile"));
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        // The last Tracker log entry must carry the product_buy label.
        assertTrue(hits.get(hits.size() - 1).msg.contains("label=product_buy"));
        assertEquals(first.getShareURL().toString(), sharedText(activity, list, 0));

        // A one-element array lets the anonymous observer change the count. Each star click is
        // expected to notify the adapter once, giving 2.
        final int[] redraws = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        list.getChildAt(0).findViewById(R.id.product_favourite).performClick();
        list.getChildAt(1).findViewById(R.id.product_favourite).performClick();
        assertEquals(2, redraws[0]);
        assertEquals(R.drawable.ic_star_blue, starIcon(list, 0));
        Store store = new Store(5L);
        // The store favourite is added while signed out, so it lives only in the offline store.
        FavoriteStoresDataStore.instance().addFavorite(store, () -> { });

        session.signInWithEmail("shopper@example.com", "shop1234", null, null);
        // Signing in should carry the offline product and store favourites onto the account
        // profile. The wait holds until all three show there.
        Backend.idleUntil(() -> session.getProfile() != null && session.getProfile().isStoreFavorite(store)
                && session.getProfile().isProductFavorite(first) && session.getProfile().isProductFavorite(second));
        // Once signed in, the share URL gains the account's user parameter.
        assertEquals(first.getShareURL() + "?user=sam-shopper", sharedText(activity, list, 0));
        // The third row holds product 12, a favourite of the account, so the star removes it.
        Product third = (Product) list.getItemAtPosition(2);
        assertTrue(session.getProfile().isProductFavorite(third));
        final int before = redraws[0];
        list.getChildAt(2).findViewById(R.id.product_favourite).performClick();
        assertFalse(session.getProfile().isProductFavorite(third));
        // Waits for the redraw and for the removal request to finish, so the refetched profile
        // reflects it.
        Backend.idleUntil(() -> redraws[0] > before && Backend.pendingRequests() == 0);
        session.setProfile(null);
        // Dropping and refetching the profile proves the removal reached the server rather than
        // only the local copy.
        session.fetchProfile(null, null);
        Backend.idleUntil(() -> session.getProfile() != null);
        assertFalse(session.getProfile().isProductFavorite(third));
        assertTrue(session.getProfile().isProductFavorite(first));

        // Signing out must clear both local favourite stores.
        session.signOut();
        assertFalse(FavoriteProductsDataStore.instance().isFavorite(first));
        assertFalse(FavoriteStoresDataStore.instance().isFavorite(store));
    }

    @Test
    public void aTapOnAHeaderRowBuysNothing() {
        // Row 0 of this deals screen is not a Product, so tapping it must start nothing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealsActivity.class)
                .putExtra("page_index", 2).putExtra("page_total", 8);
        DealsActivity screen = Robolectric.buildActivity(DealsActivity.class, intent).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list);
        // Waits until row 1 holds a loaded Product.
        Backend.idleUntil(() -> list.getItemAtPosition(1) instanceof Product);
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(list).performItemClick(1);
        Product deal = (Product) list.getItemAtPosition(1);
        assertEquals(deal.getGoURL().toString(), shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void goLinksGainThePlatformAndDeviceAfterTheirOwnQuery() throws Exception {
        String platform = "platform=android&device=" + BlackFridayApplication.getDeviceType();
        Store store = new Store();
        store.setGoURL(new URL("https://shop.example/go/stores/maple-mart?ref=app"));
        // A go URL that has its own query gains the platform and device after an "&".
        assertEquals("https://shop.example/go/stores/maple-mart?ref=app&" + platform, store.getGoURL().toString());
        Product product = new Product(1L);
        product.setGoURL(new URL("https://shop.example/go/products/1"));
        // Setting the go URL from its own getter must not add the parameters twice; a URL without
        // a query gets them after "?".
        product.setGoURL(product.getGoURL());
        assertEquals("https://shop.example/go/products/1?" + platform, product.getGoURL().toString());
    }

    @Test
    public void offlineFavouritesKeepTheNewestFiftyAcrossARestart() {
        FavoriteProductsDataStore store = FavoriteProductsDataStore.instance();
        // Adding ids 1 to 51 exceeds the cap of fifty, so the oldest, id 1, is dropped.
        for (long id = 1; id <= 51; id++) {
            store.addFavorite(new Product(id), () -> { });
        }
        // Re-adding 51 is a duplicate and must not drop id 2.
        store.addFavorite(new Product(51L), () -> { });
        assertFalse(store.isFavorite(new Product(1L)));
        assertTrue(store.isFavorite(new Product(2L)));
        store.removeFavorite(new Product(48L), () -> { });
        // They are kept in the preferences, so a store made after a restart reads them back.
        store = Backend.keep(new FavoriteProductsDataStore());
        assertTrue(store.isFavorite(new Product(51L)));
        assertFalse(store.isFavorite(new Product(48L)));

        final List<Long> order = new ArrayList<>();
        // products() loads the favourites, newest first, into one page; the ids are recorded in
        // the order given.
        store.products((ProductsPage page, com.android.volley.VolleyError error) -> {
            for (Product product : page.getProducts()) {
                order.add(product.getId());
            }
        });
        Backend.idleUntil(() -> !order.isEmpty());
        // The stand-in holds products 1 to 48, so 49 to 51 are not found.
        List<Long> expected = new ArrayList<>();
        // Expected ids: 51 down to 49 are absent from the backend, 48 was removed and 1 was
        // dropped, leaving 47 down to 2.
        for (long id = 47; id >= 2; id--) {
            expected.add(id);
        }
        assertEquals(expected, order);
    }
}
