package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlerex.android.util.ParcelAdaptor;

import java.net.URL;

/**
 * Base of the API objects: the server id and the object's absolute API URL. Two objects are equal
 * when they are of the same class and have the same non-null id, so an object read back from a
 * Parcel matches the one it was written from.
 */
public class DataObject implements Parcelable {
    private Long id;
    private URL url;

    public DataObject() {
    }

    public DataObject(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DataObject rhs = (DataObject) obj;
        return id != null && id.equals(rhs.id);
    }

    @Override
    public int hashCode() {
        return (id != null) ? id.hashCode() : 0;
    }

    // Parcelable

    /**
     * Subclasses write their own fields after calling super, in the order their readFromParcel
     * reads them.
     */
    public void writeToParcel(ParcelAdaptor parcel) {
        parcel.writeLong(id);
        parcel.writeURL(url);
    }

    public void readFromParcel(ParcelAdaptor parcel) {
        id = parcel.readLong();
        url = parcel.readURL();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcel(new ParcelAdaptor(dest));
    }

    /**
     * Fields are filled by readFromParcel while this constructor runs, so subclasses must not give
     * their fields initial values.
     */
    protected DataObject(Parcel in) {
        readFromParcel(new ParcelAdaptor(in));
    }
}
