/*
 * Page of text content with a title, slug and body, kept as a Parcelable DataObject, so equality
 * comes from the inherited id rather than the slug.
 */
package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlerex.android.util.ParcelAdaptor;

public class Page extends DataObject {
    private String title;
    private String slug;
    private String body;

    public Page() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    // Parcelable
    @Override
    public void writeToParcel(ParcelAdaptor parcel) {
        // The write order must match readFromParcel.
        super.writeToParcel(parcel);
        parcel.writeString(title);
        parcel.writeString(slug);
        parcel.writeString(body);
    }

    @Override
    public void readFromParcel(ParcelAdaptor parcel) {
        // DataObject's id and url come first on the parcel, in the order writeToParcel wrote them.
        super.readFromParcel(parcel);
        title = parcel.readString();
        slug = parcel.readString();
        body = parcel.readString();
    }

    /**
     * Entry point for CREATOR; DataObject's constructor runs readFromParcel, so title, slug and
     * body are set before super returns.
     */
    protected Page(Parcel in) {
        super(in);
    }

    /**
     * Parcelable requires this static field named CREATOR to rebuild Page objects from a Parcel.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
