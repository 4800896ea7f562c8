/*
 * Indexes a list of stores by id so the featured and popular id lists can be resolved to Store
 * objects. setStores replaces both the list and the index, and getFeatured and getPopular read the
 * index, so they only see stores passed to the latest setStores call.
 */
package com.torlerex.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoresList {

    private List<Long> featuredStoreIds;
    private List<Long> popularStoreIds;

    private List<Store> stores;
    /**
     * Starts empty so id lookups before setStores return null instead of failing.
     */
    private Map<Long, Store> storesById = new HashMap<Long, Store>();

    public List<Long> getFeaturedStoreIds() {
        return featuredStoreIds;
    }

    public void setFeaturedStoreIds(List<Long> featuredStoreIds) {
        this.featuredStoreIds = featuredStoreIds;
    }

    public List<Long> getPopularStoreIds() {
        return popularStoreIds;
    }

    public void setPopularStoreIds(List<Long> popularStoreIds) {
        this.popularStoreIds = popularStoreIds;
    }

    public List<Store> getStores() {
        return stores;
    }

    public void setStores(List<Store> stores) {
        this.stores = stores;
        // Rebuilt on each call; a null list throws here, and for duplicate ids the later store
        // wins the map entry.
        storesById = new HashMap<Long, Store>(stores.size());
        for (Store store : stores) {
            storesById.put(store.getId(), store);
        }
    }

    /**
     * Keeps the order of featuredStoreIds and skips ids with no matching store, all of them while
     * no stores are set. setFeaturedStoreIds must have been called first.
     */
    public List<Store> getFeatured() {
        List<Store> featured = new ArrayList<Store>(featuredStoreIds.size());
        for (Long storeId : featuredStoreIds) {
            Store store = storesById.get(storeId);
            if (store != null) {
                featured.add(store);
            }
        }
        return featured;
    }

    /**
     * Same rules as getFeatured, applied to popularStoreIds.
     */
    public List<Store> getPopular() {
        List<Store> popular = new ArrayList<Store>(popularStoreIds.size());
        for (Long storeId : popularStoreIds) {
            Store store = storesById.get(storeId);
            if (store != null) {
                popular.add(store);
            }
        }
        return popular;
    }

    /**
     * The result follows the order of stores, not of the id set; stores with a null id are
     * skipped, and an empty list comes back when no stores are set.
     */
    public List<Store> extractFavorites(Set<Long> favoriteStoreIds) {
        List<Store> result = new ArrayList<Store>();
        if (stores != null) {
            for (Store store : stores) {
                if (store.getId() != null && favoriteStoreIds.contains(store.getId())) {
                    result.add(store);
                }
            }
        }
        return result;
    }
}
