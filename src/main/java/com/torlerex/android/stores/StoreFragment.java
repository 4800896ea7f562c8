/*
 * Shows one store's products, with the store's flyers placed ahead of them while no filters are
 * set. setStore records the store, copies it into any filters and starts a load. performRequest
 * runs the inherited request and also fetches the store itself, whose flyers reach the shared
 * dataSource through setFlyers. Filters and flyers are tied: while filters exist, flyers are
 * withheld from dataSource, and tags let the user drop one criterion at a time, each drop forcing
 * a reload. Row clicks open a flyer for the leading flyer rows and fall back to product handling
 * for the rest.
 */
package com.torlerex.android.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.flyers.FlyersAdsAndProductsViewFactory;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.Store;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.products.BuyProductItemClickListener;
import com.torlerex.android.products.Filters;
import com.torlerex.android.products.FiltersActivity;
import com.torlerex.android.products.ProductFavoriteHandler;
import com.torlerex.android.products.ProductsFragment;
import com.torlerex.android.products.ShareProductItemLongClickListener;
import com.torlerex.android.products.TagsView;
import com.torlerex.android.util.DelegatingAdapter;

import java.util.List;

public class StoreFragment extends ProductsFragment {
    /**
     * Null until setStore runs; while null, performRequest loads nothing and createRequest returns
     * null without filters.
     */
    private Store store;

    /**
     * Kept even while filters hide them, so clearing the filters in updateFilters can show them
     * again without refetching.
     */
    protected List<Flyer> flyers;

    public StoreFragment() {
        // The fragment instance survives configuration changes, so store, flyers and filters
        // persist when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void setFilters(@Nullable Filters filters) {
        // Incoming filters are always scoped to this store, so a filtered query cannot widen to
        // other stores; null filters pass through unchanged.
        if (store != null && filters != null) {
            filters.store = store;
        }
        super.setFilters(filters);
    }

    @Override
    protected void updateTags() {
        // Tags are rebuilt from scratch on each call, so a closed or cleared criterion never
        // leaves a stale tag behind.
        tagsView.removeAllTags();

        if (filters != null) {
            if (!TextUtils.isEmpty(filters.keywords)) {
                tagsView.addTag(filters.keywords, null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View view, Object data) {
                        filters.keywords = null;
                        // Each close handler clears exactly one criterion, forces a reload, then
                        // calls updateFilters so the tags and flyer visibility follow the new
                        // filters.
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.category != null) {
                tagsView.addTag(filters.category.getTitle(), null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View view, Object data) {
                        filters.category = null;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.priceRange != null) {
                tagsView.addTag(filters.priceRange.getTitle(), null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View view, Object data) {
                        filters.priceRange = null;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.availableNow) {
                tagsView.addTag("Available Now", null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View view, Object data) {
                        filters.availableNow = false;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }

            if (filters.doorBuster) {
                tagsView.addTag("Door Buster", null, new TagsView.OnTagCloseDelegate() {
                    @Override
                    public void closeTag(View view, Object data) {
                        filters.doorBuster = false;
                        performRequest(true);
                        updateFilters();
                    }
                });
            }
        }
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;

        if (filters != null) filters.store = store;

        // Uses forceLoad false; with a null store this call does nothing.
        performRequest(false);
    }

    public void setFlyers(List<Flyer> flyers) {
        this.flyers = flyers;

        // Without filters the flyers show at once; with filters they are only stored until
        // updateFilters runs with filters cleared.
        if (filters == null) dataSource.setFlyers(flyers);
    }

    @Override
    protected void updateFilters() {
        super.updateFilters();
        // Flyers are removed from the data source whenever any filters object exists, even one
        // with every criterion cleared.
        if (filters == null) dataSource.setFlyers(flyers);
        else dataSource.setFlyers(null);
    }

    @Override
    protected void configureListView(LayoutInflater inflater, @NonNull ListView listView) {
        Activity activity = getActivity();

        // The stored value is an index into SortOrder.values(); a missing key yields 0, the first
        // constant.
        sortOrder = SortOrder.values()[activity.getPreferences(Context.MODE_PRIVATE).getInt("dealsSortOrder", 0)];

        favoriteHandler = new ProductFavoriteHandler(dataSource);
        viewFactory = new FlyersAdsAndProductsViewFactory(activity, dataSource, favoriteHandler);

        // The ads shown in the list follow the same filter criteria as the products.
        if (filters != null) viewFactory.getAdsViewFactory().setQuery(filters.buildAdsQuery());

        listView.setOnScrollListener(new ProductsScrollListener());
        listView.setOnItemClickListener(new StoreItemClickListener(getActivity()));
        listView.setOnItemLongClickListener(new ShareProductItemLongClickListener(getActivity()));
        // The adapter draws from the same dataSource that setFlyers and the product load fill, so
        // flyers and products share one list.
        listView.setAdapter(new DelegatingAdapter(dataSource, viewFactory));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                // Passes the stores drawer item id so the parent screen reopens on the stores
                // list.
                upIntent.putExtra("selectedItemId", NavigationDrawer.STORES_ID);
                NavUtils.navigateUpTo(getActivity(), upIntent);
                return true;

            case R.id.action_search:
                Intent intent = new Intent(getActivity(), FiltersActivity.class);
                // The current store and filters go to the filter screen, whose result comes back
                // under FILTERS_REQUEST_CODE.
                intent.putExtra("store", store);
                intent.putExtra("filters", filters);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(intent, FILTERS_REQUEST_CODE);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void performRequest(boolean forceLoad) {
        if (store != null) {
            // The inherited request runs first; the store request below only supplies flyers.
            super.performRequest(forceLoad);
            APIRequest<Store> request = API.storeRequest(
                    store,
                    new Response.Listener<Store>() {
                        @Override
                        public void onResponse(@Nullable Store response) {
                            // Marked loaded even when the response is null, in which case the
                            // existing flyers stay as they are.
                            loaded = true;
                            if (response != null) {
                                setFlyers(response.getFlyers());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(@NonNull VolleyError error) {
                            API.handleError(getActivity(), error);
                        }
                    }
            );

            // The request is queued on the application-wide request queue.
            BlackFridayApplication.addRequest(request);
        }
    }

    @Nullable
    @Override
    protected APIRequest createRequest(boolean forceLoad) {
        // With filters the parent builds the query; those filters already carry this store through
        // setFilters.
        if (filters != null) return super.createRequest(forceLoad);
        else if (store != null && store.getSlug() != null) {
            // Without filters, asks for one page of this store's products sorted by sortOrder; a
            // store without a slug yields no request.
            return API.productsPageRequest(store, sortOrder.toString(), loadingPage, PAGE_SIZE, this, this);
        }
        else return null;
    }

    protected class StoreItemClickListener extends BuyProductItemClickListener {
        public StoreItemClickListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int flyerCount = dataSource.getFlyerCount();

            // Flyers occupy the first positions: with 2 flyers, positions 0 and 1 open
            // FlyerActivity and position 2 goes to the product handler.
            if (position >= 0 && position < flyerCount) {
                Flyer flyer = (Flyer) dataSource.getItem(position);

                Intent intent = new Intent(activity, FlyerActivity.class);
                intent.putExtra("flyer", flyer);
                // Tells FlyerActivity it was opened from a store screen.
                intent.putExtra(FlyerActivity.CAME_FROM_STORE, true);

                activity.startActivity(intent);
            }
            else super.onItemClick(parent, view, position, id);
        }
    }
}
