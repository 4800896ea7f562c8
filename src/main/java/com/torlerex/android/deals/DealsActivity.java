/*
 * Shows a pull-to-refresh list of promotional deal products fetched from the API, framed by two
 * configurable banner ads and a header with links to neighbouring flyer pages. onCreate wires the
 * views, adapter and ads, then calls performRequest, which the swipe gesture also calls. Each
 * request is kept in currentRequest until its success or error callback clears it, so onDestroy
 * cancels only a request still pending. A successful response flows through update into the
 * ListDataSource that both the adapter and the favorite handler read. Tapping a header page link
 * ends the screen with RESULT_OK and the chosen page index.
 */
package com.torlerex.android.deals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.AppConfiguration;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.ads.BannerAd;
import com.torlerex.android.ads.BannerAdFactory;
import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.model.DealsPage;
import com.torlerex.android.model.Product;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.products.BuyProductItemClickListener;
import com.torlerex.android.products.ProductFavoriteHandler;
import com.torlerex.android.products.ProductsViewFactory;
import com.torlerex.android.products.ShareProductItemLongClickListener;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.ListDataSource;

import java.util.List;

public class DealsActivity extends AppCompatActivity {

    /**
     * Intent extra holding the zero-based page index used to build the header links; 0 when
     * absent.
     */
    public static final String PAGE_INDEX = "page_index";

    /**
     * Intent extra holding the total page count; the next-page link shows only while its index is
     * below this value, and the default of 0 hides it.
     */
    public static final String PAGE_TOTAL = "page_total";

    private SwipeRefreshLayout swipeLayout;

    private ListView listView;

    private ProductsViewFactory viewFactory;

    private BannerAd bannerAdTop;

    private BannerAd bannerAdBottom;

    /**
     * Non-null only while a deals request is pending; both callbacks reset it, so onDestroy never
     * cancels a request that already finished.
     */
    private APIRequest<DealsPage> currentRequest;

    /**
     * Backing list shared by the adapter and the favorite handler; update replaces its contents on
     * each successful response.
     */
    private ListDataSource<Product> dataSource = new ListDataSource<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);
        setupActionBar();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(
                R.color.bf_blue,
                R.color.price_green,
                R.color.bf_blue,
                R.color.price_green
        );
        // The spinner shows at once because onCreate ends by starting the first load.
        swipeLayout.setRefreshing(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                performRequest();
            }
        });

        // The favorite handler gets the same data source the adapter reads, so both act on the
        // same product list.
        viewFactory = new ProductsViewFactory(this, new ProductFavoriteHandler(dataSource));
        listView = (ListView) findViewById(R.id.list);
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.item_deals_header, null, false);
        View footerView = inflater.inflate(R.layout.item_deals_footer, null, false);

        // Header and footer are added before setAdapter, because older Android versions reject
        // ListView headers added after an adapter is set.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(new BuyProductItemClickListener(this));
        listView.setOnItemLongClickListener(new ShareProductItemLongClickListener(this));
        listView.setAdapter(new DelegatingAdapter(dataSource, viewFactory));

        // Each ad view is created and attached even when disabled; the config flag only decides
        // whether it loads or its container is hidden, and a missing flag counts as enabled.
        bannerAdTop =
            BannerAdFactory.createFromAppConfig(BannerAdFactory.Placement.DealsTop, this, null);
        FrameLayout topAdViewContainer = (FrameLayout) findViewById(R.id.ad_view_top);
        topAdViewContainer.addView(bannerAdTop.view());

        if (AppConfiguration.getBoolean("enable_deals_top_banner_ad", true)) {
            bannerAdTop.load(null);
        } else {
            topAdViewContainer.setVisibility(View.GONE);
        }

        bannerAdBottom =
            BannerAdFactory.createFromAppConfig(BannerAdFactory.Placement.DealsBottom, this, null);
        FrameLayout botAdViewContainer = (FrameLayout) findViewById(R.id.ad_view_bottom);
        botAdViewContainer.addView(bannerAdBottom.view());

        if (AppConfiguration.getBoolean("enable_deals_bottom_banner_ad", true)) {
            bannerAdBottom.load(null);
        } else {
            botAdViewContainer.setVisibility(View.GONE);
        }

        // Set up page navigation in the header

        final int pageIndex = getIntent().getIntExtra(PAGE_INDEX, 0);
        final int pageTotal = getIntent().getIntExtra(PAGE_TOTAL, 0);
        final int prevPageIndex = pageIndex - 1;
        // Worked example: pageIndex 3 gives a previous link to index 2 labelled "« Page 3" and a
        // next link to index 3 labelled "Page 4 »", each label being the index plus one.
        final int nextPageIndex = pageIndex;

        TextView prevPage = (TextView) headerView.findViewById(R.id.header_prev_page);

        // Invisible rather than gone, so the header keeps its layout when pageIndex is 0 and there
        // is no previous page.
        prevPage.setVisibility(prevPageIndex < 0 ? View.INVISIBLE : View.VISIBLE);
        prevPage.setText("« Page " + (prevPageIndex + 1));
        prevPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Hands the chosen index back to the caller under FlyerActivity's page-index key,
                // then closes this screen.
                intent.putExtra(FlyerActivity.EXTRA_FLYER_PAGE_INDEX, prevPageIndex);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        TextView nextPage = (TextView) headerView.findViewById(R.id.header_next_page);

        // With pageTotal 5 the next link shows for pageIndex 0 through 4; with the default
        // pageTotal of 0 it is always hidden.
        nextPage.setVisibility(nextPageIndex >= pageTotal ? View.INVISIBLE : View.VISIBLE);
        nextPage.setText("Page " + (nextPageIndex + 1) + " »");
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(FlyerActivity.EXTRA_FLYER_PAGE_INDEX, nextPageIndex);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        performRequest();
    }

    @Override
    protected void onDestroy() {
        // A request still in flight would answer into the finished screen.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without calling setResult leaves the caller with RESULT_CANCELED.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_menu_logo);
        }
    }

    private void performRequest() {
        // The list is hidden while loading and only update shows it again, so after an error it
        // stays hidden until a later refresh succeeds.
        listView.setVisibility(View.INVISIBLE);
        swipeLayout.setRefreshing(true);
        currentRequest = API.promosDealsRequest(
                new Response.Listener<DealsPage>() {
                    @Override
                    public void onResponse(DealsPage response) {
                        update(response);
                        currentRequest = null;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeLayout.setRefreshing(false);
                        // Only the spinner is stopped here; the list stays hidden and
                        // API.handleError reports the failure.
                        API.handleError(DealsActivity.this, error);
                        currentRequest = null;
                    }
                }
        );
        // The request is stored in currentRequest before it is queued, so the field is already set
        // when either callback runs and clears it.
        BlackFridayApplication.addRequest(currentRequest);
    }

    private void update(DealsPage dealsPage) {
        List<Product> products = dealsPage.getProducts();
        // Replaces the whole list rather than appending, so repeated refreshes never duplicate
        // products.
        dataSource.setList(products);
        listView.setVisibility(View.VISIBLE);
        swipeLayout.setRefreshing(false);
    }

}
