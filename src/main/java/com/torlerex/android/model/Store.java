/*
 * Holds one store as bound from JSON and passed between Android components as a Parcelable, on top
 * of the id kept by DataObject. Jackson maps the getters to JSON keys, with two of them renamed
 * through @JsonProperty. setGoURL normalizes the link before storing it, so a go URL set through
 * it carries platform and device query parameters unless appending them fails. The ParcelAdaptor
 * overloads write and read the fields in the same order, starting with the DataObject part, so a
 * change to one must be mirrored in the other.
 */
package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.util.ParcelAdaptor;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class Store extends DataObject {

    private static final String TAG = "Store";

    private String title;
    private String slug;
    private int position;
    private int productCount;
    private int releasedFlyerCount;
    private URL goURL;
    private Map<Integer, String> pictureButtonURLs;
    private List<Flyer> flyers;

    public Store() {
        super();
    }

    /**
     * Starts a store with only its id set, leaving this class's fields at their defaults.
     */
    public Store(Long storeId) {
        super(storeId);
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @JsonProperty("published_product_count")
    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public int getReleasedFlyerCount() {
        return releasedFlyerCount;
    }

    public void setReleasedFlyerCount(int releasedFlyerCount) {
        this.releasedFlyerCount = releasedFlyerCount;
    }

    public URL getGoURL() {
        return goURL;
    }

    public void setGoURL(URL url) {
        // Note: be sure we always have platform & device specified.
        if (url != null && !url.toString().contains("?platform=")) {
            String urlString = url.toString();
            urlString += (url.getQuery() == null ? "?" : "&") + "platform=android&device=" + BlackFridayApplication.getDeviceType();
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                // On a malformed result the original url is kept, so the setter never throws.
                Log.i(TAG, "Could not append platform & device to go URL", e);
            }
        }
        this.goURL = url;
    }

    @JsonProperty("picture_button")
    public Map<Integer,String> getPictureButtonURLs() {
        return pictureButtonURLs;
    }

    public void setPictureButtonURLs(Map<Integer,String> pictureButtonURLs) {
        this.pictureButtonURLs = pictureButtonURLs;
    }

    public List<Flyer> getFlyers() {
        return flyers;
    }

    public void setFlyers(List<Flyer> flyers) {
        this.flyers = flyers;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    // Parcelable methods

    @Override
    public void writeToParcel(ParcelAdaptor parcel) {
        super.writeToParcel(parcel);
        parcel.writeString(title);
        parcel.writeString(slug);
        parcel.writeInt(position);
        parcel.writeInt(productCount);
        parcel.writeURL(goURL);
        parcel.writeMap(pictureButtonURLs);
        parcel.writeList(flyers);
    }

    @Override
    public void readFromParcel(ParcelAdaptor parcel) {
        super.readFromParcel(parcel);
        title = parcel.readString();
        slug = parcel.readString();
        position = parcel.readInt();
        productCount = parcel.readInt();
        goURL = parcel.readURL();
        pictureButtonURLs = parcel.readHashMap(null);
        // Flyer's class loader lets the list elements be recreated as Flyer objects, while the map
        // is read with a null loader.
        flyers = parcel.readArrayList(Flyer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only forwards to DataObject; the store fields appear only in the ParcelAdaptor overload
        // above.
        super.writeToParcel(dest, flags);
    }

    protected Store(Parcel p) {
        super(p);
    }

    public static final Creator<Store> CREATOR = new Creator<Store>() {
        public Store createFromParcel(Parcel in) {
            return new Store(in);
        }

        public Store[] newArray(int size) {
            return new Store[size];
        }
    };
}
