/*
 * Hosts the product filter screen. It reads an optional fixed store and earlier filters from the
 * launching activity's intent and shows them in a FiltersView. It also supplies the search-options
 * request and fills the view's spinners from the response. The view holds the Filters being
 * edited; the fragment keeps its own reference only between onDestroyView and the next
 * onCreateView. A store passed in hides the store picker; otherwise the store button opens
 * StoreSelectionActivity and the result is written back into the view's filters. Applying returns
 * the filters to the caller in a RESULT_OK intent and finishes the activity.
 */
package com.torlerex.android.products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.ContentFetchingFragment;
import com.torlerex.android.R;
import com.torlerex.android.model.Category;
import com.torlerex.android.model.PriceRange;
import com.torlerex.android.model.SearchOptions;
import com.torlerex.android.model.Store;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.stores.StoreActivity;

public class FiltersFragment extends ContentFetchingFragment implements Response.Listener<SearchOptions>,
        Response.ErrorListener, FiltersView.OnApplyListener {
// ------------------------------ FIELDS ------------------------------

    public static final String STORE_EXTRA = "store";
    /**
     * Intent key used both to read incoming filters in onCreate and to return the applied filters
     * in applyFilters.
     */
    public static final String FILTERS_EXTRA = "filters";

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private FiltersView filtersView;

    /**
     * Kept on the fragment so a recreated view can be given the options again in onCreateView; it
     * includes the placeholder entries added in onResponse.
     */
    @Nullable
    private SearchOptions searchOptions;

    /**
     * Store fixed by the caller; when non-null the store button is hidden, reset keeps it and Up
     * goes back to StoreActivity.
     */
    @Nullable
    private Store store;

    /**
     * Filters to show in the next view: from the intent at creation, then the view's edited
     * filters saved in onDestroyView.
     */
    @Nullable
    private Filters filters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A store extra overrides any store inside the filters extra: filters naming store A plus
        // a store extra B end with B. With a store but no filters, a fresh Filters is made just to
        // carry the store.
        Intent intent = getActivity().getIntent();

        if (intent != null) {
            store = intent.getParcelableExtra(STORE_EXTRA);
            filters = intent.getParcelableExtra(FILTERS_EXTRA);
            if (store != null) {
                if (filters == null) {
                    filters = new Filters();
                }
                filters.store = store;
            }
        } else {
            store = null;
            filters = null;
        }
    }

// -------------------------- OTHER METHODS --------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filters, container, false);
        if (view != null) {
            // The layout's root must be a FiltersView, or this cast throws.
            filtersView = (FiltersView) view;
            // Order matters: setFilters only stores the filters while the view has no search
            // options, and setSearchOptions then builds the spinners and displays them.
            if (store != null) {
                filtersView.setStoreLocked(true);
            }
            if (filters != null) {
                filtersView.setFilters(filters);
            }
            if (searchOptions != null) {
                filtersView.setSearchOptions(searchOptions);
            }
            filtersView.setOnApplyListener(this);
            filtersView.getStoreButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StoreSelectionActivity.class);
                    // Passes the store currently being edited; the picked store comes back in
                    // onActivityResult, which checks only the result code.
                    intent.putExtra(STORE_EXTRA, filtersView.getFilters().store);
                    startActivityForResult(intent, 0);
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The typed keywords are kept, as updateFilters writes the keyword field from filters.
            filtersView.getFilters().keywords = ((EditText) filtersView.findViewById(R.id.text_search)).getText().toString();
            // A null store from the picker is shown as the any-store label by updateFilters.
            filtersView.getFilters().store = data.getParcelableExtra(STORE_EXTRA);
            filtersView.updateFilters();
        }
    }

    @Override
    public void onDestroyView() {
        // Saves the edited filters before the view is dropped, so a new view built by onCreateView
        // starts from them.
        filters = filtersView.getFilters();
        filtersView = null;
        super.onDestroyView();
    }

    @Override
    protected APIRequest createRequest(boolean reload) {
        // This fragment is both listener and error listener, so the outcome arrives in onResponse
        // or onErrorResponse.
        return API.searchOptionsRequest(this, this);
    }

    public void onErrorResponse(VolleyError error) {
        Log.w("BF", "Failed to fetch search options", error);
        API.handleError(getActivity(), error);
        // Empties both spinners and leaves them disabled; the filters themselves are untouched.
        filtersView.clearSearchOptions();
        finishRequest();
    }

    public void onResponse(SearchOptions searchOptions) {
        this.searchOptions = searchOptions;

        // Add the 'Any Store'
        Store anyStore = new Store();
        // getString needs the fragment attached, so a detached fragment leaves the placeholder
        // title unset.
        if(getActivity() != null) {
            anyStore.setTitle(getString(R.string.label_any_store));
        }

        // Inserting at index 0 shifts each server entry by one, so spinner position equals list
        // index and FiltersView reads position 0 as "any" (null).
        searchOptions.getStores().add(0, anyStore);

        // Add the 'All Cats'
        Category anyCategory = new Category();
        if(getActivity() != null) {
            anyCategory.setTitle(getString(R.string.label_any_category));
        }
        searchOptions.getCategories().add(0, anyCategory);

        // Add the 'Any Price'
        PriceRange anyPriceRange = new PriceRange();
        if(getActivity() != null) {
            anyPriceRange.setTitle(getString(R.string.label_any_price));
        }
        searchOptions.getPriceRanges().add(0, anyPriceRange);

        // Builds the spinner adapters and then shows any filters already held by the view.
        filtersView.setSearchOptions(searchOptions);
        finishRequest();
    }

    @Override
    public void applyFilters(@NonNull Filters filters) {
        Intent intent = new Intent();
        // Filters travels as a Parcelable, as onCreate reads it back with getParcelableExtra under
        // the same key.
        intent.putExtra(FiltersFragment.FILTERS_EXTRA, filters);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the two handled cases need no assignment; only the default asks the
        // superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_reset:
                // Fresh Filters have no category or price, so the spinners go back to position 0.
                // A store given by the caller stays, as its picker is hidden.
                Filters resetFilters = new Filters();
                resetFilters.store = store;
                filtersView.setFilters(resetFilters);
                break;
            case android.R.id.home:
                // Navigate up to the store screen when a store is set, otherwise to the parent activity.
                if (store != null) { // Store screen
                    Intent intent = new Intent(getActivity(), StoreActivity.class);
                    intent.putExtra(STORE_EXTRA, store);
                    // With CLEAR_TOP, an existing StoreActivity in the task is brought forward and
                    // the activities above it are removed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // Uses the parent activity declared for this activity in the manifest.
                    Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
