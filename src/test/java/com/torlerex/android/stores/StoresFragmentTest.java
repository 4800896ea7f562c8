/*
 * Covers the stores list on the main screen: sections with count lines and pictures, search by
 * title, and starring stores with and without an account. It also tests the store list model that
 * picks featured, popular and favourite stores, and the sectioned adapter underneath. The helpers
 * read rows straight from the adapter and build a fresh view for each, so they see every row
 * whatever the scroll position.
 */
package com.torlerex.android.stores;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.model.Store;
import com.torlerex.android.model.StoresList;
import com.torlerex.android.util.DelegatingSectionedListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoresFragmentTest extends AppTest {

    /**
     * Drawer item 2 opens the stores fragment; the wait covers both its view being attached and
     * its list being filled.
     */
    static MainActivity openStores() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer_list)).performItemClick(2);
        Backend.idleUntil(() -> activity.findViewById(R.id.stores_list) != null && list(activity).getAdapter().getCount() > 0);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.stores_list);
    }

    /** The rows as shown: "# title" for a header, else the store's title and count line. */
    private static List<String> rows(MainActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view makes the adapter inflate a new row each time, so no recycled
            // row carries stale text.
            View row = adapter.getView(i, null, list(activity));
            TextView title = (TextView) row.findViewById(R.id.list_item_entry_title);
            // A header row is a bare TextView with no title child, which is how headers are told
            // apart from store rows.
            if (title == null) rows.add("# " + ((TextView) row).getText());
            else rows.add(title.getText() + " | " + ((TextView) row.findViewById(R.id.list_item_entry_count)).getText());
        }
        return rows;
    }

    /** Taps the star on the last row of the store. */
    private static void star(MainActivity activity, String title) {
        ListAdapter adapter = list(activity).getAdapter();
        // The loop runs from the end, so a store listed in several sections is starred through its
        // last occurrence.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (adapter.getItem(i) instanceof Store && title.equals(((Store) adapter.getItem(i)).getTitle())) {
                adapter.getView(i, null, list(activity)).findViewById(R.id.list_item_entry_favourite).performClick();
                return;
            }
        }
        // Fails with the title when no row shows it.
        throw new AssertionError(title);
    }

    @Test
    public void storesShowSectionsSearchFavoritesAndOpenAStore() {
        final MainActivity activity = openStores();
        List<String> sections = rows(activity);
        // The 17 rows are the Popular header and four stores at 0 to 4, then Featured at 5 with
        // stores at 6 to 8, then All stores at 9 with seven stores at 10 to 16. Without a
        // favourite there is no favourite section.
        assertEquals(17, sections.size());
        assertEquals("# Popular stores", sections.get(0));
        assertEquals("Maple Mart | 3 flyers • 10 deals", sections.get(1));
        assertEquals("# Featured stores", sections.get(5));
        assertEquals("Toybox Central | 2 flyers • 7 deals", sections.get(8));
        assertEquals("# All stores", sections.get(9));
        // A store without flyers shows only its deal count.
        assertEquals("Pantry Plus | 3 deals", sections.get(16));
        // Child views exist only after layout, so this wait comes before child 1, the first store
        // row, is read.
        Backend.idleUntil(() -> list(activity).getChildCount() > 1);
        final NetworkImageView picture = (NetworkImageView) list(activity).getChildAt(1).findViewById(R.id.list_item_entry_drawable);
        // The URL names store id 1 at the 100 size.
        assertTrue(picture.getImageURL().endsWith("/images/stores/1/100.png"));
        // The image loads asynchronously; the wait ends once the view holds a drawable.
        Backend.idleUntil(() -> ((ImageView) picture).getDrawable() != null);

        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The search view is in use only while its menu item is expanded.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("MART", false);
        // Matching ignores case, and the result is a flat list without headers.
        assertEquals(Collections.singletonList("Maple Mart | 3 flyers • 10 deals"), rows(activity));
        search.collapseActionView();
        // Collapsing the search brings back exactly the sectioned rows.
        assertEquals(sections, rows(activity));

        star(activity, "Cedar Home");
        // Starring puts a favourite section at the top, above Popular.
        assertEquals(Arrays.asList("# Favorite stores", "Cedar Home | 1 flyer • 7 deals", "# Popular stores"), rows(activity).subList(0, 3));
        // Kept in the preferences, so a store made after a restart still has it.
        assertTrue(Backend.keep(new FavoriteStoresDataStore()).isFavorite(new Store(3L)));
        // A second star removes the store, and with no favourite left the section goes too.
        star(activity, "Cedar Home");
        assertEquals(sections, rows(activity));

        // Row 3 is the third store of the Popular section.
        shadowOf(list(activity)).performItemClick(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cedar-home", ((Store) intent.getParcelableExtra("store")).getSlug());
    }

    @Test
    public void signedInStarGoesThroughTheApi() {
        final Session session = Backend.signIn();
        final MainActivity activity = openStores();
        // With an account the favourites come from the profile, so the section appears only after
        // that answer.
        Backend.idleUntil(() -> rows(activity).get(0).equals("# Favorite stores"));
        assertEquals(Arrays.asList("Brightline Electronics | 3 flyers • 9 deals", "Toybox Central | 2 flyers • 7 deals", "# Popular stores"),
                rows(activity).subList(1, 4));

        // Cedar Home is added and Brightline Electronics removed, leaving Toybox Central first and
        // Cedar Home after it.
        star(activity, "Cedar Home");
        star(activity, "Brightline Electronics");
        Backend.idleUntil(() -> rows(activity).subList(0, 4).equals(Arrays.asList("# Favorite stores",
                "Toybox Central | 2 flyers • 7 deals", "Cedar Home | 1 flyer • 7 deals", "# Popular stores")));

        final Profile[] fetched = new Profile[1];
        // No error listener is given; the wait ends only if the profile arrives.
        session.fetchProfile(response -> fetched[0] = response, null);
        Backend.idleUntil(() -> fetched[0] != null);
        // A freshly fetched profile holds exactly the two remaining favourites, so both stars
        // reached the API and not just the local list.
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), fetched[0].getFavoriteStores());
    }

    @Test
    public void storeSearchMatchesTitlesInAnyCase() {
        final MainActivity activity = openStores();
        StoresFragment fragment = (StoresFragment) activity.getCurrentFragment();
        // "tRAL" matches a title regardless of case, so one store remains.
        fragment.performSearch("tRAL");
        assertEquals(Collections.singletonList("Toybox Central | 2 flyers • 7 deals"), rows(activity));
        assertTrue(fragment.hasSearched());
        // An empty query still counts as a search and lists the seven stores once each, without
        // sections, instead of the 17 sectioned rows.
        fragment.performSearch("");
        assertEquals(7, rows(activity).size());
        // Only cancelling clears the searched state and restores the sections.
        fragment.restoreDataOnSearchCancel();
        assertFalse(fragment.hasSearched());
        assertEquals(17, rows(activity).size());

        // A fragment that was never attached or loaded still records a search without failing.
        StoresFragment unloaded = new StoresFragment();
        unloaded.performSearch("mart");
        assertTrue(unloaded.hasSearched());
    }

    private static Store store(Long id, String title) {
        Store store = new Store(id);
        store.setTitle(title);
        return store;
    }

    @Test
    public void storesListExtractsFeaturedPopularAndFavorites() {
        StoresList list = new StoresList();
        // With no stores set, extracting favourites gives an empty list.
        assertTrue(list.extractFavorites(new HashSet<>(Arrays.asList(1L))).isEmpty());
        // A store with a null id sits among the others to check that it neither matches an id nor
        // breaks the lookups.
        Store a = store(1L, "A"), b = store(2L, "B"), c = store(3L, "C"), unsaved = store(null, "D");
        list.setStores(Arrays.asList(a, b, c, unsaved));
        list.setFeaturedStoreIds(Arrays.asList(3L, 9L, 1L));
        list.setPopularStoreIds(Arrays.asList(2L, 3L));
        // Featured follows the order of the featured ids, 3 then 1, and skips 9, which names no
        // store.
        assertEquals(Arrays.asList(c, a), list.getFeatured());
        assertEquals(Arrays.asList(b, c), list.getPopular());
        // Favourites come back in the stores' list order rather than the set's, and id 7, with no
        // store, is dropped.
        assertEquals(Arrays.asList(a, c), list.extractFavorites(new HashSet<>(Arrays.asList(3L, 1L, 7L))));
    }

    @Test
    public void sectionedAdapterOrdersInsertsAndRemovesSections() {
        // Null arguments are enough here, since only the item bookkeeping is tested.
        DelegatingSectionedListAdapter<String> adapter = new DelegatingSectionedListAdapter<>(null, null);
        int popular = adapter.addSection("Popular", 2);
        adapter.addAll(popular, Arrays.asList("p1", "p2"));
        adapter.addSection("All", 4);
        adapter.add(1, "a1");
        // Inserting at 0 shifts the other sections down. add(1) targeted All before the insert,
        // and add(0) now targets Favorites.
        adapter.insertSection("Favorites", 0);
        adapter.add(0, "f1");
        assertEquals(Arrays.asList("Favorites", "f1", "Popular", "p1", "p2", "All", "a1"), items(adapter));
        // Position 2 is the Popular header, which is not enabled; position 3 is its first item.
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(3));

        adapter.remove(0, "f1");
        // removeSection takes an index, looked up by title; once the section is gone, the lookup
        // gives -1.
        adapter.removeSection(adapter.getSectionIndex("Favorites"));
        assertEquals(-1, adapter.getSectionIndex("Favorites"));
        adapter.addSection("Favorites", 1);
        // Favorites was re-added with 1, after Popular with 2 and All with 4, and sorting moves it
        // to index 0, so the second argument of addSection orders sections in ascending order.
        adapter.sortSections(null);
        assertEquals(0, adapter.getSectionIndex("Favorites"));
        adapter.add(0, "f2");
        assertEquals(Arrays.asList("Favorites", "f2", "Popular", "p1", "p2", "All", "a1"), items(adapter));
        // Clearing drops headers and items alike.
        adapter.clearSections();
        assertEquals(0, adapter.getCount());
    }

    private static List<Object> items(DelegatingSectionedListAdapter<String> adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }
}
