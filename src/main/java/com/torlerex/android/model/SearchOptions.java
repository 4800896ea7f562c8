package com.torlerex.android.model;

import java.util.List;

/**
 * The choices offered by the product filters. The lists are the ones parsed from the reply, and
 * callers add their "any" entries to them in place.
 */
public class SearchOptions {
    private List<Store> stores;
    private List<Category> categories;
    private List<PriceRange> priceRanges;

    public List<Store> getStores() {
        return stores;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<PriceRange> getPriceRanges() {
        return priceRanges;
    }
}
