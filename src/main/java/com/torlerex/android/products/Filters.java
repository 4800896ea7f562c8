/*
 * Holds the product search filters as public fields. It is Parcelable, so the filters can be
 * passed between Android components, and it can build a query string for search ads. Parceling
 * goes through ParcelAdaptor, and writeToParcel and readFromParcel handle the fields in the same
 * order.
 */
package com.torlerex.android.products;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torlerex.android.model.Category;
import com.torlerex.android.model.PriceRange;
import com.torlerex.android.model.Store;
import com.torlerex.android.util.ParcelAdaptor;

public class Filters implements Parcelable {
  public CharSequence keywords;
  public Store store;
  public Category category;
  public PriceRange priceRange;
  public boolean doorBuster;
  public boolean availableNow;

  public Filters() {
    doorBuster = false;
    availableNow = false;
  }

  protected Filters(Parcel parcel) {
    ParcelAdaptor parcelAdaptor = new ParcelAdaptor(parcel);
    this.readFromParcel(parcelAdaptor);
  }

  /**
   * Restores the same state that a new Filters() has.
   */
  public void reset() {
    keywords = null;
    store = null;
    category = null;
    priceRange = null;
    doorBuster = false;
    availableNow = false;
  }
  
  // Input to Google search ads view, e.g. MacBook Apple Sale
  public String buildAdsQuery() {
    // For both store and category, the title is used before the slug; priceRange and the two flags
    // are left out. Example: a store titled "Apple", no category and keywords "MacBook" give
    // "Apple MacBook". With empty keywords the result keeps a trailing space, e.g. "Apple ".
    StringBuilder query = new StringBuilder();
    if (store != null && !TextUtils.isEmpty(store.getTitle())) {
      query.append(store.getTitle());
      query.append(" ");
    } else if (store != null && !TextUtils.isEmpty(store.getSlug())) {
      query.append(store.getSlug());
      query.append(" ");
    }
    if (category != null && !TextUtils.isEmpty(category.getTitle())) {
      query.append(category.getTitle());
      query.append(" ");
    } else if (category != null && !TextUtils.isEmpty(category.getSlug())) {
      query.append(category.getSlug());
      query.append(" ");
    }
    if (!TextUtils.isEmpty(keywords)) {
      query.append(keywords);
    }
    return query.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    ParcelAdaptor parcelAdaptor = new ParcelAdaptor(parcel);
    this.writeToParcel(parcelAdaptor);
  }

  public void writeToParcel(ParcelAdaptor parcel) {
    // The field order here must match readFromParcel exactly, because a parcel is read back by
    // position; a new field must be added at the same place in both methods.
    parcel.writeString(keywords);
    parcel.writeParcelable(store);
    parcel.writeParcelable(category);
    parcel.writeParcelable(priceRange);
    parcel.writeInt(doorBuster ? 1 : 0);
    parcel.writeInt(availableNow ? 1 : 0);
  }

  public void readFromParcel(ParcelAdaptor parcel) {
    keywords = parcel.readString();
    store = parcel.readParcelable(Store.class.getClassLoader());
    category = parcel.readParcelable(Category.class.getClassLoader());
    priceRange = parcel.readParcelable(PriceRange.class.getClassLoader());
    // Booleans are stored as ints, and only 1 reads back as true.
    doorBuster = parcel.readInt() == 1;
    availableNow = parcel.readInt() == 1;
  }

  public static final Parcelable.Creator<Filters> CREATOR = new Parcelable
      .Creator<Filters>() {
    public Filters createFromParcel(Parcel in) {
      return new Filters(in);
    }

    public Filters[] newArray(int size) {
      return new Filters[size];
    }
  };
}
