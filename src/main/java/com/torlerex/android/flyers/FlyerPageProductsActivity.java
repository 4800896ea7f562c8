/*
 * Lists the products of one flyer page, highlighting those tied to a placement tapped on the page
 * and scrolling to the first of them. The flyer, page and placement arrive as intent extras.
 * onCreate wires up the list and starts a placements request, whose response replaces the page,
 * matches the placement again and rebuilds the list. Pull to refresh repeats the request and, when
 * the user is signed in, fetches the profile again so favourite states redraw. Up navigation
 * returns to the parent activity with the flyer and page.
 */
package com.torlerex.android.flyers;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.model.FlyerPlacement;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.products.BuyProductItemClickListener;
import com.torlerex.android.products.ProductFavoriteHandler;
import com.torlerex.android.products.ShareProductItemLongClickListener;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.ListDataSource;

import java.util.List;

public class FlyerPageProductsActivity extends AppCompatActivity {

    /**
     * Keys under which callers put the flyer, the page and the placement as Parcelable extras.
     */
    public static final String FLYER_EXTRA = "flyer";
    public static final String FLYER_PAGE_EXTRA = "flyer_page";
    public static final String PLACEMENT_EXTRA = "placement";

    private SwipeRefreshLayout swipeLayout;

    private Flyer flyer;
    private FlyerPage flyerPage;
    private FlyerPlacement placement;

    /**
     * Set while a placements request is pending; both callbacks clear it.
     */
    private APIRequest<FlyerPage> currentRequest;

    private View noResultsView;

    private ListView listView;
    /**
     * Shared by the adapter and the favourite handler, so both read the same products.
     */
    private ListDataSource<Product> dataSource = new ListDataSource<>();
    private FlyerPageProductsViewFactory viewFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flyer_page_products);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(
            R.color.bf_blue,
            R.color.price_green,
            R.color.bf_blue,
            R.color.price_green);
        // Shows the spinner for the first load, started further down; both callbacks of
        // performRequest turn it off.
        swipeLayout.setRefreshing(true);
        swipeLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    performRequest(true);
                }
            }
        );

        Intent intent = getIntent();
        if (intent != null) {
            flyer = intent.getParcelableExtra(FLYER_EXTRA);
            flyerPage = intent.getParcelableExtra(FLYER_PAGE_EXTRA);
            // Any of the three may be null if its extra is absent; performRequest and
            // setupActionBar read flyerPage from here.
            placement = intent.getParcelableExtra(PLACEMENT_EXTRA);
        }

        noResultsView = findViewById(R.id.no_results);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new BuyProductItemClickListener(this));
        listView.setOnItemLongClickListener(new ShareProductItemLongClickListener(this));

        ProductFavoriteHandler favoriteHandler = new ProductFavoriteHandler(dataSource);
        viewFactory = new FlyerPageProductsViewFactory(this, favoriteHandler);
        listView.setAdapter(new DelegatingAdapter(dataSource, viewFactory));
        performRequest(false);

        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Products - Page " + flyerPage.getPageNumber());
            actionBar.setLogo(R.drawable.ic_menu_logo);
        }
    }

    /**
     * force is true only for pull to refresh, which also refreshes favourites; the first load
     * skips that step.
     */
    private void performRequest(boolean force) {
        if (force) {
            refreshFavorites();
        }
        currentRequest = API.flyerPagePlacementsRequest(flyerPage,
            new Response.Listener<FlyerPage>() {
                @Override
                public void onResponse(FlyerPage response) {
                    if (response != null) {
                        // The response is a new page object, so the placement from the intent is
                        // matched by id to its counterpart in it before highlights are computed.
                        flyerPage = response;
                        placement = findPlacement(placement);
                        updateList();
                    }
                    currentRequest = null;
                    swipeLayout.setRefreshing(false);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    API.handleError(FlyerPageProductsActivity.this, error);
                    currentRequest = null;
                    swipeLayout.setRefreshing(false);
                }
            }
        );
        // Only queues the request; the results arrive through the listeners above.
        BlackFridayApplication.addRequest(currentRequest);
    }

    /**
     * Returns the placement in the current page with the same id, or null when the argument is
     * null or no id matches.
     */
    @Nullable
    private FlyerPlacement findPlacement(@Nullable FlyerPlacement placement) {
        if (placement == null) {
            return null;
        }
        for (FlyerPlacement p : flyerPage.getPlacements()) {
            if (p.getId().equals(placement.getId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * On success only the list is redrawn, so rows pick up favourite states from the new profile;
     * no error listener is passed.
     */
    private void refreshFavorites() {
        Session session = BlackFridayApplication.getInstance().getSession();
        if (session.isSignedIn()) {
            session.fetchProfile(
                new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(Profile response) {
                        dataSource.notifyDataSetChanged();
                    }
                },
                null
            );
        }
    }

    private void updateList() {
        List<Product> products = flyerPage.getProducts();
        dataSource.setList(products);
        // Highlights are computed against the list dataSource now holds, so the indexes match
        // adapter positions.
        List<Integer> highlightIndexes = flyerPage.getPlacementProductIndexes(placement, dataSource.getList());
        viewFactory.setHighlightIndexes(highlightIndexes);
        // An empty page shows the no-results view in place of the list.
        if (products.size() == 0) {
            noResultsView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            noResultsView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // Scrolls to the first product of the placement. indexOf gives -1 when that product is not
        // in the list, and the scroll position is then left unchanged.
        if (placement != null && placement.getProducts() != null && placement.getProducts().size() > 0) {
            Product first = placement.getProducts().get(0);
            int index = dataSource.getList().indexOf(first);
            if (index >= 0) {
                listView.setSelection(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP returns to an existing parent instance instead of stacking a new one,
                // and the flyer and page are passed back to it.
                Intent intent = NavUtils.getParentActivityIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (flyer != null) {
                    intent.putExtra(FlyerPageProductsActivity.FLYER_EXTRA, flyer);
                    intent.putExtra(FlyerPageProductsActivity.FLYER_PAGE_EXTRA, flyerPage);
                }
                NavUtils.navigateUpTo(this, intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
