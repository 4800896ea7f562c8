/*
 * Shows a paged, filterable and sortable list of products backed by a ProductsDataSource, which
 * mixes flyers and ads into the rows. performRequest picks the page to ask for in loadingPage, and
 * createRequest builds the API call from it. onResponse hands the result to buildPage, which
 * appends the page and advances lastPageLoaded. Scrolling near the end calls loadNextPage, while a
 * new filter, a new sort order, a closed tag or a pull-to-refresh reloads from the start. A
 * loading footer and the swipe spinner show pending work, and a no-results view replaces an empty
 * list.
 */
package com.torlerex.android.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.flyers.FlyersAdsAndProductsViewFactory;
import com.torlerex.android.model.Pagination;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.ProductsPage;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.util.DelegatingAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProductsFragment extends NavigationFragment implements Response.Listener<ProductsPage>, Response.ErrorListener {

    //configuration
    boolean showsSearchAndSortButton = true;
    /**
     * Paging stops once this many products are held; at PAGE_SIZE 20 that is after 25 pages.
     */
    protected static final int MAX_PRODUCT_COUNT = 500;

    @Nullable
    protected Filters filters;
    protected boolean shouldScrollToTop = false;
    protected TagsView tagsView;
    protected SwipeRefreshLayout swipeLayout;
    protected ProductFavoriteHandler favoriteHandler;

    protected ProductsDataSource dataSource;
    protected View noResultsView;
    protected View loadingView;
    @Nullable
    protected ListView listView;

    /**
     * lastPageLoaded is the highest page appended so far (0 before any), pageCount comes from the
     * latest response (-1 until one arrives), and loadingPage is the page in flight (-1 when
     * none).
     */
    protected int lastPageLoaded = 0;
    protected int pageCount = -1;
    protected int loadingPage = -1;

    protected SortOrder sortOrder = SortOrder.Popular;
    protected static final int PAGE_SIZE = 20;
    protected static final long LOAD_MORE_THRESHOLD = 5;
    protected static final String SORT_ORDER_KEY = "dealsSortOrder";
    protected static final String FILTERS_BUNDLE_KEY = "filters";
    protected static final int FILTERS_REQUEST_CODE = 1;

    private static final String TAG = "ProductsFragment";

    protected FlyersAdsAndProductsViewFactory viewFactory;

    public ProductsFragment() {
        dataSource = new ProductsDataSource();
        dataSource.setShowAds(false); //  need to wait for filters
    }

    public void setShowsSearchAndSortButton(boolean showsSearchAndSortButton) {this.showsSearchAndSortButton = showsSearchAndSortButton; }

    /**
     * Recomputes the ad query, rebuilds the tags and reloads from the first page; it uses
     * viewFactory and tagsView, so configureInActivity and onCreateView must have set them first.
     */
    public void setFilters(@Nullable Filters filters) {
        this.filters = filters;
        updateFilters();
        updateTags();
        performRequest(true);
    }

    /**
     * Builds one closable tag per active filter field; closing a tag clears only that field,
     * reloads from the start and recomputes the ad query.
     */
    protected void updateTags() {
        tagsView.removeAllTags();
        if (filters != null) {
            if (!TextUtils.isEmpty(filters.keywords)) {
                tagsView.addTag(filters.keywords, null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View tagView, Object tag) {
                        filters.keywords = null;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.store != null) {
                tagsView.addTag(filters.store.getTitle(), null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View tagView, Object tag) {
                        filters.store = null;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.category != null) {
                tagsView.addTag(filters.category.getTitle(), null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View tagView, Object tag) {
                        filters.category = null;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.priceRange != null) {
                tagsView.addTag(filters.priceRange.getTitle(), null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View tagView, Object tag) {
                        filters.priceRange = null;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.availableNow) {
                tagsView.addTag("Available Now", null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View tagView, Object tag) {
                        filters.availableNow = false;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.doorBuster) {
                tagsView.addTag("Door Buster", null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View tagView, Object tag) {
                        filters.doorBuster = false;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }
        }
    }

    protected void updateFilters() {
        if (filters != null) {
            // Ads show only when the filters give a non-empty ad query; with no filters the query
            // is cleared and ads are off.
            final String query = filters.buildAdsQuery();
            viewFactory.getAdsViewFactory().setQuery(query);
            dataSource.setShowAds(!TextUtils.isEmpty(query));
        } else {
            viewFactory.getAdsViewFactory().setQuery(null);
            dataSource.setShowAds(false);
        }
    }

    @Override
    public void configureInActivity(@NonNull MainActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_fragment_products);
        }
        // The stored value is the enum ordinal that setSortOrder writes, so reordering SortOrder
        // changes what saved values mean; with nothing saved, ordinal 0 selects Featured.
        sortOrder = ProductsFragment.SortOrder.values()[activity.getPreferences(Context.MODE_PRIVATE).getInt(SORT_ORDER_KEY, 0)];

        // viewFactory is created here, and configureListView and updateFilters both depend on it.
        favoriteHandler = new ProductFavoriteHandler(dataSource);
        viewFactory = new FlyersAdsAndProductsViewFactory(activity, dataSource, favoriteHandler);
        if (filters != null) {
            viewFactory.getAdsViewFactory().setQuery(filters.buildAdsQuery());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fetches the profile again on every resume so rows redraw with the current favorites once
        // it arrives.
        refreshFavorites();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container, false);

        if (view == null) {
            return null;
        }

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
        // Until a first response has been handled, the spinner stands in for the content.
        if (!loaded) {
            swipeLayout.setRefreshing(true);
        }
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                performRequest(true);
            }
        });

        noResultsView = view.findViewById(R.id.no_results);

        // Inflated without a parent; performRequest adds it as the list footer.
        loadingView = inflater.inflate(R.layout.item_loading, null);

        listView = (ListView) view.findViewById(android.R.id.list);
        tagsView = (TagsView) view.findViewById(R.id.tags_view);

        configureListView(inflater, listView);

        hideNoResults();

        updateTags();

        // setFilters also reloads, so restored filters start again from the first page.
        if (savedInstanceState != null) {
            setFilters((Filters) savedInstanceState.getParcelable(FILTERS_BUNDLE_KEY));
        }

        return view;
    }

    protected void configureListView(LayoutInflater inflater, ListView listView) {
        listView.setOnScrollListener(new ProductsScrollListener());
        listView.setOnItemClickListener(new BuyProductItemClickListener(getActivity()));
        listView.setOnItemLongClickListener(new ShareProductItemLongClickListener(getActivity()));
        // The adapter draws rows from dataSource through viewFactory, so both must exist by this
        // point.
        listView.setAdapter(new DelegatingAdapter(dataSource, viewFactory));
    }

    @Override
    public void onDestroyView() {
        // Cleared so that callbacks arriving after the view is gone skip list work; the null
        // checks on listView elsewhere rely on this.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fetches only when nothing is in flight and no page has been loaded; a later start keeps
        // what is already shown.
        if (currentRequest == null && lastPageLoaded == 0) {
            performRequest(false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (filters != null) {
            outState.putParcelable(FILTERS_BUNDLE_KEY, filters);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if (showsSearchAndSortButton) {
            inflater.inflate(R.menu.products, menu);

            // Checks the menu item that matches the current order, so the menu shows the order in
            // use.
            switch (sortOrder) {
                case Featured:
                    menu.findItem(R.id.dealsMenuSortFeatured).setChecked(true);
                    break;
                case Popular:
                    menu.findItem(R.id.dealsMenuSortPopular).setChecked(true);
                    break;
                case PriceLowToHigh:
                    menu.findItem(R.id.dealsMenuSortPriceLowToHigh).setChecked(true);
                    break;
                case PriceHighToLow:
                    menu.findItem(R.id.dealsMenuSortPriceHighToLow).setChecked(true);
                    break;
                case Newest:
                    menu.findItem(R.id.dealsMenuSortNewest).setChecked(true);
                    break;
                case Oldest:
                    menu.findItem(R.id.dealsMenuSortOldest).setChecked(true);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(getActivity(), FiltersActivity.class);
                // FiltersActivity receives the current filters, and onActivityResult reads the
                // edited ones back under the same key.
                intent.putExtra("filters", filters);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, FILTERS_REQUEST_CODE);
                break;
            case R.id.dealsMenuSortFeatured:
                item.setChecked(true);
                setSortOrder(SortOrder.Featured);
                break;
            case R.id.dealsMenuSortPopular:
                item.setChecked(true);
                setSortOrder(SortOrder.Popular);
                break;
            case R.id.dealsMenuSortPriceLowToHigh:
                item.setChecked(true);
                setSortOrder(SortOrder.PriceLowToHigh);
                break;
            case R.id.dealsMenuSortPriceHighToLow:
                item.setChecked(true);
                setSortOrder(SortOrder.PriceHighToLow);
                break;
            case R.id.dealsMenuSortNewest:
                item.setChecked(true);
                setSortOrder(SortOrder.Newest);
                break;
            case R.id.dealsMenuSortOldest:
                item.setChecked(true);
                setSortOrder(SortOrder.Oldest);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and the presence of data are checked before the returned filters
        // are applied.
        if (requestCode == FILTERS_REQUEST_CODE && data != null) {
            setFilters((Filters) data.getParcelableExtra("filters"));
        }
    }

    public void setSortOrder(@NonNull SortOrder sortOrder)
    {
        this.sortOrder = sortOrder;
        // The next page that buildPage appends scrolls the list to the top and clears this flag.
        shouldScrollToTop = true;
        performRequest(true);
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Saved by ordinal; apply writes to storage in the background.
            editor.putInt(SORT_ORDER_KEY, sortOrder.ordinal());
            editor.apply();
        }
    }

    @Override
    public void performRequest(boolean reload) {

        if (this.currentRequest != null) {
            // A reload, or a request for a page other than the next one, replaces the request in
            // flight.
            if (reload || loadingPage != lastPageLoaded + 1) {
                cancelRequest();
            } else {
                return; //we've already got this request out, don't do it again
            }
        }

        // The loading footer is added only while the list has none, so repeated requests never add
        // it twice.
        if (this.listView != null && this.listView.getFooterViewsCount() == 0) {
            this.listView.addFooterView(loadingView);
        }

        hideNoResults();

        // Normally the page after the last one appended, so after page 3 it is 4; a reload asks
        // for page 0 and refreshes favorites as well.
        loadingPage = lastPageLoaded + 1;

        if (reload) {
            loadingPage = 0;
            refreshFavorites();
        }

        super.performRequest(reload);
    }

    @Override
    @Nullable
    protected APIRequest createRequest(boolean reload) { //boolean reload - not used
        // loadingPage and PAGE_SIZE set the page asked for, and this fragment handles both the
        // success and the failure callback.
        return API.productsPageRequest(filters, sortOrder.toString(), loadingPage, PAGE_SIZE, this, this);
    }

    @Override
    public void onResponse(@NonNull ProductsPage response) {
        // Stays true, so a later onCreateView does not show the first-load spinner again.
        loaded = true;
        buildPage(response);
        finishRequest();
        // -1 marks that no page is in flight; it is reset only after buildPage, which reads
        // loadingPage to spot a reload.
        loadingPage = -1;
    }

    @Override
    public void onErrorResponse(@NonNull VolleyError error) {
        API.handleError(getActivity(), error);
        // Dropping the footer hides the loading row after a failure; the next performRequest adds
        // it back.
        removeFooter();
        finishRequest();
        loadingPage = -1;
    }

    @Override
    public void finishRequest() {
        // Both end paths stop the pull-to-refresh spinner, so they need swipeLayout from
        // onCreateView.
        super.finishRequest();
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void cancelRequest() {
        super.cancelRequest();
        swipeLayout.setRefreshing(false);
    }

    private void refreshFavorites()
    {
        Session session = BlackFridayApplication.getInstance().getSession();
        // Only a signed-in user with an attached activity fetches; when the profile arrives the
        // rows are redrawn so the favorite stars match it.
        if (session.isSignedIn() && getActivity() != null) {
            session.fetchProfile(new Response.Listener<Profile>()
            {
                @Override
                public void onResponse(Profile response)
                {
                    if (dataSource != null) {
                        dataSource.notifyDataSetChanged();
                    }
                }
            }, null);
        }
    }

    private void loadNextPage() {
        if (listView == null) {
            return;
        }

        // Stops and removes the footer once the last reported page is in or the product cap is
        // reached; a pageCount of -1 means no response has reported a count yet.
        if ((pageCount != -1 && lastPageLoaded >= pageCount) || dataSource.getProductCount() >= MAX_PRODUCT_COUNT) {
            removeFooter();
        } else {
            performRequest(false);
        }
    }

    /**
     * toString gives the value sent as the sort parameter in createRequest, and ordinals are what
     * preferences store.
     */
    public enum SortOrder {
        Featured {
            @Override
            public String toString() {
                return "featured";
            }
        },
        Popular {
            @Override
            public String toString() {
                return "popular";
            }
        },
        PriceLowToHigh {
            @Override
            public String toString() {
                return "low-high";
            }
        },
        PriceHighToLow {
            @Override
            public String toString() {
                return "high-low";
            }
        },
        Newest {
            @Override
            public String toString() {
                return "newest";
            }
        },
        Oldest {
            @Override
            public String toString() {
                return "oldest";
            }
        }
    }

    protected void showNoResults() {

        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
            View firstChild = listView.getChildAt(0);

            // Places the no-results view below the first visible row, or 60dp down when no row has
            // a height yet; at density 2.0 that default is 120px.
            int defaultMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
            int margin = firstChild != null && firstChild.getMeasuredHeight() > 0 ? firstChild.getMeasuredHeight() : defaultMargin;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)noResultsView.getLayoutParams();
            if (params != null) {
                params.topMargin = margin;
                noResultsView.setLayoutParams(params);
            }
            noResultsView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideNoResults() {
        if (noResultsView != null) {
            noResultsView.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    protected void buildPage(@NonNull ProductsPage page) {

        // A reload (loadingPage 0) resets paging and empties the held list in place before this
        // page is added.
        if (loadingPage == 0) {
            lastPageLoaded = 0;
            if (dataSource.getProducts() != null) {
                dataSource.getProducts().clear();
            }
        }

        Pagination pagination = page.getPagination();
        int loadedPage = pagination.getCurrentPage();
        // Accepts only the page right after the last one appended, so after a reset the response
        // must report page 1; any other page is logged and dropped.
        if (loadedPage != lastPageLoaded + 1) {
            Log.w(TAG, "Got products page out of order. Last loaded " + lastPageLoaded + ", got " + loadedPage);
            return;
        }

        lastPageLoaded = loadedPage;
        pageCount = pagination.getPageCount();

        // Once the last page is in, no loading footer is needed.
        if (lastPageLoaded >= pageCount) {
            removeFooter();
        }

        List<Product> pageList = page.getProducts();
        List<Product> currentList = dataSource.getProducts();

        if (currentList != null && !currentList.isEmpty()) {
            // A new list is built rather than appending to the current one, and setProducts then
            // notifies observers of the change.
            List<Product> newList = new ArrayList<>(currentList.size() + pageList.size());
            newList.addAll(currentList);
            newList.addAll(pageList);
            dataSource.setProducts(newList);
        } else {
            dataSource.setProducts(pageList);
        }

        if (shouldScrollToTop) {
            shouldScrollToTop = false;
            if (listView != null) {
                // The 1 ms duration makes the scroll nearly instant.
                listView.smoothScrollToPositionFromTop(0, 0, 1);
            }
        }

        // After the merge, the no-results view follows whether any product is held.
        if (dataSource.getProducts().isEmpty()) {
            showNoResults();
        } else {
            hideNoResults();
        }
    }

    private void removeFooter()
    {
        // On API 18 and lower the footer is removed only when the list has wrapped its adapter in
        // a HeaderViewListAdapter, which the removal expects there.
        if (Build.VERSION.SDK_INT > 18 || (listView != null && listView.getAdapter() instanceof HeaderViewListAdapter)) {
            if (listView != null) {
                listView.removeFooterView(loadingView);
            }
        }

    }

    /**
     * Calls loadNextPage when scrolling stops within LOAD_MORE_THRESHOLD rows of the end; with 60
     * rows, stopping while row 55 or later is visible loads more.
     */
    public class ProductsScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(@NonNull AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int lastVisibleItem = view.getLastVisiblePosition();
                int itemCount = view.getCount();
                if (lastVisibleItem >= itemCount - LOAD_MORE_THRESHOLD) {
                    loadNextPage();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

}
