/*
 * Wraps a list of flyers; unlike the other page wrappers it carries no pagination.
 */
package com.torlerex.android.model;

import java.util.List;

public class FlyersPage {
    private List<Flyer> flyers;

    public List<Flyer> getFlyers() {
        return flyers;
    }
}
