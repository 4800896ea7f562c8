/*
 * Wraps a list of Page objects and returns the stored list itself.
 */
package com.torlerex.android.model;

import java.util.List;

public class PagesList {
    private List<Page> pages;

    public List<Page> getPages() {
        return pages;
    }
}
