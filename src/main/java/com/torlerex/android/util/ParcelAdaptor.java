package com.torlerex.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a Parcel so that nullable values can be written and read back as they were, nulls
 * included. Boxed numbers and dates are preceded by an int flag, 1 for a value and 0 for
 * null. Each read must follow the writes in the same order.
 */
public class ParcelAdaptor {
    private final Parcel parcel;

    public ParcelAdaptor(Parcel parcel) {
        this.parcel = parcel;
    }

    public void writeString(String value) {
        parcel.writeString(value);
    }

    public void writeString(CharSequence value) {
        parcel.writeString(value != null ? value.toString() : null);
    }

    public String readString() {
        return parcel.readString();
    }

    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    public int readInt() {
        return parcel.readInt();
    }

    public void writeLong(Long value) {
        if (value != null) {
            parcel.writeInt(1);
            parcel.writeLong(value);
        } else {
            parcel.writeInt(0);
        }
    }

    public Long readLong() {
        return parcel.readInt() != 0 ? parcel.readLong() : null;
    }

    public void writeFloat(Float value) {
        if (value != null) {
            parcel.writeInt(1);
            parcel.writeFloat(value);
        } else {
            parcel.writeInt(0);
        }
    }

    public Float readFloat() {
        return parcel.readInt() != 0 ? parcel.readFloat() : null;
    }

    public void writeDate(Date value) {
        writeLong(value != null ? value.getTime() : null);
    }

    public Date readDate() {
        Long time = readLong();
        return time != null ? new Date(time) : null;
    }

    public void writeURL(URL value) {
        parcel.writeString(value != null ? value.toString() : null);
    }

    /**
     * The string was written from a URL, so it parses again.
     */
    public URL readURL() {
        String value = parcel.readString();
        if (value == null) {
            return null;
        }
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void writeMap(Map map) {
        parcel.writeMap(map);
    }

    public HashMap readHashMap(ClassLoader loader) {
        return parcel.readHashMap(loader);
    }

    public void writeList(List list) {
        parcel.writeList(list);
    }

    public ArrayList readArrayList(ClassLoader loader) {
        return parcel.readArrayList(loader);
    }

    public void writeParcelable(Parcelable value) {
        parcel.writeParcelable(value, 0);
    }

    public <T extends Parcelable> T readParcelable(ClassLoader loader) {
        return parcel.readParcelable(loader);
    }
}
