/*
 * Parcelable slug-valued model with no fields of its own: CREATOR rebuilds instances from a Parcel
 * through the protected constructor, which hands all reading to SlugValue.
 */
package com.torlerex.android.model;

import android.os.Parcel;

public class SortMethod extends SlugValue {

    public SortMethod() {
    }

    protected SortMethod(Parcel p) {
        super(p);
    }

    public static final Creator<SortMethod> CREATOR = new Creator<SortMethod>() {
        public SortMethod createFromParcel(Parcel in) {
            return new SortMethod(in);
        }

        public SortMethod[] newArray(int size) {
            return new SortMethod[size];
        }
    };
}
