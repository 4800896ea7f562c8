/*
 * Drives the store picker from the deals filter form for a signed-in user and checks its sectioned
 * list. It covers the headers and store rows in order, a store's flyer and deal count line, and
 * the store handed back on a tap. It also checks which rows are checked when the picker reopens
 * with that store, and what a store list answer without stores leaves in the list.
 */
package com.torlerex.android.products;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Store;
import com.torlerex.android.model.StoresList;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StoreSelectionActivityTest extends AppTest {

    /**
     * Waits until the list reports at least one row, so the loaded stores are in the adapter
     * before any caller reads positions from it.
     */
    private static StoreSelectionActivity openSelection(Intent intent) {
        StoreSelectionActivity selection = Robolectric.buildActivity(StoreSelectionActivity.class, intent).setup().get();
        final ListView list = (ListView) selection.findViewById(R.id.stores_list);
        Backend.idleUntil(() -> list.getCount() > 0);
        return selection;
    }

    @Test
    public void sectionsShowCountsAndTheTappedStoreComesBackChecked() {
        Backend.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProductsFragmentTest.openDeals(activity);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final FiltersView form = (FiltersView) ((ViewGroup) filters.findViewById(android.R.id.content)).getChildAt(0);
        // The store button is used only after the form's search options have arrived, since they
        // load asynchronously.
        Backend.idleUntil(() -> form.getSearchOptions() != null);
        filters.findViewById(R.id.button_store).performClick();
        // Kept so the picker's result can later be delivered to the filters screen against the
        // same request intent.
        Intent pick = shadowOf(filters).getNextStartedActivity();
        StoreSelectionActivity selection = openSelection(pick);
        ListView list = (ListView) selection.findViewById(R.id.stores_list);

        // Headers and stores are both read through getItemAtPosition; with no store chosen yet, no
        // row may be checked.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getItemAtPosition(i)));
            assertEquals(false, list.isItemChecked(i));
        }
        assertEquals(Arrays.asList("Favorite stores", "Brightline Electronics", "Toybox Central",
                "Popular stores", "Maple Mart", "Brightline Electronics", "Cedar Home", "Gadget Garage",
                "Featured stores", "Maple Mart", "Brightline Electronics", "Toybox Central",
                "All stores", "Maple Mart", "Brightline Electronics", "Cedar Home", "Toybox Central",
                "Northwind Outfitters", "Gadget Garage", "Pantry Plus"), rows);
        // Child 1 is the first store row under the first header, so this count line belongs to the
        // first favourite store.
        assertEquals("3 flyers \u2022 9 deals", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_entry_count)).getText().toString());

        // Position 2 is the second row of the favourite section; the picker answers the tap by
        // setting its result to that store.
        shadowOf(list).performItemClick(2);
        Intent result = shadowOf(selection).getResultIntent();
        assertEquals("Toybox Central", ((Store) result.getParcelableExtra(StoreSelectionActivity.SELECTED_STORE_EXTRA)).getTitle());
        shadowOf(filters).receiveResult(pick, android.app.Activity.RESULT_OK, result);
        assertEquals("Toybox Central", ((TextView) filters.findViewById(R.id.button_store)).getText().toString());

        filters.findViewById(R.id.button_store).performClick();
        StoreSelectionActivity again = openSelection(shadowOf(filters).getNextStartedActivity());
        list = (ListView) again.findViewById(R.id.stores_list);
        List<Integer> checked = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.isItemChecked(i)) {
                checked.add(i);
            }
        }
        // Positions 2, 11 and 16 are the chosen store's rows in the favourite, featured and all
        // sections listed above, so every occurrence of it is checked, not only the tapped one.
        assertEquals(Arrays.asList(2, 11, 16), checked);

        // an answer without the full store list leaves the sections empty
        StoresList partial = new StoresList();
        partial.setPopularStoreIds(Arrays.asList(1L));
        partial.setFeaturedStoreIds(Arrays.asList(1L));
        // The response goes straight to the listener and replaces the loaded data; popular and
        // featured ids with no stores to match leave only the headers, and the favourite section
        // disappears.
        again.onResponse(partial);
        rows.clear();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        }
        assertEquals(Arrays.asList("Popular stores", "Featured stores", "All stores"), rows);
    }
}
