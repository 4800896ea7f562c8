/*
 * One page of products, with the Pagination that places it among all pages of the reply.
 */
package com.torlerex.android.model;

import java.util.List;

public class ProductsPage {
    private List<Product> products;
    private Pagination pagination;

    public List<Product> getProducts() {
        return products;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
