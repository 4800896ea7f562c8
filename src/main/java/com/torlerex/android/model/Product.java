/*
 * Models a product with its store, category, title, display status, three prices, price text,
 * picture links and two URLs. A getter annotation maps the picture map to the JSON key
 * picture_square, and setGoURL rewrites the outgoing link as it stores it. The object crosses
 * Android components through the ParcelAdaptor methods, whose write and read orders must stay
 * identical after the DataObject part, and through CREATOR.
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
import java.util.Map;

public class Product extends DataObject {
    /**
     * Known values for displayStatus; nothing in this class checks the field against them.
     */
    public static final String DISPLAY_STATUS_VISIBLE = "visible";
    public static final String DISPLAY_STATUS_ACTIVE = "active";
    /**
     * Log tag, used when the go URL cannot be rebuilt.
     */
    public static final String TAG = "Product";
    private Store store;
    private Category category;
    private String title;
    private String displayStatus;
    /**
     * Boxed, so each price can be null, unlike a primitive float.
     */
    private Float regularPrice;
    private Float eventPrice;
    private Float salePrice;
    private String priceInfo;
    private URL goURL;
    private URL shareURL;
    private Map<Integer, String> pictureURLs;

    public Product() {
        super();
    }

    public Product(Long id) {
        super(id);
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }

    public void setDisplayStatus(String displayStatus) {
        this.displayStatus = displayStatus;
    }

    public Float getRegularPrice() {
        return regularPrice;
    }

    public void setRegularPrice(Float regularPrice) {
        this.regularPrice = regularPrice;
    }

    public Float getEventPrice() {
        return eventPrice;
    }

    public void setEventPrice(Float eventPrice) {
        this.eventPrice = eventPrice;
    }

    public Float getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(Float salePrice) {
        this.salePrice = salePrice;
    }

    public String getPriceInfo() {
        return priceInfo;
    }

    public void setPriceInfo(String priceInfo) {
        this.priceInfo = priceInfo;
    }

    public URL getGoURL() {
        return goURL;
    }

    /**
     * Appends platform=android and the device type to the query string, after any query of the
     * URL's own, unless the URL already contains "?platform=". This keeps repeated calls from
     * stacking suffixes: ".../go/1" becomes ".../go/1?platform=android&device=<type>", and passing
     * that result back changes nothing.
     * Null is stored as null.
     */
    public void setGoURL(URL goURL) {
        String goURLString;
        if (goURL != null && !goURL.toString().contains("?platform=")) {
            goURLString = goURL.toString();
            // The separator depends on whether the URL already has a query. ".../go/1?ref=x" gets
            // "&platform=...", while a URL with no query gets "?platform=...". The device value is
            // read from BlackFridayApplication.getDeviceType at the moment of the call.
            goURLString += (goURL.getQuery() == null ? "?" : "&") + "platform=android&device=" + BlackFridayApplication.getDeviceType();
            try {
                goURL = new URL(goURLString);
            } catch (MalformedURLException e) {
                // If the rebuilt string does not parse, the URL passed in is kept unchanged and
                // the failure is only logged at info level.
                Log.i(TAG, "Could not append platform & device to go URL", e);
            }
        }
        this.goURL = goURL;
    }

    public URL getShareURL() {
        return shareURL;
    }

    public void setShareURL(URL shareURL) {
        this.shareURL = shareURL;
    }

    @JsonProperty("picture_square")
    public Map<Integer, String> getPictureURLs() {
        return pictureURLs;
    }

    public void setPictureURLs(Map<Integer, String> pictureSquares) {
        this.pictureURLs = pictureSquares;
    }

    // Parcelable implementation
    @Override
    public void writeToParcel(ParcelAdaptor parcel) {
        // Field order must match readFromParcel one for one. The parcel holds only values, so
        // swapping two lines would load, for example, the event price into the regular price.
        super.writeToParcel(parcel);
        parcel.writeString(title);
        parcel.writeString(displayStatus);
        parcel.writeFloat(regularPrice);
        parcel.writeFloat(eventPrice);
        parcel.writeFloat(salePrice);
        parcel.writeString(priceInfo);
        parcel.writeMap(pictureURLs);
        parcel.writeParcelable(store);
        parcel.writeParcelable(category);
        parcel.writeURL(goURL);
        parcel.writeURL(shareURL);
    }

    @Override
    public void readFromParcel(ParcelAdaptor parcel) {
        super.readFromParcel(parcel);
        title = parcel.readString();
        displayStatus = parcel.readString();
        regularPrice = parcel.readFloat();
        eventPrice = parcel.readFloat();
        salePrice = parcel.readFloat();
        priceInfo = parcel.readString();
        // Picture map, store and category come back in the same slots they were written to, after
        // the price text.
        pictureURLs = parcel.readHashMap(null);
        store = parcel.readParcelable(Store.class.getClassLoader());
        category = parcel.readParcelable(Category.class.getClassLoader());
        // Assigned directly, not through setGoURL, so the platform and device suffix is not
        // appended again on reading.
        goURL = parcel.readURL();
        shareURL = parcel.readURL();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    // Parcelable interface set-up
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            // Rebuilds through the protected Parcel constructor, which passes the parcel on to
            // DataObject.
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    protected Product(Parcel in) {
        super(in);
    }
}
