/*
 * Lists stores in favorites, popular, featured and all sections, and filters them by title from
 * the inline search. One storesRequest fills stores, publishes the full list to the application,
 * and buildStores lays out the sections. Favorites are recomputed from the favorite handler on
 * each build and after a profile fetch on resume, and updated one store at a time when a star is
 * toggled. A search swaps the list to a flat adapter sharing the same view factory; hasSearched
 * records which adapter is installed, and clicks, resume and forced reloads read it. onDestroyView
 * drops view references but keeps stores, so a new view is rebuilt from the last response.
 */
package com.torlerex.android.stores;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.SearchDelegate;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.model.Store;
import com.torlerex.android.model.StoresList;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.DelegatingSectionedListAdapter;
import com.torlerex.android.util.ListDataSource;

import java.util.List;

public class StoresFragment extends NavigationFragment implements Response.Listener<StoresList>, Response.ErrorListener, SearchDelegate, StoreFavoriteHandler.OnFavoriteChangeListener {
    private ListView listview;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last successful response; outlives the view so onCreateView can refill the sections without
     * a new request.
     */
    private StoresList stores;
    private DelegatingSectionedListAdapter<Store> adapter;

    private MenuItem searchItem;

    /**
     * Refilled on every search; backs searchAdapter.
     */
    private ListDataSource<Store> searchDataSource = new ListDataSource<>();

    private DelegatingAdapter searchAdapter;

    private StoreFavoriteHandler favoriteHandler;

    /**
     * True while searchAdapter is installed on the list; click handling uses it to choose which
     * source a position indexes.
     */
    private boolean hasSearched = false;

    @Override
    public void onResume() {
        super.onResume();

        if (hasSearched) {
            // Returning to this screen always ends any search and shows the sectioned list again.
            restoreDataOnSearchCancel();
        }

        if (searchItem != null) searchItem.collapseActionView();

        // Refetches the profile so favorites changed on other screens show up.
        refreshFavorites();
    }

    @Override
    public void configureInActivity(MainActivity activity) {
        activity.getSupportActionBar().setTitle(R.string.title_fragment_stores);

        activity.setSearchDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stores, container, false);

