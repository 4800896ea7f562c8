package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlerex.android.util.ParcelAdaptor;

/**
 * Parcelable value whose identity is its slug, which the API filters by; the title is only used
 * for display. Category, PriceRange and SortMethod are such values.
 */
public abstract class SlugValue implements Parcelable {

    private String slug;
    private String title;

    public SlugValue() {
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Two instances of the same class are equal when their slugs are equal or both slugs are
     * null. The title is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj.getClass() == getClass()) {
            SlugValue rhs = (SlugValue) obj;
            if (slug != null && rhs.slug != null) {
                result = slug.equals(rhs.slug);
            }
            else {
                result = (slug == rhs.slug);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A null slug hashes to 0, consistent with equals treating two null slugs as equal.
        return (slug != null) ? slug.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelAdaptor parcel = new ParcelAdaptor(dest);
        // Write order (slug, then title) must match the read order in the Parcel constructor.
        parcel.writeString(slug);
        parcel.writeString(title);
    }

    protected SlugValue(Parcel p) {
        ParcelAdaptor parcel = new ParcelAdaptor(p);
        slug = parcel.readString();
        title = parcel.readString();
    }
}
