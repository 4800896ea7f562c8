/*
 * Tests the product filter flow from several sides. The form is filled on FiltersActivity, a store
 * is picked through StoreSelectionActivity, and the result is handed back to MainActivity, whose
 * deals request then carries every filter. Reset clears the form, and when opened from a store
 * screen the store stays fixed. Filters is also checked on its own: its ads query text, its Parcel
 * round trip, and the query strings API builds from it.
 */
package com.torlerex.android.products;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Category;
import com.torlerex.android.model.PriceRange;
import com.torlerex.android.model.Store;
import com.torlerex.android.net.API;
import com.torlerex.android.stores.StoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FiltersTest extends AppTest {

    /**
     * Builds the filter screen from the given intent and waits until the form has its search
     * options, so callers can read the spinners and store list at once. The form is taken as the
     * first child of the content view.
     */
    private static FiltersActivity openFilters(Intent intent) {
        FiltersActivity screen = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        final FiltersView form = (FiltersView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Backend.idleUntil(() -> form.getSearchOptions() != null);
        return screen;
    }

    /**
     * Returns what a control shows: the selected item for a Spinner, otherwise the TextView text.
     * String.valueOf turns a null selection into "null" rather than throwing.
     */
    private static String text(FiltersActivity screen, int id) {
        View view = screen.findViewById(id);
        return String.valueOf(view instanceof Spinner ? ((Spinner) view).getSelectedItem() : ((TextView) view).getText());
    }

    @Test
    public void filtersReachTheRequestAndResetClearsTheForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Deals is opened first so the filters' result has a fragment whose request and product
        // count can be checked.
        final ProductsFragment deals = ProductsFragmentTest.openDeals(activity);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The intent is kept because the result is later delivered back against it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FiltersActivity screen = openFilters(intent);
        FiltersView form = (FiltersView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Any store", form.getSearchOptions().getStores().get(0).getTitle());
        assertEquals("Any category", text(screen, R.id.spinner_category));
        assertEquals("Any price", text(screen, R.id.spinner_price));

        ((EditText) screen.findViewById(R.id.text_search)).setText("tv");
        ((Spinner) screen.findViewById(R.id.spinner_category)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spinner_price)).setSelection(3);
        // Runs the spinners' posted selection callbacks before the checkboxes and store button are
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.check_door_buster).performClick();
        screen.findViewById(R.id.check_available_now).performClick();
        screen.findViewById(R.id.button_store).performClick();
        // The store button starts the store picker, which is built from that intent and waited on
        // until its list has rows.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        StoreSelectionActivity stores = Robolectric.buildActivity(StoreSelectionActivity.class, pick).setup().get();
        final ListView storeList = (ListView) stores.findViewById(R.id.stores_list);
        Backend.idleUntil(() -> storeList.getCount() > 0);
        shadowOf(storeList).performItemClick(1);
        // Hands the picker's result code and intent back to the filter screen, as the system would
        // on return.
        shadowOf(screen).receiveResult(pick, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
        assertEquals("Maple Mart", text(screen, R.id.button_store));
        assertEquals("tv", text(screen, R.id.text_search));

        screen.findViewById(R.id.button_search).performClick();
        // Delivering the filter result to MainActivity makes the deals fragment start a new
        // request, whose URL is read while in flight.
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The expected parameter order is page, limit, q, store, category, price_range,
        // door_buster, available_now, sort_method. Category index 1 is expected to map to
        // electronics and price index 3 to 100-500.
        assertEquals("page=0&limit=20&q=tv&store=maple-mart&category=electronics&price_range=100-500&door_buster=1"
                + "&available_now=1&sort_method=featured", Uri.parse(ProductsFragmentTest.requestUrl(deals)).getEncodedQuery());
        Backend.idleUntil(() -> deals.loadingPage == -1);
        assertEquals(1, deals.dataSource.getProductCount());
        // Six tags, one per active filter: keywords, store, category, price, door buster and
        // available now.
        assertEquals(6, deals.tagsView.getChildCount());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        // Reopening the filters shows the filters already applied, as the category spinner proves.
        screen = openFilters(shadowOf(activity).getNextStartedActivity());
        assertEquals("Electronics", text(screen, R.id.spinner_category));
        shadowOf(screen).clickMenuItem(R.id.action_reset);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(screen, R.id.text_search));
        assertEquals("Any category", text(screen, R.id.spinner_category));
        assertEquals("Any price", text(screen, R.id.spinner_price));
        assertEquals("Any Store", text(screen, R.id.button_store));
        assertFalse(((CheckBox) screen.findViewById(R.id.check_door_buster)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.check_available_now)).isChecked());
    }

    @Test
    public void fromAStoreTheStoreStaysFixedAndItsButtonHidden() {
        Store store = new Store(3L);
        store.setTitle("Cedar Home");
        store.setSlug("cedar-home");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class);
        // The store is passed as an extra, so the filter screen opened from it works within that
        // store.
        StoreActivity storeScreen = Robolectric.buildActivity(StoreActivity.class, intent.putExtra(StoreActivity.EXTRA_STORE, store)).setup().get();
        shadowOf(storeScreen).clickMenuItem(R.id.action_search);
        FiltersActivity screen = openFilters(shadowOf(storeScreen).getNextStartedActivity());
        assertEquals(View.GONE, screen.findViewById(R.id.button_store).getVisibility());
        // Even after reset, the result must still carry the store the screen was opened from.
        shadowOf(screen).clickMenuItem(R.id.action_reset);
        screen.findViewById(R.id.button_search).performClick();
        Filters result = shadowOf(screen).getResultIntent().getParcelableExtra(FiltersFragment.FILTERS_EXTRA);
        assertEquals("cedar-home", result.store.getSlug());
    }

    @Test
    public void adsQueryAndParcelRoundTrip() {
        Filters filters = new Filters();
        // Filters with nothing set give an empty ads query.
        assertEquals("", filters.buildAdsQuery());
        Store store = new Store(1L);
        store.setSlug("maple-mart");
        Category category = new Category();
        category.setSlug("toys");
        category.setTitle("Toys");
        filters.store = store;
        filters.category = category;
        filters.keywords = "lego";
        // With no store title the slug is used, then the category title and the keywords, joined
        // by spaces.
        assertEquals("maple-mart Toys lego", filters.buildAdsQuery());
        store.setTitle("Maple Mart");
        filters.keywords = null;
        // Once the title is set it replaces the slug. Null keywords still leave the trailing
        // space: "Maple Mart" + " " + "Toys" + " ".
        assertEquals("Maple Mart Toys ", filters.buildAdsQuery());

        filters.keywords = "lego";
        filters.priceRange = new PriceRange();
        filters.priceRange.setSlug("under-25");
        filters.availableNow = true;
        Parcel parcel = Parcel.obtain();
        filters.writeToParcel(parcel, 0);
        // Rewinds the parcel so the copy is read from the start rather than from where writing
        // ended.
        parcel.setDataPosition(0);
        Filters copy = Filters.CREATOR.createFromParcel(parcel);
        assertEquals("lego", copy.keywords.toString());
        assertEquals("Maple Mart", copy.store.getTitle());
        assertEquals(category, copy.category);
        assertEquals(filters.priceRange, copy.priceRange);
        // doorBuster was never set and must come back false.
        assertFalse(copy.doorBuster);
        assertEquals(true, copy.availableNow);
    }

    @Test
    public void productRequestsCarryFiltersSortAndProductIds() {
        Filters filters = new Filters();
        filters.keywords = "";
        // Empty keywords add no q parameter, leaving only page and limit.
        Uri bare = Uri.parse(API.productsPageRequest(filters, null, 2, 20, null, null).getUrl());
        assertEquals("page=2&limit=20", bare.getEncodedQuery());

        filters.keywords = "usb hub";
        filters.doorBuster = true;
        filters.category = new Category();
        filters.category.setSlug("computers");
        Uri sorted = Uri.parse(API.productsPageRequest(filters, "high-low", 1, 20, null, null).getUrl());
        // The space in "usb hub" is encoded as %20, and the sort method comes last after the
        // filters.
        assertEquals("page=1&limit=20&q=usb%20hub&category=computers&door_buster=1&sort_method=high-low", sorted.getEncodedQuery());

        // The id-list overload sends each id as a repeated product_ids[] parameter.
        Uri byIds = Uri.parse(API.productsPageRequest(new ArrayList<>(Arrays.asList(3L, 7L)), null, null).getUrl());
        assertEquals(Arrays.asList("3", "7"), byIds.getQueryParameters("product_ids[]"));
        Uri byNoIds = Uri.parse(API.productsPageRequest(new ArrayList<Long>(), null, null).getUrl());
        // An empty id list still sends a single -1.
        assertEquals(Arrays.asList("-1"), byNoIds.getQueryParameters("product_ids[]"));
    }
}
