/*
 * Merges a flyer list with native ads fetched through FacebookAdsManager into one flat list for
 * DelegatingAdapter. notifyDataSetChanged rebuilds that list and then tells registered observers.
 * It runs when flyers are set, when ads load and when ad loading fails, so the list reflects
 * whatever ads are held at that moment.
 */
package com.torlerex.android.flyers;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.torlerex.android.FacebookAdsManager;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.util.DelegatingAdapter;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

public class FlyersDataSource implements DelegatingAdapter.DataSource, NativeAdsManager.Listener {

    public static final String TAG = "FlyersDataSource";

    public static final String PLACEMENT_ID = "000000000000000_000000000000000";

    public static final int FLYER_ITEM_ID = 1000;
    public static final int AD_ITEM_ID = 1001;

    /**
     * The first ad goes at position 5, and each later ad 11 positions on, at 16, 27 and so on.
     */
    public static final int FIRST_AD_INDEX = 5;
    public static final int RESULTS_BETWEEN_ADS = 10;

    private FacebookAdsManager adsManager;

    private List<Flyer> flyers;
    private List<NativeAd> ads = new ArrayList<>();
    private List<Object> data = new ArrayList<>();

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    public FlyersDataSource(Context context) {
        adsManager = new FacebookAdsManager(context, this, PLACEMENT_ID);
    }

    public List<Flyer> getFlyers() {
        return flyers;
    }

    public void setFlyers(List<Flyer> flyers) {
        this.flyers = flyers;
        notifyDataSetChanged();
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
        data.clear();
        if (flyers != null) {
            int adIndex = 0;
            int flyerIndex = 0;
            // This is the upper bound on slots. The loop stops early once the flyers run out.
            int itemCount = flyers.size() + ads.size();
            for (int i = 0; i < itemCount; i++) {
                // An ad is placed only while one remains and at least one flyer still follows it,
                // so the list never ends with an ad. For example, 12 flyers and 3 ads give flyers
                // 0 to 4, one ad, then flyers 5 to 11, which is 13 items. With 5 flyers, the only
                // ad slot at 5 has no flyer after it, so no ad appears.
                if (isAdPosition(i) && adIndex < ads.size() && i - adIndex < flyers.size()) {
                    data.add(ads.get(adIndex));
                    adIndex++;
                } else {
                    flyerIndex = i - adIndex;
                    if (flyerIndex < flyers.size()) {
                        data.add(flyers.get(flyerIndex));
                    } else {
                        break;
                    }
                }
            }
        }
        // Observers are notified with null flyers too, which clear the list.
        mDataSetObservable.notifyChanged();
    }

    @Override
    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // The ID tells only whether an item is an ad or a flyer, not which one, which matches
        // hasStableIds returning false.
        return item instanceof NativeAd ? AD_ITEM_ID : FLYER_ITEM_ID;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onAdsLoaded() {
        // Loaded ads replace the previous set, and null fetches are skipped.
        ads.clear();

        for (int i = 0; i < adsManager.adCount(); i++) {
            NativeAd ad = adsManager.fetchAd();
            if (ad != null) {
                ads.add(ad);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onAdError(AdError adError) {
        notifyDataSetChanged();
    }

    private boolean isAdPosition(int position) {
        // Java's % keeps the sign, so positions below 5 give a negative remainder and never count
        // as ad slots.
        return (position - FIRST_AD_INDEX) % (RESULTS_BETWEEN_ADS + 1) == 0;
    }
}
