/*
 * Holds a list of Product objects, readable only through its getter.
 */
package com.torlerex.android.model;

import java.util.List;

public class DealsPage {
    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }
}