        if (view == null) return null;

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);

        // The spinner shows until the first response arrives.
        if (!loaded) swipeLayout.setRefreshing(true);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses forceLoad false, so pulling to refresh does not cancel an active search.
                performRequest(false);
            }
        });

        listview = (ListView) view.findViewById(R.id.stores_list);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object listObject;

                // Positions are read from whichever adapter is installed, since the two lists
                // order stores differently.
                if (hasSearched) {
                    listObject = searchDataSource.getItem(position);
                }
                else {
                    listObject = adapter.getItem(position);
                }

                // Items that are not Store objects do nothing on click.
                if (listObject instanceof Store) {
                    Store store = (Store) listObject;

                    Intent intent = new Intent(getActivity(), StoreActivity.class);
                    intent.putExtra("store", store);

                    startActivityForResult(intent, 0);
                }
            }
        });

        favoriteHandler = new StoreFavoriteHandler();
        favoriteHandler.setOnFavoriteChangeListener(this);
        StoresViewFactory viewFactory = new StoresViewFactory(getActivity(), favoriteHandler);
        adapter = new DelegatingSectionedListAdapter<>(getActivity().getApplication(), viewFactory);
        listview.setAdapter(adapter);

        // Reuses the sectioned adapter's view factory, so search rows look the same and share the
        // same favorite handler.
        searchAdapter = new DelegatingAdapter(searchDataSource, adapter.getViewFactory());

        // Fills the new view right away from a retained response, if one exists.
        buildStores();

        return view;
    }

    @Override
    public void onDestroyView() {
        listview = null;
        adapter = null;
        // Cleared so callbacks arriving after the view is gone skip buildStores and the favorites
        // rebuild, both of which check adapter.
        searchAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stores, menu);

        MainActivity activity = (MainActivity) getActivity();
        activity.setupInlineSearch(menu);

        searchItem = menu.findItem(R.id.action_search);
    }

    @Override
    public void performRequest(boolean forceLoad) {
        super.performRequest(forceLoad);

        // A forced reload always returns the list from search results to the sections.
        if (forceLoad) {
            restoreDataOnSearchCancel();
        }
    }

    @Override
    public void finishRequest() {
        // Stops the pull-to-refresh spinner before the inherited bookkeeping.
        swipeLayout.setRefreshing(false);
        super.finishRequest();
    }

    @Override
    public void cancelRequest() {
        swipeLayout.setRefreshing(false);
        super.finishRequest();
    }

    @Override
    protected APIRequest createRequest(boolean reload) {
        return API.storesRequest(this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        API.handleError(getActivity(), error);
        finishRequest();
    }

    @Override
    public void onResponse(StoresList response) {
        this.loaded = true;
        this.stores = response;
        // The full store list is shared application-wide, not only with this screen.
        BlackFridayApplication.getInstance().setStores(this.stores.getStores());

        // A response arriving while detached is still kept in stores and is laid out by the next
        // onCreateView.
        if (getActivity() != null) {
            buildStores();
        }
        finishRequest();
    }

    private void buildStores() {
        if (stores == null || getActivity() == null || adapter == null) return;

        // Every section is rebuilt, so the favorites lookup inside buildFavorites finds none and
        // inserts it at index 0.
        adapter.clearSections();

        // Favorites are built before the other sections, so they come first.
        buildFavorites(stores.getStores());

        int popularSection = adapter.addSection(getString(R.string.title_section_popular_stores), 2);
        if (stores.getPopular() != null) adapter.addAll(popularSection, stores.getPopular());

        int featuredSection = adapter.addSection(getString(R.string.title_section_featured_stores), 3);
        if (stores.getFeatured() != null) adapter.addAll(featuredSection, stores.getFeatured());

        int allSection = adapter.addSection(getString(R.string.title_section_all_stores), 4);
        if (stores.getStores() != null) adapter.addAll(allSection, stores.getStores());
    }

    private void refreshFavorites() {
        Session session = BlackFridayApplication.getInstance().getSession();

        // Signed-out users skip the fetch, so favorites stay as last built.
        if (session.isSignedIn() && getActivity() != null) {
            session.fetchProfile(new Response.Listener<Profile>() {
                @Override
                public void onResponse(Profile response) {
                    // Only the favorites section is rebuilt, while the list has a view. Errors from
                    // the profile fetch have no listener and are ignored.
                    if (stores != null && getActivity() != null && adapter != null) buildFavorites(stores.getStores());
                }
            }, null);
        }
    }

    /**
     * Finds or creates the favorites section at index 0, refills it in list order, then removes it
     * again if nothing matched, so no empty header is shown. A null list leaves it empty.
     */
    private void buildFavorites(List<Store> stores) {
        // Looks the section up by its title string, so the title also identifies the section.
        int favoritesSection = adapter.getSectionIndex(getString(R.string.title_section_favorite_stores));
        if (favoritesSection == -1) {
            favoritesSection = 0;
            adapter.insertSection(getString(R.string.title_section_favorite_stores), favoritesSection);
        }
        adapter.clear(favoritesSection);
        if (stores != null) {
            for (Store store : stores) {
                if (favoriteHandler.isFavorite(store)) adapter.add(favoritesSection, store);
            }
        }

        // For example, with no favorite stores the section is inserted, stays empty and is removed
        // here.
        if (adapter.getSection(favoritesSection).getObjects().isEmpty()) {
            adapter.removeSection(favoritesSection);
        }
    }

    @Override
    public void performSearch(String query) {
        // Results from the previous query are discarded first.
        searchDataSource.getList().clear();

        if (stores != null && stores.getStores() != null) {
            for (Store store : stores.getStores()) {
                // Case-insensitive substring match: the query "barn" matches the title "Book
                // Barn". An empty query matches every store.
                if (store.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    searchDataSource.getList().add(store);
                }
            }
        }

        // Set even when there is no list view, so the next clicks and resume still treat search as
        // active.
        hasSearched = true;
        if (listview != null) {
            listview.setAdapter(searchAdapter);
        }
    }

    @Override
    public void restoreDataOnSearchCancel() {
        if (listview != null) {
            // Swaps back to the sectioned adapter, whose contents were untouched by the search.
            listview.setAdapter(adapter);
        }

        hasSearched = false;
    }

    @Override
    public boolean hasSearched() {
        return hasSearched;
    }

    @Override
    public CharSequence getHint() {
        // Returns null while detached, since getString needs an attached context.
        return getActivity() == null ? null : getString(R.string.stores_search_hint);
    }

    @Override
    public void onStoreFavoriteChange(Store store, boolean isFavorite) {
        if (isFavorite) addFavoriteToAdapter(store);
        else removeFavoriteFromAdapter(store);

        // Search rows share the favorite handler, so they are redrawn to show the new star state.
        if (hasSearched) searchDataSource.notifyDataSetChanged();
    }

    private void addFavoriteToAdapter(Store store) {
        int favoritesSection = adapter.getSectionIndex(getString(R.string.title_section_favorite_stores));
        if (favoritesSection == -1) {
            // The new section is added and the sections sorted, then its index is looked up again
            // because sorting can move it.
            adapter.addSection(getString(R.string.title_section_favorite_stores), 1);
            adapter.sortSections(null);
            favoritesSection = adapter.getSectionIndex(getString(R.string.title_section_favorite_stores));
        }
        // Appended at the end, so favorites follow toggle order until the next buildFavorites
        // restores list order.
        adapter.add(favoritesSection, store);
    }


    private void removeFavoriteFromAdapter(Store store) {
        int favoritesSection = adapter.getSectionIndex(getString(R.string.title_section_favorite_stores));
        if (favoritesSection != -1) {
            adapter.remove(favoritesSection, store);

            // Removing the last favorite drops the header along with it.
            if (adapter.getSection(favoritesSection).getObjects().isEmpty()) {
                adapter.removeSection(favoritesSection);
            }
        }
    }
}
