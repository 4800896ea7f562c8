/*
 * Supplies the rows for a list that shows all flyers first, then products with an ad row before
 * every run of up to resultsBetweenAds products when ads are on. Each setter replaces the flyer
 * list, the product list or the ad flag and notifies registered observers. The count, item, id and
 * position methods all work the layout out from the current list sizes, so no row mapping is
 * cached and none can go stale.
 */
package com.torlerex.android.products;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.Product;
import com.torlerex.android.util.DelegatingAdapter;

import java.util.List;

public class ProductsDataSource implements DelegatingAdapter.DataSource {

    /**
     * Row-type ids, not per-item ids, which is why hasStableIds returns false.
     */
    public static final int FLYER_ITEM_ID = 1000;
    public static final int AD_ITEM_ID = FLYER_ITEM_ID + 1;
    public static final int PRODUCT_ITEM_ID = FLYER_ITEM_ID + 2;
    /**
     * Shared marker object that getItem returns for every ad row.
     */
    public static final Object AD_ITEM = new Object();

    List<Product> products;

    List<Flyer> flyers;

    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    boolean showAds = true;
    int resultsBetweenAds = 50;

    public List<Product> getProducts()
    {
        return products;
    }

    public void setProducts(List<Product> products)
    {
        this.products = products;
        notifyDataSetChanged();
    }

    public int getProductCount()
    {
        return products == null ? 0 : products.size();
    }

    public List<Flyer> getFlyers()
    {
        return flyers;
    }

    public void setFlyers(List<Flyer> flyers)
    {
        this.flyers = flyers;
        notifyDataSetChanged();
    }

    public int getFlyerCount()
    {
        return flyers == null ? 0 : flyers.size();
    }

    public boolean showAds()
    {
        return showAds;
    }

    public void setShowAds(boolean showAds)
    {
        this.showAds = showAds;
        notifyDataSetChanged();
    }

    public int getAdCount()
    {
        // One leading ad plus one more for each full block of products: with 50 per block, 0 or 49
        // products give 1 ad and 50 products give 2.
        return showAds ? (getProductCount() + resultsBetweenAds) / resultsBetweenAds : 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();

    }

    @Override
    public boolean isEmpty()
    {
        // With ads on there is always at least one ad row, so the list counts as empty only when
        // ads are off too.
        return (products == null || products.isEmpty()) && (flyers == null || flyers.isEmpty()) && !showAds;
    }

    @Override
    public int getCount()
    {
        return getFlyerCount() + getProductCount() + getAdCount();
    }

    @Override
    public Object getItem(int position)
    {
        // Flyer rows index flyers directly, and every later non-ad row is mapped to a product
        // index through productPosition.
        return isFlyerPosition(position) ? flyers.get(position) : isAdPosition(position) ? AD_ITEM : products.get(productPosition(position));
    }

    @Override
    public long getItemId(int position)
    {
        return isFlyerPosition(position) ? FLYER_ITEM_ID : isAdPosition(position) ? AD_ITEM_ID : PRODUCT_ITEM_ID;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isProductPosition(int position)
    {
        return !isFlyerPosition(position) && !isAdPosition(position);
    }

    public boolean isFlyerPosition(int position)
    {
        return position < getFlyerCount();
    }

    public boolean isAdPosition(int position)
    {
        // Counted from the first row after the flyers, ads sit at 0, 51, 102 and so on with the
        // default spacing of 50.
        return showAds && position >= getFlyerCount() && (position - getFlyerCount()) % (resultsBetweenAds + 1) == 0;
    }

    public int productPosition(int position)
    {
        int flyerCount = getFlyerCount();
        if (position < flyerCount) {
            // Flyer rows and ad rows have no product index and give -1.
            return -1;
        }

        position = (position - flyerCount);

        if (showAds) {
            if (position % (resultsBetweenAds + 1) == 0) {
                return -1;
            }
            // Subtracts the ad rows at or before this row: relative row 1 maps to product 0, row
            // 50 to 49, and row 52 to 50.
            position = position - (position + resultsBetweenAds) / (resultsBetweenAds + 1);
        }

        return position;
    }
}
