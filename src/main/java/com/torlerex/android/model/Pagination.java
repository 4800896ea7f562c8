/*
 * Where one page sits in a paged reply: the current page, the number of pages and the total item
 * count.
 */
package com.torlerex.android.model;

public class Pagination {
    private int currentPage;
    private int pageCount;
    private int totalCount;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
