package com.torlerex.android.flyers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlerex.android.util.DelegatingAdapter;
import com.facebook.ads.NativeAd;

/**
 * Routes NativeAd items to the ad layout and all other items to the flyer layout.
 */
public class FlyersViewFactoryMarshaller implements DelegatingAdapter.ViewFactory {
  FlyersDataSource dataSource;
  FlyersViewFactory flyersViewFactory;
  NativeAdsViewFactory adsViewFactory;

    public FlyersViewFactoryMarshaller(Context context, FlyersDataSource dataSource) {
        this.dataSource = dataSource;
        flyersViewFactory = new FlyersViewFactory(context);
        adsViewFactory = new NativeAdsViewFactory(context);
    }

    @Override
    public View getView(int position, Object item, View view, ViewGroup parent) {
        return item instanceof NativeAd ? adsViewFactory.getView(position, item, view, parent) : flyersViewFactory.getView(position, item, view, parent);
    }

    /**
     * Type 0 is a flyer and type 1 is an ad. The id rule here must agree with the instanceof check
     * in getView, or views of one layout are handed to the other.
     */
    @Override
    public int getItemViewType(int position) {
        return dataSource.getItemId(position) == FlyersDataSource.FLYER_ITEM_ID ? 0 : 1;
    }

    /**
     * Must match the two values returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
