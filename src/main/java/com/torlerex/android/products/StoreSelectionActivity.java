/*
 * Lets the user pick a store from a sectioned list and returns that store to the caller as a
 * result extra. On creation it starts a stores API request, and the response fills the adapter
 * with a favorites section (only if non-empty), then popular, featured and all stores. The store
 * passed in by the caller is marked checked in every section where it appears. Pull-to-refresh
 * starts a new request, and only one request is kept in flight because performRequest cancels the
 * previous one. Tapping a row records the store, sets RESULT_OK and finishes.
 */
package com.torlerex.android.products;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Store;
import com.torlerex.android.model.StoresList;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.stores.StoreFavoriteHandler;
import com.torlerex.android.util.DelegatingSectionedListAdapter;

import java.util.List;

/**
 * Activity for selecting a store from the sectioned store list
 */
public class StoreSelectionActivity extends ActionBarActivity implements Response.Listener<StoresList>, Response.ErrorListener {
    /**
     * The same key is used for the incoming extra that names the current selection and for the
     * store sent back in the result intent.
     */
    public static final String SELECTED_STORE_EXTRA = "store";
    private SwipeRefreshLayout swipeLayout;
    private StoresList stores;
    private APIRequest currentRequest;
    private ListView listView;
    private StoreFavoriteHandler favoriteHandler;
    private StoresViewFactory viewFactory;
    private Store selectedStore;

    private DelegatingSectionedListAdapter<Store> adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_selection);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
        // The spinner is shown at once because the first load starts further down in onCreate.
        swipeLayout.setRefreshing(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                performRequest();
            }
        });

        listView = (ListView) findViewById(R.id.stores_list);
        // Multiple choice mode lets checkSelectedStore set the checked state of each row on its
        // own, so one store listed in several sections can be checked in each of them.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(position, true);
                selectedStore = (Store) adapter.getItem(position);
                viewFactory.setSelectedStore(selectedStore);

                // The result intent carries only the chosen store; the caller reads it back with
                // SELECTED_STORE_EXTRA.
                Intent intent = new Intent();
                intent.putExtra(SELECTED_STORE_EXTRA, selectedStore);
                setResult(ActionBarActivity.RESULT_OK, intent);
                finish();
            }
        });

        favoriteHandler = new StoreFavoriteHandler();
        viewFactory = new StoresViewFactory(this);
        adapter = new DelegatingSectionedListAdapter<Store>(getApplication(), viewFactory);
        listView.setAdapter(adapter);

        Intent intent = getIntent();
        if (intent != null) {
            // The caller may pass no selection, which leaves selectedStore null; the view factory
            // and checkSelectedStore both accept a null selection.
            selectedStore = intent.getParcelableExtra(SELECTED_STORE_EXTRA);
        }
        viewFactory.setSelectedStore(selectedStore);

        if (stores == null) {
            performRequest();
        } else {
            buildStores();
        }
    }


    /**
     * Cancels any pending request first, so a stale response cannot overwrite a newer one. This
     * activity is both the success listener and the error listener.
     */
    public void performRequest() {
        // cancel request if running
        if (currentRequest != null) {
            cancelRequest();
        }

        currentRequest = API.storesRequest(this, this);
        BlackFridayApplication.addRequest(currentRequest);
    }


    /**
     * Also stops the refresh spinner, so a cancelled load does not leave it spinning.
     */
    public void cancelRequest() {
        swipeLayout.setRefreshing(false);
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        API.handleError(this, volleyError);
        swipeLayout.setRefreshing(false);
        currentRequest = null;
    }


    @Override
    public void onResponse(StoresList newStores) {
        this.stores = newStores;
        BlackFridayApplication.getInstance().setStores(stores.getStores());
        buildStores();
        swipeLayout.setRefreshing(false);
        currentRequest = null;
    }


    /**
     * Rebuilds every section from scratch on each call, in this order: favorites, popular,
     * featured, all. A store can appear in more than one section. Each section is added even when
     * its list from the response is null, so its header stays in place with no rows.
     */
    private void buildStores() {
        if (stores == null) {
            return;
        }

        adapter.clearSections();

        buildFavorites(stores.getStores());

        int popularSectionIndex = adapter.addSection(getString(R.string.title_section_popular_stores), 2);
        if (stores.getPopular() != null) {
            adapter.addAll(popularSectionIndex, stores.getPopular());
        }

        int featuredSectionIndex = adapter.addSection(getString(R.string.title_section_featured_stores), 3);
        if (stores.getFeatured() != null) {
            adapter.addAll(featuredSectionIndex, stores.getFeatured());
        }

        int storesSectionIndex = adapter.addSection(getString(R.string.title_section_all_stores), 4);
        if (stores.getStores() != null) {
            adapter.addAll(storesSectionIndex, stores.getStores());
        }

        checkSelectedStore();
    }


    /**
     * Walks every adapter position, skips items that are not Store objects, and compares stores by
     * id rather than by identity. Each row is set explicitly to checked or unchecked, so a rebuilt
     * list drops any stale check marks.
     */
    private void checkSelectedStore() {
        int count = adapter.getCount();
        for(int i = 0 ; i < count ; i++){
            Object item = adapter.getItem(i);
            if(item instanceof Store) {
                Store store = (Store) item;
                listView.setItemChecked(i, selectedStore != null && store.getId().equals(selectedStore.getId()));
            }
        }
    }

    /**
     * The favorites section is added first so it sits at the top, and it is filled from the full
     * store list in that list's order. If no store is a favorite, the section is removed again so
     * no empty header is shown.
     */
    private void buildFavorites(List<Store> storesList){
        int section = adapter.addSection(getString(R.string.title_section_favorite_stores));
        if (storesList != null) {
            for(Store store:storesList){
                if(favoriteHandler.isFavorite(store)){
                    adapter.add(section, store);
                }
            }
        }
        if(adapter.getSection(section).getObjects().isEmpty()){
            adapter.removeSection(section);
        }
    }
}
