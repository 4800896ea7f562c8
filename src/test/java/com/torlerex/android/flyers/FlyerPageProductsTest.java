/*
 * Exercises a flyer page's product list in three tests. The first goes end to end: a tap on a
 * placement marker in the flyer viewer opens the products screen, whose rows are then bought,
 * shared and made a favourite. The second checks how FlyerPage joins placement products and maps a
 * placement to positions in that list. The third sends a whole Flyer, with its store, pages and
 * placements, through a Parcel and back. The end-to-end test reaches the viewer through
 * FlyersTest.openFirstFlyer and catches what it starts through FlyerViewerTest.started. The
 * placement helper builds the placements that the other two tests use.
 */
package com.torlerex.android.flyers;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.R;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.model.FlyerPlacement;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.Store;
import com.torlerex.android.products.FavoriteProductsDataStore;
import com.torlerex.android.views.NetworkPhotoView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlyerPageProductsTest extends AppTest {

    @Test
    public void flyerPageProducts() throws Exception {
        FlyerActivity viewer = FlyersTest.openFirstFlyer();
        ViewPager pager = viewer.getFlyerFragment().getViewPager();
        // instantiateItem for position 0 hands back the first page's fragment, so the test reaches
        // the same NetworkPhotoView that the viewer shows.
        FlyerPageFragment page = (FlyerPageFragment) pager.getAdapter().instantiateItem(pager, 0);
        final NetworkPhotoView image = page.getFlyerImageView();
        // The tap is placed from the display rectangle, so the photo must be visible, with a
        // rectangle of nonzero width, before anything is tapped.
        Backend.idleUntil(() -> image.getVisibility() == View.VISIBLE && image.getDisplayRect() != null
                && image.getDisplayRect().width() > 0);

        // a tap on the second placement's marker
        FlyerPage flyerPage = viewer.getFlyer().getPages().get(0);
        FlyerPlacement placement = flyerPage.getPlacements().get(1);
        RectF rect = image.getDisplayRect();
        // A placement's position is a fraction of the drawn picture. It becomes view pixels by
        // scaling with the rectangle and adding its top-left corner: with a rectangle starting at
        // left 20 and 400 wide, an x of 0.25 lands at 20 + 100 = 120.
        image.getOnViewTapListener().onViewTap(image, rect.left + placement.getPosition().getX() * rect.width(),
                rect.top + placement.getPosition().getY() * rect.height());
        // started fails unless the next activity the viewer started is FlyerPageProductsActivity,
        // and the tapped placement must ride along as its extra.
        Intent intent = FlyerViewerTest.started(viewer, FlyerPageProductsActivity.class);
        assertEquals(placement, intent.getParcelableExtra(FlyerPageProductsActivity.PLACEMENT_EXTRA));

        // The products screen is built from that very intent, so it works from the placement the
        // tap sent.
        final FlyerPageProductsActivity activity =
                Robolectric.buildActivity(FlyerPageProductsActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The wait ends once the list has laid out three row views.
        Backend.idleUntil(() -> list.getChildCount() == 3);
        assertEquals("Products - Page 1", activity.getSupportActionBar().getTitle());
        List<Product> products = flyerPage.getProducts();
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(products.get(i).getTitle(), FlyersTest.text(row, android.R.id.title));
            // Row 0 must not be marked selected while rows 1 and 2 must be, and every row's title
            // must follow the page's product list in the same order.
            assertEquals(i > 0, row.findViewById(R.id.product_parent).isSelected());
        }
        // The list's selection sits on position 1, the first of the marked rows.
        assertEquals(1, list.getSelectedItemPosition());

        // buy, share and favourite
        shadowOf(list).performItemClick(0);
        // A plain click on row 0 starts a view intent whose address contains /go.
        // getNextStartedActivity hands each started intent out once, so the next call sees the
        // share.
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertTrue(buy.getDataString(), buy.getDataString().contains("/go"));
        // A long press shares instead: the started intent wraps the share intent under
        // EXTRA_INTENT, and its text is the product's share URL.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(products.get(1).getShareURL().toString(), share.getStringExtra(Intent.EXTRA_TEXT));
        // The favourite view on row 2 stores the product in FavoriteProductsDataStore, and the
        // test waits for isFavorite instead of checking at once.
        list.getChildAt(2).findViewById(R.id.product_favourite).performClick();
        Backend.idleUntil(() -> FavoriteProductsDataStore.instance().isFavorite(products.get(2)));
    }

    @Test
    public void placementProductIndexesPointIntoTheListedProducts() {
        Product a = new Product(1L), b = new Product(2L), c = new Product(3L), d = new Product(4L);
        FlyerPage page = new FlyerPage(10L);
        // Placements 100 and 101 share product a, and placement 102 has no products at all.
        page.setPlacements(Arrays.asList(placement(100L, a, b), placement(101L, c, d, a), placement(102L)));
        List<Product> listed = page.getProducts();
        // getProducts joins every placement's products in placement order and keeps duplicates, so
        // a appears at positions 0 and 4.
        assertEquals(Arrays.asList(a, b, c, d, a), listed);

        // the placement is found by id, so a copy from an Intent gives the same indexes
        assertEquals(Arrays.asList(2, 3, 0), page.getPlacementProductIndexes(placement(101L), listed));
        // Each product maps to its first position in the given list, which is why a from placement
        // 101 gave 0 and not 4. A product missing from the list gives -1, as a does in the list b,
        // c.
        assertEquals(Arrays.asList(-1, 0), page.getPlacementProductIndexes(placement(100L), Arrays.asList(b, c)));
        // A placement with no products, an id the page lacks and a null placement all give an
        // empty list, not null.
        assertEquals(Collections.emptyList(), page.getPlacementProductIndexes(placement(102L), listed));
        assertEquals(Collections.emptyList(), page.getPlacementProductIndexes(placement(999L), listed));
        assertEquals(Collections.emptyList(), page.getPlacementProductIndexes(null, listed));
        // A page whose placements were never set has null products, not an empty list.
        assertNull(new FlyerPage(11L).getProducts());
    }

    @Test
    public void flyerWithPagesAndPlacementsSurvivesAParcel() throws Exception {
        Store store = new Store(7L);
        store.setTitle("Maple Mart");
        // The first placement carries products, a position and a title, so nested placement data
        // has to cross the parcel.
        FlyerPlacement marked = placement(100L, new Product(1L), new Product(2L));
        marked.setPosition(new FlyerPlacement.Position(0.25f, 0.75f));
        marked.setTitle("TV");
        FlyerPage page = new FlyerPage(10L);
        page.setPageNumber(1);
        page.setOriginalPictureURL(new URL("http://127.0.0.1/images/pages/10/full.png"));
        HashMap<Integer, String> pictures = new HashMap<>();
        pictures.put(200, "http://127.0.0.1/images/pages/10/200.png");
        page.setPictureURLs(pictures);
        FlyerPlacement other = placement(101L);
        other.setPosition(new FlyerPlacement.Position(0.5f, 0.5f));
        // the last placement was never given a position
        page.setPlacements(Arrays.asList(marked, other, placement(102L)));
        Flyer flyer = new Flyer(1L);
        flyer.setTitle("Holiday Ad");
        flyer.setReleasedOn(new Date(0));
        flyer.setShareURL(new URL("http://127.0.0.1/flyers/1/"));
        flyer.setStore(store);
        flyer.setPages(new ArrayList<>(Arrays.asList(page, new FlyerPage(11L))));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(flyer, 0);
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before reading,
        // or readParcelable would start past the data.
        parcel.setDataPosition(0);
        // Flyer's class loader is passed so the nested model classes can be loaded while
        // unparcelling.
        Flyer copy = parcel.readParcelable(Flyer.class.getClassLoader());
        parcel.recycle();

        // Equality of the flyer and its pages is asserted alongside single fields, so a copy that
        // is equal yet dropped a field still fails.
        assertEquals(flyer, copy);
        assertEquals("Holiday Ad", copy.getTitle());
        assertEquals(flyer.getReleasedOn(), copy.getReleasedOn());
        assertEquals(flyer.getShareURL(), copy.getShareURL());
        assertEquals("Maple Mart", copy.getStore().getTitle());
        assertEquals(flyer.getPages(), copy.getPages());
        FlyerPage pageCopy = copy.getPages().get(0);
        assertEquals(page.getOriginalPictureURL(), pageCopy.getOriginalPictureURL());
        assertEquals(pictures, pageCopy.getPictureURLs());
        FlyerPlacement markedCopy = pageCopy.getPlacements().get(0);
        assertEquals("TV", markedCopy.getTitle());
        // The floats are compared with a delta of 0, so they must come back exactly.
        assertEquals(0.25f, markedCopy.getPosition().getX(), 0);
        assertEquals(0.75f, markedCopy.getPosition().getY(), 0);
        assertEquals(marked.getProducts(), markedCopy.getProducts());
        // Indexes are taken on the copied page with the original placement and the original page's
        // products. The marked placement's two products open that list, giving 0 and 1.
        assertEquals(Arrays.asList(0, 1), pageCopy.getPlacementProductIndexes(marked, page.getProducts()));
        // The second page never had placements set, and after the round trip they are still null
        // rather than an empty list.
        assertNull(copy.getPages().get(1).getPlacements());
    }

    /**
     * Builds a placement with the given id and the given products in order; with no products it
     * gets an empty list, not null.
     */
    private static FlyerPlacement placement(long id, Product... products) {
        FlyerPlacement placement = new FlyerPlacement(id);
        placement.setProducts(Arrays.asList(products));
        return placement;
    }
}
