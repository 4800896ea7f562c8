/*
 * Tests the deals list in ProductsFragment and its ProductsDataSource. It covers paging as the
 * list is scrolled, the six sort orders, pull to refresh, and keeping the sort when the screen is
 * reopened. It also covers a search with no results, clearing a filter tag, reuse of a row's
 * picture, the paging cap, in-order page intake and where ad rows fall. The helpers open deals
 * from the drawer, scroll the way a fling ends, and read the in-flight request through reflection.
 */
package com.torlerex.android.products;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.ContentFetchingFragment;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.flyers.FlyersFragment;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.ProductsPage;
import com.torlerex.android.net.APIRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductsFragmentTest extends AppTest {

    /** Taps "Deals" in the drawer and waits for the first page. */
    static ProductsFragment openDeals(final MainActivity activity) {
        // Row 3 of the drawer is the Deals entry.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer_list)).performItemClick(3);
        Backend.idleUntil(() -> activity.getCurrentFragment() instanceof ProductsFragment);
        final ProductsFragment deals = (ProductsFragment) activity.getCurrentFragment();
        // A loaded first page with no load in progress; loadingPage of -1 means no page is being
        // fetched.
        Backend.idleUntil(() -> deals.lastPageLoaded > 0 && deals.loadingPage == -1);
        return deals;
    }

    /** Scrolls the list to the given row and lets it come to rest, as a fling ends. */
    static void scrollTo(ListView list, int position) throws Exception {
        list.setSelection(position);
        // Lets the list lay out at the new position before the scroll state is reported.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's scroll listener is the list's private field, so it is called directly
        // with SCROLL_STATE_IDLE to run the end-of-list check.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        ((AbsListView.OnScrollListener) field.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The URL of the request the screen has in flight. */
    static String requestUrl(ContentFetchingFragment fragment) throws Exception {
        // Reads the fragment's private currentRequest. If none is in flight, getUrl on null
        // throws.
        Field field = ContentFetchingFragment.class.getDeclaredField("currentRequest");
        field.setAccessible(true);
        return ((APIRequest) field.get(fragment)).getUrl();
    }

    /**
     * Product ids in list order, used to compare what each sort gives.
     */
    private static List<Long> ids(ProductsFragment deals) {
        List<Long> ids = new ArrayList<>();
        for (Product product : deals.dataSource.getProducts()) {
            ids.add(product.getId());
        }
        return ids;
    }

    @Test
    public void dealsPageSortSearchAndShowNoResults() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ProductsFragment deals = openDeals(activity);
        assertEquals("Deals", activity.getSupportActionBar().getTitle());
        assertEquals(20, deals.dataSource.getProductCount());
        // The stand-in holds 48 products: pages of 20, 20 and 8, then no further request.
        for (int page = 2; page <= 4; page++) {
            scrollTo(deals.listView, deals.listView.getCount() - 1);
            // Math.min gives 2, 3, 3. After page 3 all 48 products are in, so the fourth scroll
            // requests nothing and lastPageLoaded stays 3.
            final int expected = Math.min(page, 3);
            Backend.idleUntil(() -> deals.lastPageLoaded == expected && deals.loadingPage == -1);
        }
        assertEquals(48, deals.dataSource.getProductCount());
        // With everything loaded there is no loading footer. While pages remain, one footer is
        // shown.
        assertEquals(0, deals.listView.getFooterViewsCount());

        int[] sortItems = {R.id.dealsMenuSortFeatured, R.id.dealsMenuSortPopular, R.id.dealsMenuSortPriceLowToHigh,
                R.id.dealsMenuSortPriceHighToLow, R.id.dealsMenuSortNewest, R.id.dealsMenuSortOldest};
        Set<List<Long>> orders = new HashSet<>();
        // Menu item i is expected to select SortOrder.values()[i]. Each sort reloads from page 1
        // with 20 products, and a set of six distinct id lists shows that every order differs.
        for (int i = 0; i < sortItems.length; i++) {
            shadowOf(activity).clickMenuItem(sortItems[i]);
            Backend.idleUntil(() -> deals.loadingPage == -1);
            assertEquals(ProductsFragment.SortOrder.values()[i], deals.sortOrder);
            assertEquals(20, deals.dataSource.getProductCount());
            assertEquals(1, deals.listView.getFooterViewsCount());
            orders.add(ids(deals));
        }
        assertEquals(6, orders.size());
        // pull to refresh starts again from the first page
        scrollTo(deals.listView, deals.listView.getCount() - 1);
        // The last sort picked was Oldest, and scrolling loads page 2 of it before the refresh.
        Backend.idleUntil(() -> deals.lastPageLoaded == 2 && deals.loadingPage == -1);
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(
                activity.findViewById(R.id.swipe_container), "mListener");
        // The refresh listener is the layout's private field, called as a pull would.
        refresh.onRefresh();
        Backend.idleUntil(() -> deals.loadingPage == -1);
        assertEquals(1, deals.lastPageLoaded);
        assertEquals(20, deals.dataSource.getProductCount());
        List<Long> oldest = ids(deals);
        // Row 0 of the drawer shows flyers. Reopening deals gives a new fragment whose ids still
        // follow the oldest sort, so the sort is kept.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer_list)).performItemClick(0);
        Backend.idleUntil(() -> activity.getCurrentFragment() instanceof FlyersFragment);
        final ProductsFragment again = openDeals(activity);
        assertNotSame(deals, again);
        assertEquals(oldest, ids(again));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        Backend.idleUntil(() -> filters.findViewById(R.id.spinner_price).isEnabled());
        ((EditText) filters.findViewById(R.id.text_search)).setText("no such deal");
        filters.findViewById(R.id.button_search).performClick();
        shadowOf(activity).receiveResult(intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        Backend.idleUntil(() -> again.loadingPage == -1);
        // A search with no matches shows the no-results view, an ad row at position 0 and one
        // keyword tag.
        assertEquals(View.VISIBLE, again.noResultsView.getVisibility());
        assertSame(ProductsDataSource.AD_ITEM, again.listView.getItemAtPosition(0));
        assertEquals(1, again.tagsView.getChildCount());
        // Closing the tag drops the keyword and reloads, restoring the oldest-sorted products.
        again.tagsView.getChildAt(0).findViewById(R.id.close_button).performClick();
        Backend.idleUntil(() -> again.loadingPage == -1);
        assertEquals(0, again.tagsView.getChildCount());
        assertEquals(View.GONE, again.noResultsView.getVisibility());
        assertEquals(oldest, ids(again));
        assertTrue(again.listView.getItemAtPosition(0) instanceof Product);
    }

    @Test
    public void aRowReusedForAProductWithoutPicturesDropsTheLastOnesPicture() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProductsFragment deals = openDeals(activity);
        ProductItemView row = null;
        // Rows before the first ProductItemView are skipped.
        for (int i = 0; row == null; i++) {
            if (deals.listView.getChildAt(i) instanceof ProductItemView) {
                row = (ProductItemView) deals.listView.getChildAt(i);
            }
        }
        // the last product of the page is far below, so its picture is not loaded yet
        row.setProduct(deals.dataSource.getProducts().get(19));
        // The row is reused at once for a product with no pictures. Once requests finish and 200
        // ms pass, the icon must not show the previous product's bitmap.
        row.setProduct(new Product(1000L));
        Backend.idleUntil(() -> Backend.pendingRequests() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Drawable picture = ((ImageView) row.findViewById(android.R.id.icon)).getDrawable();
        assertTrue(picture == null || ((BitmapDrawable) picture).getBitmap() == null);
    }

    @Test
    public void pagingStopsAtTheCapAndAwayFromTheEnd() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ProductsFragment deals = openDeals(activity);
        ListView list = deals.listView;
        // Away from the end of the list, no page load starts.
        scrollTo(list, 0);
        assertEquals(-1, deals.loadingPage);

        List<Product> products = new ArrayList<>();
        for (long id = 1; id <= 500; id++) {
            products.add(new Product(id));
        }
        // With 500 products, a scroll to the end starts no load: 500 is the cap.
        deals.dataSource.setProducts(products);
        scrollTo(list, list.getCount() - 1);
        assertEquals(-1, deals.loadingPage);

        products.remove(499);
        deals.dataSource.setProducts(products);
        scrollTo(list, list.getCount() - 1);
        // At 499 products the end of the list asks for page 2, the page after lastPageLoaded of 1.
        assertEquals(2, deals.loadingPage);
    }

    /**
     * Builds a ProductsPage with Jackson in snake case: 20 products with consecutive ids from
     * firstId, plus current_page and page_count. Properties that ProductsPage lacks are ignored.
     */
    private static ProductsPage page(int current, int count, long firstId) throws Exception {
        StringBuilder products = new StringBuilder();
        for (long id = firstId; id < firstId + 20; id++) {
            products.append(id == firstId ? "" : ",").append("{\"id\":").append(id).append('}');
        }
        return new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue("{\"products\":[" + products + "],\"pagination\":{\"current_page\":" + current
                        + ",\"page_count\":" + count + "}}", ProductsPage.class);
    }

    @Test
    public void pagesAreTakenOnlyInOrderAndAReloadStartsAgain() throws Exception {
        ProductsFragment deals = new ProductsFragment();
        // loadingPage 1 acts as if page 1 was requested.
        deals.loadingPage = 1;
        deals.buildPage(page(1, 3, 1));
        // Page 3 arriving before page 2 is ignored, so lastPageLoaded stays 1.
        deals.buildPage(page(3, 3, 41));
        assertEquals(1, deals.lastPageLoaded);
        deals.buildPage(page(2, 3, 21));
        // A second copy of page 2 is ignored, leaving 40 products with id 21 at index 20.
        deals.buildPage(page(2, 3, 21));
        assertEquals(2, deals.lastPageLoaded);
        assertEquals(40, deals.dataSource.getProductCount());
        assertEquals(Long.valueOf(21), deals.dataSource.getProducts().get(20).getId());

        // loadingPage 0 marks a reload: the next page 1 replaces the list rather than appending.
        deals.loadingPage = 0;
        deals.buildPage(page(1, 3, 101));
        assertEquals(1, deals.lastPageLoaded);
        assertEquals(20, deals.dataSource.getProductCount());
        assertEquals(Long.valueOf(101), deals.dataSource.getProducts().get(0).getId());
    }

    @Test
    public void adRowsLeadEachRunOfFiftyProductsAfterTheFlyers() {
        ProductsDataSource source = new ProductsDataSource();
        // An empty source still has one row, the ad.
        assertEquals(1, source.getCount());
        assertSame(ProductsDataSource.AD_ITEM, source.getItem(0));

        List<Product> products = new ArrayList<>();
        for (long id = 0; id < 101; id++) {
            products.add(new Product(id));
        }
        source.setFlyers(Arrays.asList(new Flyer(1L), new Flyer(2L)));
        source.setProducts(products);
        // Rows 0 and 1 are flyers. An ad leads each run of up to fifty products: ad at 2, products
        // 0 to 49 at 3 to 52, ad at 53, products 50 to 99 at 54 to 103, ad at 104 and product 100
        // at 105. That makes 106 rows.
        assertEquals(2 + 101 + 3, source.getCount());
        for (int row : new int[]{2, 53, 104}) {
            assertSame(ProductsDataSource.AD_ITEM, source.getItem(row));
        }
        // An ad row maps to no product position.
        assertEquals(-1, source.productPosition(53));
        assertSame(products.get(0), source.getItem(3));
        assertSame(products.get(49), source.getItem(52));
        assertSame(products.get(50), source.getItem(54));
        assertSame(products.get(100), source.getItem(105));

        source.setShowAds(false);
        // Without ads it is 2 flyers plus 101 products, with product 0 at row 2.
        assertEquals(103, source.getCount());
        assertSame(products.get(0), source.getItem(2));
        assertSame(products.get(100), source.getItem(102));
    }
}
