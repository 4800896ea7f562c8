/*
 * Article with title, summary, body, publish date, share URL and sized picture URLs, mapped from
 * JSON by Jackson and passed between components as a Parcelable. Equality and hashing come from
 * DataObject's id, and the Parcel constructor fills every field through readFromParcel.
 */
package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlerex.android.util.ParcelAdaptor;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.Date;
import java.util.Map;

public class Article extends DataObject {
    private String title;
    private String summary;
    private String body;
    private Date publishedAt;
    private URL shareURL;
    /**
     * Maps a picture size to its URL, the map shape ImageUtils.getPictureURLForSize chooses from.
     */
    private Map<Integer, String> pictureURLs;

    public Article() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    public URL getShareURL() {
        return shareURL;
    }

    public void setShareURL(URL shareURL) {
        this.shareURL = shareURL;
    }

    /**
     * Jackson binds this map to the JSON property picture_square rather than to a name derived
     * from the accessor.
     */
    @JsonProperty("picture_square")
    public Map<Integer, String> getPictureURLs() {
        return pictureURLs;
    }

    public void setPictureURLs(Map<Integer, String> pictureURLs) {
        this.pictureURLs = pictureURLs;
    }

    // Parcelable
    @Override
    public void writeToParcel(ParcelAdaptor parcel) {
        // The write order must match readFromParcel.
        super.writeToParcel(parcel);
        parcel.writeString(title);
        parcel.writeString(summary);
        parcel.writeString(body);
        parcel.writeDate(publishedAt);
        parcel.writeURL(shareURL);
        parcel.writeMap(pictureURLs);
    }

    @Override
    public void readFromParcel(ParcelAdaptor parcel) {
        // The inherited id and url come first, because DataObject.writeToParcel writes them before
        // this class's fields.
        super.readFromParcel(parcel);
        title = parcel.readString();
        summary = parcel.readString();
        body = parcel.readString();
        publishedAt = parcel.readDate();
        shareURL = parcel.readURL();
        pictureURLs = parcel.readHashMap(null);
    }

    /**
     * Called by CREATOR; by the time super returns, readFromParcel has set every field, so the
     * body is empty.
     */
    protected Article(Parcel in) {
        super(in);
    }

    /**
     * Parcelable looks up this static CREATOR to rebuild Article instances and arrays of them.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
