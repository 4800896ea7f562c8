/*
 * Serves a mixed list of flyers, ads and products by sending each position to one of three view
 * factories, chosen by the ProductsDataSource's position tests. The flyer test is checked before
 * the ad test, so a position matching both is drawn as a flyer. The getters let a caller reach the
 * sub-factories, for example to configure them.
 */
package com.torlerex.android.flyers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlerex.android.products.AdsViewFactory;
import com.torlerex.android.products.ProductFavoriteHandler;
import com.torlerex.android.products.ProductsDataSource;
import com.torlerex.android.products.ProductsViewFactory;
import com.torlerex.android.util.DelegatingAdapter;

public class FlyersAdsAndProductsViewFactory implements DelegatingAdapter.ViewFactory {

    ProductsDataSource dataSource;

    AdsViewFactory adsViewFactory;
    FlyersListViewFactory flyersViewFactory;
    ProductsViewFactory productsViewFactory;

    public FlyersAdsAndProductsViewFactory(Context context, ProductsDataSource dataSource, ProductFavoriteHandler handler) {
        this.dataSource = dataSource;

        adsViewFactory = new AdsViewFactory(context);
        flyersViewFactory = new FlyersListViewFactory(context);
        productsViewFactory = new ProductsViewFactory(context, handler);
    }

    public AdsViewFactory getAdsViewFactory() {
        return adsViewFactory;
    }

    public FlyersListViewFactory getFlyersViewFactory() {
        return flyersViewFactory;
    }

    public ProductsViewFactory getProductsViewFactory() {
        return productsViewFactory;
    }

    @Override
    public View getView(int position, Object item, View view, ViewGroup parent) {
        // Flyer and ad factories get the raw list position. The product factory instead gets the
        // index translated by productPosition, so product views see their place among products
        // only.
        return dataSource.isFlyerPosition(position) ? flyersViewFactory.getView(position, item, view, parent) :
                dataSource.isAdPosition(position) ? adsViewFactory.getView(position, item, view, parent) :
                productsViewFactory.getView(dataSource.productPosition(position), item, view, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // Types 0 to 2 follow the same order of tests as getView, so the adapter recycles a view
        // only into a cell of the same kind.
        return dataSource.isFlyerPosition(position) ? 0 : dataSource.isAdPosition(position) ? 1 : 2;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three types returned by getItemViewType.
        return 3;
    }
}
