/*
 * Models one flyer page: its number, square picture links, the original picture URL and the
 * placements on it, each placement carrying its own products. getProducts flattens the placements'
 * products into one list in placement order. getPlacementProductIndexes maps one placement's
 * products to positions in such a list, so the two work as a pair. Both are marked JsonIgnore,
 * which keeps them out of JSON handling. Parcel writing and reading follow the same field order
 * after the DataObject part.
 */
package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlerex.android.util.ParcelAdaptor;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlyerPage extends DataObject {
    private int pageNumber;
    // Maps integers square pic sizes to URL.
    private Map<Integer, String> pictureURLs;
    private List<FlyerPlacement> placements;
    private URL originalPictureURL;

    public FlyerPage() {
        super();
    }

    public FlyerPage(Long id) {
        super(id);
    }

    public List<FlyerPlacement> getPlacements() {
        return placements;
    }

    public void setPlacements(List<FlyerPlacement> placements) {
        this.placements = placements;
    }

    @JsonProperty("page_number")
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @JsonProperty("picture_square")
    public Map<Integer, String> getPictureURLs() {
        return pictureURLs;
    }

    public void setPictureURLs(Map<Integer, String> pictureURLs) {
        this.pictureURLs = pictureURLs;
    }

    @JsonProperty("picture_url")
    public URL getOriginalPictureURL() {
        return originalPictureURL;
    }

    public void setOriginalPictureURL(URL pictureURL) {
        this.originalPictureURL = pictureURL;
    }

    /**
     * Returns null when placements is null; otherwise a new list with each placement's products in
     * placement order, skipping placements whose product list is null. A product listed under two
     * placements appears twice.
     */
    @JsonIgnore
    public List<Product> getProducts() {
        List<Product> products;
        if (getPlacements() == null) {
            products = null;
        } else {
            products = new ArrayList<>();
            for (FlyerPlacement placement : placements) {
                if (placement.getProducts() != null) {
                    products.addAll(placement.getProducts());
                }
            }
        }
        return products;
    }

    /**
     * Finds the placement in this page's placements by equals, then looks up each of its products
     * in the given list with indexOf, so -1 marks a product that is not there. Example: products
     * [A, B, C, D] from getProducts and a placement holding [C, D] give [2, 3]. A null placement,
     * or one not on this page, gives an empty list.
     */
    @JsonIgnore
    public List<Integer> getPlacementProductIndexes(FlyerPlacement placement, List<Product> products) {
        List<Integer> indexes;
        if (placement == null)  {
            indexes = new ArrayList<>();
        } else {
            indexes = new ArrayList<>();
            int index = getPlacements().indexOf(placement);
            if (index >= 0) {
                FlyerPlacement p = getPlacements().get(index);
                List<Product> placementProducts = p.getProducts();
                for (Product product : placementProducts) {
                    index = products.indexOf(product);
                    indexes.add(index);
                }
            }
        }
        return indexes;
    }

    // Parcelable implementation
    @Override
    public void writeToParcel(ParcelAdaptor parcel) {
        // Order here must mirror readFromParcel after the DataObject part.
        super.writeToParcel(parcel);
        parcel.writeInt(pageNumber);
        parcel.writeMap(pictureURLs);
        parcel.writeList(placements);
        parcel.writeURL(originalPictureURL);
    }

    @Override
    public void readFromParcel(ParcelAdaptor parcel) {
        super.readFromParcel(parcel);
        pageNumber = parcel.readInt();
        pictureURLs = parcel.readHashMap(null);
        placements = parcel.readArrayList(FlyerPlacement.class.getClassLoader());
        originalPictureURL = parcel.readURL();

    }

    protected FlyerPage(Parcel in) {
        super(in);
    }

    /**
     * Parcelable entry point; each new page is built by the protected Parcel constructor.
     */
    public static final Parcelable.Creator<FlyerPage> CREATOR = new Parcelable.Creator<FlyerPage>() {
        @Override
        public FlyerPage createFromParcel(Parcel in) {
            return new FlyerPage(in);
        }

        @Override
        public FlyerPage[] newArray(int size) {
            return new FlyerPage[size];
        }
    };
}
