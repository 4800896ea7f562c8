/*
 * Models a flyer: its title, picture links, release time, page count, year, share link, store and
 * its pages. It is a DataObject whose getter annotations tell Jackson which JSON keys to use, and
 * it travels between Android components through the ParcelAdaptor methods and CREATOR. The
 * release-time setter shifts the incoming instant. Parcel reading restores the stored value
 * unchanged. writeToParcel and readFromParcel must move the fields in the same order after the
 * DataObject part.
 */
package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlerex.android.util.ParcelAdaptor;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Flyer extends DataObject {
    private String title;
    private String pictureURL;
    /**
     * Holds the instant as shifted by setReleasedOn, or exactly as read back from a parcel.
     */
    private Date releasedOn;
    private int pageCount;
    private int year;
    private URL shareURL;
    private Store store;
    /**
     * Integer-keyed picture URLs, bound to the JSON key picture_square through the getter's
     * annotation.
     */
    private Map<Integer, String> pictureURLs;
    private List<FlyerPage> pages;

    public Flyer() {
        super();
    }

    public Flyer(Long id) {
        super(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public URL getShareURL() {
        return shareURL;
    }

    public void setShareURL(URL shareURL) {
        this.shareURL = shareURL;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public Date getReleasedOn() {
        return releasedOn;
    }

    public void setReleasedOn(Date releasedOn) {
        if (releasedOn != null) {
            TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
            // Subtracts both the zone's raw offset and its DST savings, in milliseconds, whatever
            // the date. With a raw offset of -8 h and 1 h of DST savings, the net change is +8 h -
            // 1 h = +7 h, so 00:00 UTC is stored as 07:00 UTC.
            this.releasedOn = new Date(releasedOn.getTime() - tz.getRawOffset() - tz.getDSTSavings());
        } else {
            this.releasedOn = null;
        }
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @JsonProperty("picture_square")
    public Map<Integer, String> getPictureURLs() {
        return pictureURLs;
    }

    public void setPictureURLs(Map<Integer, String> pictureSquares) {
        this.pictureURLs = pictureSquares;
    }

    public List<FlyerPage> getPages() {
        return pages;
    }

    public void setPages(List<FlyerPage> pages) {
        this.pages = pages;
    }

    // Parcelable
    @Override
    public void writeToParcel(ParcelAdaptor parcel) {
        // The DataObject part goes first, and the order below must match readFromParcel exactly,
        // because the parcel carries values without names.
        super.writeToParcel(parcel);
        parcel.writeString(title);
        parcel.writeString(pictureURL);
        parcel.writeInt(pageCount);
        parcel.writeInt(year);
        parcel.writeURL(shareURL);
        parcel.writeDate(releasedOn);
        parcel.writeMap(pictureURLs);
        parcel.writeList(pages);
        parcel.writeParcelable(store);
    }

    @Override
    public void readFromParcel(ParcelAdaptor parcel) {
        super.readFromParcel(parcel);
        title =  parcel.readString();
        pictureURL = parcel.readString();
        pageCount = parcel.readInt();
        year = parcel.readInt();
        shareURL = parcel.readURL();
        // Assigned directly rather than through setReleasedOn, so the time-zone shift made on the
        // way in is not applied a second time.
        releasedOn = parcel.readDate();
        pictureURLs = parcel.readHashMap(null);
        pages = parcel.readArrayList(FlyerPage.class.getClassLoader());
        store = parcel.readParcelable(Store.class.getClassLoader());
    }

    // Parcelable interface
    public static final Parcelable.Creator<Flyer> CREATOR = new Parcelable.Creator<Flyer>() {
        @Override
        public Flyer createFromParcel(Parcel in) {
            // Rebuilds through the protected Parcel constructor, which passes the parcel on to
            // DataObject.
            return new Flyer(in);
        }

        @Override
        public Flyer[] newArray(int size) {
            return new Flyer[size];
        }
    };

    protected Flyer(Parcel in) {
        super(in);
    }
}
