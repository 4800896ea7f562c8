/*
 * Shows the user's favourite products in a list that can be flat or grouped by store or category
 * title. Products are fetched through FavoriteProductsDataStore on first start and on
 * swipe-to-refresh; a response replaces the list in dataSource and sort() builds a fresh adapter
 * for the current order. The chosen order is saved as an enum ordinal in the activity's private
 * preferences by sort() and read back in configureInActivity, and the options menu both shows and
 * changes it. The instance is retained, so products and the loaded flag carry over when the view
 * is rebuilt.
 */
package com.torlerex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.ProductsPage;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.products.BuyProductItemClickListener;
import com.torlerex.android.products.FavoriteProductsDataStore;
import com.torlerex.android.products.ProductFavoriteHandler;
import com.torlerex.android.products.ProductsViewFactory;
import com.torlerex.android.products.ShareProductItemLongClickListener;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.DelegatingSectionedListAdapter;
import com.torlerex.android.util.ListDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WishlistFragment extends NavigationFragment {
    /**
     * Preference key under which sort() stores the order's ordinal.
     */
    private static final String SORT_ORDER_KEY = "wishlistSortOrder";

    /**
     * Saved by ordinal, so the stored 0, 1 or 2 maps to these constants in this order; reordering
     * them would remap saved choices.
     */
    public enum SortOrder {
        RecentlyAdded,
        Store,
        Category
    }

    protected TextView noResultsTitleView;
    protected TextView noResultsMessageView;
    protected View noResultsView;

    protected ListDataSource<Product> dataSource = new ListDataSource<>();
    protected ListView listview;
    private DelegatingAdapter listAdapter;
    /**
     * Default until configureInActivity reads the saved value or the menu changes it.
     */
    protected SortOrder sortOrder = SortOrder.RecentlyAdded;
    /**
     * Becomes true only after a successful response, so failed loads are retried on the next
     * onStart.
     */
    protected boolean loaded = false;
    private DelegatingSectionedListAdapter<Product> storeSectionedAdapter;
    private DelegatingSectionedListAdapter<Product> categorySectionedAdapter;
    private SwipeRefreshLayout swipeLayout;
    private ProductsViewFactory viewFactory;

    public WishlistFragment() {
        super();

        // Retaining the instance keeps dataSource and loaded across configuration changes. As a
        // result, onStart does not refetch and onCreateView can rebuild the adapters from the
        // kept products.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void configureInActivity(MainActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_fragment_wishlist);
        }

        // The default 0 selects RecentlyAdded when nothing is saved; the stored value must be a
        // valid ordinal for the array lookup.
        sortOrder = SortOrder.values()[activity.getPreferences(Context.MODE_PRIVATE).getInt(SORT_ORDER_KEY, 0)];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_products, container, false);

        if (rootView != null) {
            // loadProducts drives this spinner, so loadProducts needs onCreateView to have run
            // first.
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadProducts();
                }
            });

            noResultsView = rootView.findViewById(R.id.no_results);
            noResultsTitleView = (TextView) rootView.findViewById(R.id.no_results_title);
            noResultsMessageView = (TextView) rootView.findViewById(R.id.no_results_message);

            listview = (ListView) rootView.findViewById(android.R.id.list);

            listview.setOnItemClickListener(new BuyProductItemClickListener(getActivity()));
            listview.setOnItemLongClickListener(new ShareProductItemLongClickListener((getActivity())));

            // The favourite handler works on the same dataSource the adapters read.
            ProductFavoriteHandler favoriteHandler = new ProductFavoriteHandler(this.dataSource);
            this.viewFactory = new ProductsViewFactory(getActivity(), favoriteHandler);

            // Adapters stay null until sort() first runs, so a fresh fragment starts with no
            // adapter. Loaded products get new adapters, which draw with this activity.
            if (this.loaded) {
                sort();
            } else if (this.sortOrder == SortOrder.RecentlyAdded) {
                listview.setAdapter(this.listAdapter);
            } else if (this.sortOrder == SortOrder.Category) {
                listview.setAdapter(this.categorySectionedAdapter);
            } else if (this.sortOrder == SortOrder.Store) {
                listview.setAdapter(this.storeSectionedAdapter);
            }

            // The empty state appears only after a load returned no products; before the first
            // load the list shows instead.
            if (this.dataSource.getCount() == 0 && this.loaded) {
                showNoResults();
            } else {
                hideNoResults();
            }

            // The empty-state texts are set on every view creation, since a new view starts from
            // the layout.
            noResultsTitleView.setText(R.string.message_title_no_products);
            noResultsMessageView.setText(R.string.message_no_products);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreateView, so swipeLayout exists when loadProducts starts the
        // spinner.
        if (!loaded) {
            loadProducts();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.wishlist, menu);

        // Marks the menu entry matching the order restored from preferences.
        switch (sortOrder) {
            case RecentlyAdded:
                menu.findItem(R.id.menuSortRecentlyAdded).setChecked(true);
                break;

            case Store:
                menu.findItem(R.id.menuSortStore).setChecked(true);
                break;

            case Category:
                menu.findItem(R.id.menuSortCategory).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort entry checks itself, switches the order and rebuilds the adapter, which also
        // saves the choice; other items go to the superclass.
        boolean handled = true;

        if (item.getItemId() == R.id.menuSortRecentlyAdded) {
            item.setChecked(true);
            sortOrder = SortOrder.RecentlyAdded;
            sort();
        } else if (item.getItemId() == R.id.menuSortStore) {
            item.setChecked(true);
            sortOrder = SortOrder.Store;
            sort();
        } else if (item.getItemId() == R.id.menuSortCategory) {
            item.setChecked(true);
            sortOrder = SortOrder.Category;
            sort();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void loadProducts() {
        // Turned off in the callback whatever the outcome.
        swipeLayout.setRefreshing(true);
        // The pending request is kept in the inherited currentRequest field.
        currentRequest = FavoriteProductsDataStore.instance().products(new FavoriteProductsDataStore.ProductsCallBack() {
            @Override
            public void onResult(@Nullable ProductsPage response, @Nullable VolleyError error) {
                // A response wins over an error; if both are null only the spinner stops and the
                // change notice is sent.
                if (response != null) {
                    buildPage(response);

                    loaded = true;
                } else if (error != null) {
                    API.handleError(getActivity(), error);
                }

                swipeLayout.setRefreshing(false);

                // Sent after every callback, including failures, so attached views redraw from the
                // current list.
                dataSource.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected APIRequest createRequest(boolean forceRequest) {
        return null;
    }

    /**
     * The list stays visible and the message is pushed down below the first row.
     */
    private void showNoResults() {
        if (listview != null) {
            listview.setVisibility(View.VISIBLE);

            View firstListItem = listview.getChildAt(listview.getFirstVisiblePosition());
            // Default offset is 60dp in pixels, e.g. 120px at density 2.0; a measured visible
            // row's height replaces it.
            int marginTop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

            if (firstListItem != null && firstListItem.getMeasuredHeight() > 0) {
                marginTop = firstListItem.getMeasuredHeight();
            }

            // The cast needs noResultsView to sit in a FrameLayout; without params the margin is
            // left as it is.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) noResultsView.getLayoutParams();

            if (params != null) {
                params.topMargin = marginTop;
                noResultsView.setLayoutParams(params);
            }

            noResultsView.setVisibility(View.VISIBLE);
        }
    }

    private void hideNoResults() {
        if (noResultsView != null) {
            noResultsView.setVisibility(View.GONE);
        }

        if (listview != null) {
            listview.setVisibility(View.VISIBLE);
        }
    }

    protected void buildPage(ProductsPage response) {
        // The old list is emptied before the new one is set.
        dataSource.getList().clear();

        // The empty state follows the pagination's total count, not the size of the returned list.
        if (response.getPagination().getTotalCount() == 0) {
            showNoResults();
        } else {
            hideNoResults();
        }

        dataSource.setList(response.getProducts());

        // Rebuilding the adapter after the list is replaced makes the view show the new products
        // in the current order.
        sort();
    }

    /**
     * Called after each load, on each menu choice and on view recreation once loaded; every call
     * builds a new adapter, sets it on listview and saves the order.
     */
    private void sort() {
        List<Product> products = dataSource.getList();

        switch (sortOrder) {
            case RecentlyAdded:
                // Flat list in the order the products came from the data source.
                listAdapter = new DelegatingAdapter(dataSource, viewFactory);

                listview.setAdapter(listAdapter);
                break;

            case Store:
                createStoreSections(products);
                break;

            case Category:
                createCategorySections(products);
                break;
        }

        Activity activity = getActivity();

        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Written via apply, which stores in the background.
            editor.putInt(SORT_ORDER_KEY, sortOrder.ordinal());
            editor.apply();
        }
    }

    /**
     * Groups by store title in a TreeMap, so sections come out in natural String order; products
     * keep their list order inside a section. Example: stores Zed, Acme, Zed give sections Acme
     * [2nd] and Zed [1st, 3rd].
     */
    private void createStoreSections(List<Product> products) {
        // Built with the application context rather than the activity.
        storeSectionedAdapter = new DelegatingSectionedListAdapter<>(getActivity().getApplication(), viewFactory);
        storeSectionedAdapter.setDataSource(dataSource);

        Map<String, List<Product>> productsByStore = new TreeMap<>();

        for (Product product : products) {
            String storeName = product.getStore().getTitle();
            List<Product> productList = productsByStore.get(storeName);

            if (productList == null) {
                productList = new ArrayList<>();
                productsByStore.put(storeName, productList);
            }

            productList.add(product);
        }

        // The adapter is new here, so this clearing matters only if sections were added elsewhere.
        storeSectionedAdapter.clearSections();

        for (String storeName : productsByStore.keySet()) {
            int section = storeSectionedAdapter.addSection(storeName);

            // Each product goes into the section index addSection returned for its store.
            for (Product product : productsByStore.get(storeName)) {
                storeSectionedAdapter.add(section, product);
            }
        }

        listview.setAdapter(storeSectionedAdapter);
    }

    /**
     * Same grouping as createStoreSections, keyed by category title and sorted the same way.
     */
    private void createCategorySections(List<Product> products) {
        categorySectionedAdapter = new DelegatingSectionedListAdapter<>(getActivity().getApplication(), viewFactory);
        categorySectionedAdapter.setDataSource(dataSource);

        Map<String, List<Product>> productsByCategory = new TreeMap<>();

        for (Product product : products) {
            String categoryName = product.getCategory().getTitle();
            List<Product> productList = productsByCategory.get(categoryName);

            if (productList == null) {
                productList = new ArrayList<>();
                productsByCategory.put(categoryName, productList);
            }

            productList.add(product);
        }

        categorySectionedAdapter.clearSections();

        for (String categoryName : productsByCategory.keySet()) {
            int section = categorySectionedAdapter.addSection(categoryName);

            for (Product product : productsByCategory.get(categoryName)) {
                categorySectionedAdapter.add(section, product);
            }
        }

        // Replaces whatever adapter the list had, so switching orders always shows a freshly built
        // grouping.
        listview.setAdapter(categorySectionedAdapter);
    }
}
