/*
 * Tests the wishlist shown in MainActivity. It covers products starred while signed out, the
 * signed-in profile's favourites, an offline star merged into the account at sign-in, the empty
 * message with pull-to-refresh, and the store, category and recently-added sorts. The drawer is
 * driven by row position: 1 opens the wishlist and 3 opens the products list. List contents are
 * compared as strings, with section headers prefixed "# " so that groupings can be asserted.
 * Starting a second MainActivity within a test checks what outlives the activity, such as the
 * chosen sort.
 */
package com.torlerex.android;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlerex.android.login.TourActivity;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.Session;
import com.torlerex.android.products.FavoriteProductsDataStore;
import com.torlerex.android.products.ProductItemView;
import com.torlerex.android.products.ProductsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WishlistFragmentTest extends AppTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the drawer row at the given position and waits until the current fragment is of the
     * expected class. The positions tie these tests to the drawer's row order.
     */
    private static void openDrawerItem(MainActivity activity, int position, Class<?> screen) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        shadowOf(drawer).performItemClick(position);
        Backend.idleUntil(() -> screen.isInstance(activity.getCurrentFragment()));
    }

    private static ListView list(MainActivity activity) {
        // Looked up from the current fragment on every call, because each drawer switch brings a
        // new fragment and a new list view.
        return (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
    }

    /** The rows as the user reads them: section titles, and product titles. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Any item that is not a Product is a section header, rendered with its string form,
            // so a header "Maple Mart" reads "# Maple Mart".
            rows.add(item instanceof Product ? ((Product) item).getTitle() : "# " + item);
        }
        return rows;
    }

    private static void sortBy(MainActivity activity, int menuItemId) {
        // Delivers the sort choice the way the options menu would, with a fake item carrying only
        // the id.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(menuItemId));
    }

    @Test
    public void signedOutListsTheProductsStarredOfflineAndRemembersTheOrder() {
        MainActivity activity = start();
        openDrawerItem(activity, 3, ProductsFragment.class);
        ListView deals = list(activity);
        // More than two drawn rows are awaited so that the loop below can find two product rows
        // among the children.
        Backend.idleUntil(() -> deals.getChildCount() > 2);
        List<String> starred = new ArrayList<>();
        // Walks the drawn children, skipping rows that are not product rows, until two products
        // have been starred.
        for (int i = 0; starred.size() < 2; i++) {
            View row = deals.getChildAt(i);
            if (row instanceof ProductItemView) {
                ((ProductItemView) row).getFavoriteIndicator().performClick();
                // Each title is inserted at index 0, so starring A then B gives [B, A]. The newest
                // star comes first, and that is the order the wishlist must show.
                starred.add(0, ((ProductItemView) row).getProduct().getTitle());
            }
        }

        openDrawerItem(activity, 1, WishlistFragment.class);
        Backend.idleUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 2);
        assertEquals(starred, rows(list(activity)));

        sortBy(activity, R.id.menuSortStore);
        // After the store sort, the first row is a store header, not a product.
        assertTrue(rows(list(activity)).get(0).startsWith("# "));

        MainActivity again = start();
        openDrawerItem(again, 1, WishlistFragment.class);
        // More than two rows means the two starred products plus headers. A freshly started
        // activity showing headers proves the store sort was stored, not just held by the old
        // fragment.
        Backend.idleUntil(() -> list(again).getAdapter() != null && list(again).getAdapter().getCount() > 2);
        assertTrue(rows(list(again)).get(0).startsWith("# "));
    }

    @Test
    public void signedInListsTheProfileFavourites() {
        // Signs in before the activity starts, so the wishlist comes from the profile and must
        // list exactly these three titles in this order.
        Backend.signIn();
        MainActivity activity = start();
        openDrawerItem(activity, 1, WishlistFragment.class);
        Backend.idleUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Gaming Laptop, 16GB RAM", "Building Blocks Set, 500 Pieces", "Robot Vacuum"),
                rows(list(activity)));
    }

    @Test
    public void aStarGivenOfflineAfterAnEmptyWishlistReachesTheAccountAtSignIn() {
        MainActivity activity = start();
        openDrawerItem(activity, 1, WishlistFragment.class);
        View noResults = activity.getCurrentFragment().getView().findViewById(R.id.no_results);
        // The wishlist starts empty, so the no-results view is shown before anything is starred.
        Backend.idleUntil(() -> noResults.getVisibility() == View.VISIBLE);

        openDrawerItem(activity, 3, ProductsFragment.class);
        ListView deals = list(activity);
        Backend.idleUntil(() -> deals.getChildCount() > 2);
        int earbuds = rows(deals).indexOf("Wireless Earbuds");
        // Scrolling the earbuds row to the top makes it child 0, which is the view clicked below.
        deals.setSelection(earbuds);
        Backend.idleUntil(() -> deals.getFirstVisiblePosition() == earbuds);
        ((ProductItemView) deals.getChildAt(0)).getFavoriteIndicator().performClick();

        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts TourActivity, and the test builds it from the started intent.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        tour.findViewById(R.id.sign_in).performClick();
        ((EditText) tour.findViewById(R.id.email)).setText("shopper@example.com");
        ((EditText) tour.findViewById(R.id.password)).setText("shop1234");
        tour.findViewById(R.id.sign_in_button).performClick();
        Session session = BlackFridayApplication.getInstance().getSession();
        // The star given while signed out must reach the signed-in profile. The test waits until
        // the profile reports product 2 as a favourite.
        Backend.idleUntil(() -> session.getProfile() != null && session.getProfile().isProductFavorite(new Product(2L)));

        openDrawerItem(activity, 1, WishlistFragment.class);
        // Four rows: the three profile favourites plus the offline star, which is listed first.
        Backend.idleUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 4);
        assertEquals("Wireless Earbuds", rows(list(activity)).get(0));
    }

    @Test
    public void emptyWishlistShowsTheMessageUntilPullToRefreshFindsAFavourite() {
        MainActivity activity = start();
        openDrawerItem(activity, 1, WishlistFragment.class);
        View screen = activity.getCurrentFragment().getView();
        View noResults = screen.findViewById(R.id.no_results);
        Backend.idleUntil(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.message_title_no_products),
                ((TextView) screen.findViewById(R.id.no_results_title)).getText().toString());
        assertEquals(activity.getString(R.string.message_no_products),
                ((TextView) screen.findViewById(R.id.no_results_message)).getText().toString());

        // Adds a favourite straight to the store with a no-op callback. The screen learns of it
        // only when it refreshes.
        FavoriteProductsDataStore.instance().addFavorite(new Product(40L), () -> { });
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        Backend.idleUntil(() -> noResults.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Smartwatch"), rows(list(activity)));
    }

    @Test
    public void sortsGroupByStoreAndByCategoryInTitleOrderKeepingTheListOrder() {
        // Favourites are added in the order 3, 11, 1, 28. The default order below begins with
        // "Kids' Scooter".
        for (long id : new long[]{3, 11, 1, 28}) {
            FavoriteProductsDataStore.instance().addFavorite(new Product(id), () -> { });
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        openDrawerItem(activity, 1, WishlistFragment.class);
        Backend.idleUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Kids' Scooter", "55-inch 4K Smart TV", "65-inch OLED TV", "Building Blocks Set, 500 Pieces"),
                rows(list(activity)));

        sortBy(activity, R.id.menuSortStore);
        // Groups are ordered by title (Brightline, Maple Mart, Toybox). Inside a group, items keep
        // their list order: "55-inch 4K Smart TV" stays before "Building Blocks Set, 500 Pieces",
        // just as in the unsorted list.
        assertEquals(Arrays.asList("# Brightline Electronics", "65-inch OLED TV",
                "# Maple Mart", "55-inch 4K Smart TV", "Building Blocks Set, 500 Pieces",
                "# Toybox Central", "Kids' Scooter"), rows(list(activity)));

        sortBy(activity, R.id.menuSortCategory);
        // The same rule applies by category: Electronics before Toys. Within Toys, "Kids' Scooter"
        // precedes "Building Blocks Set, 500 Pieces" because it did in the list order.
        assertEquals(Arrays.asList("# Electronics", "55-inch 4K Smart TV", "65-inch OLED TV",
                "# Toys", "Kids' Scooter", "Building Blocks Set, 500 Pieces"), rows(list(activity)));

        sortBy(activity, R.id.menuSortRecentlyAdded);
        // Recently added brings back the starting order, with "Kids' Scooter" first.
        assertEquals("Kids' Scooter", rows(list(activity)).get(0));

        // turned, the rows are drawn for the new screen
        controller.recreate();
        ListView turned = list(controller.get());
        assertEquals("Kids' Scooter", rows(turned).get(0));
        // getView is called with a null convertView, so a new row is inflated. Its context must be
        // the recreated activity, not the destroyed one.
        assertSame(controller.get(), turned.getAdapter().getView(0, null, turned).getContext());
    }
}
