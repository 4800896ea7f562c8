/*
 * Price range filter value; equality and hashing come from SlugValue, so two ranges with the same
 * slug match whatever their titles.
 */
package com.torlerex.android.model;

import android.os.Parcel;

public class PriceRange extends SlugValue {

    public PriceRange() {
    }

    protected PriceRange(Parcel p) {
        super(p);
    }

    public static final Creator<PriceRange> CREATOR = new Creator<PriceRange>() {
        public PriceRange createFromParcel(Parcel in) {
            return new PriceRange(in);
        }

        public PriceRange[] newArray(int size) {
            return new PriceRange[size];
        }
    };
}
