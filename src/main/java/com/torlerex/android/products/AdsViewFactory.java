/*
 * Supplies search ad views as the only view type of a DelegatingAdapter list. A new view sends one
 * ad request built from the current query, the app's text and link colors and a fixed custom
 * channel. A recycled SearchAdView is returned as it is, keeping the ads it already loaded.
 * Because of this reuse, a query set through setQuery reaches only views created afterwards.
 */
package com.torlerex.android.products;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torlerex.android.R;
import com.torlerex.android.util.DelegatingAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;

public class AdsViewFactory implements DelegatingAdapter.ViewFactory {
  private static final String TAG = "AdsViewFactory";
  private static final String CUSTOM_CHANNELS = "products-search-app-android";
  private static final String ADSENSE_ID = "YOUR_AD_UNIT_ID";
  private Context context;
  private String query;

  public AdsViewFactory(Context context) {
    this.context = context;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public View getView(int listPosition, Object item, View convertView, ViewGroup parent) {
    //Return the recycled view if we have one, no need to perform another ad request
    SearchAdView searchAdView;
    // A convertView of any other class is not reused; a new ad view is created and a new ad
    // request is sent instead.
    if (convertView != null && convertView instanceof SearchAdView) {
      Log.d(TAG, "Reusing AdView");
      searchAdView = (SearchAdView) convertView;
    }
    else {
      Log.d(TAG, "Performing AdMob ad request");
      Resources res = context.getResources();
      SearchAdRequest.Builder builder = new SearchAdRequest.Builder();
      builder.setBackgroundColor(res.getColor(android.R.color.white));
      builder.setHeaderTextColor(res.getColor(R.color.dark_text));
      builder.setDescriptionTextColor(res.getColor(R.color.dark_text));
      builder.setAnchorTextColor(res.getColor(R.color.bf_blue));
      builder.setCustomChannels(CUSTOM_CHANNELS);
      builder.setQuery(query);
      SearchAdRequest adRequest = builder.build();
      searchAdView = new SearchAdView(context);
      searchAdView.setAdUnitId(ADSENSE_ID);
      // The ad spans the full available width at a fixed height of 60 dp.
      searchAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 60));
      searchAdView.loadAd(adRequest);
    }
    return searchAdView;
  }

}
