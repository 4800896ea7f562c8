// Stand-in for the Google Mobile Ads SDK, used so the app runs without the ad service.
package com.google.android.gms.ads.search;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

/**
 * A placeholder search ad: a header with the request's query and a line saying it is an ad.
 */
public class SearchAdView extends LinearLayout {
    private final TextView header;
    private final TextView description;

    public SearchAdView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        header = new TextView(context);
        description = new TextView(context);
        description.setText("Ad");
        addView(header);
        addView(description);
    }

    /**
     * Every ad unit gets the same stand-in ad.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
        setMinimumHeight((int) (size.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void loadAd(SearchAdRequest request) {
        setBackgroundColor(request.backgroundColor);
        header.setTextColor(request.headerTextColor);
        header.setText(request.query);
        description.setTextColor(request.descriptionTextColor);
    }
}
