/*
 * Contract a search host fulfils: hint text, search state, running queries, restoring data on
 * cancel.
 */
package com.torlerex.android;

public interface SearchDelegate {
    CharSequence getHint();
    boolean hasSearched();
    void performSearch(String query);
    void restoreDataOnSearchCancel();
}
