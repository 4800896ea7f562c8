/*
 * Category filter value whose identity is its slug through SlugValue; CREATOR rebuilds it from a
 * Parcel, reading the slug and then the title.
 */
package com.torlerex.android.model;

import android.os.Parcel;

public class Category extends SlugValue {

    public Category() {
    }

    protected Category(Parcel p) {
        super(p);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
