/*
 * Wraps a list of categories and returns the stored list itself.
 */
package com.torlerex.android.model;

import java.util.List;

public class CategoriesList {
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
