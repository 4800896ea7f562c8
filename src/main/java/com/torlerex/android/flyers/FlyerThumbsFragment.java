/*
 * Shows the pages of one flyer as a grid of thumbnails, optionally topped by a banner ad header,
 * and returns the tapped page to the calling activity. The caller sets the flyer first.
 * createRequest then builds a pages request whose response fills the ListDataSource that the
 * grid's DelegatingAdapter reads. Pull-to-refresh calls performRequest(false), and finishRequest
 * and cancelRequest stop the spinner before deferring to the base class. A tap puts the flyer and
 * the chosen page into an OK result and finishes the activity.
 */
package com.torlerex.android.flyers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.AppConfiguration;
import com.torlerex.android.ContentFetchingFragment;
import com.torlerex.android.R;
import com.torlerex.android.TrackingAdListener;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.ListDataSource;
import com.torlerex.android.views.HeaderGridView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class FlyerThumbsFragment extends ContentFetchingFragment {

    private final static String THUMBS_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private HeaderGridView gridView;

    private SwipeRefreshLayout swipeLayout;

    private boolean enableBannerAd = true;
    /**
     * Set true only by a successful response. An error leaves it unchanged, so the spinner is
     * shown again the next time the view is created.
     */
    private boolean loaded;

    private ListDataSource<FlyerPage> dataSource = new ListDataSource<FlyerPage>();

    private Flyer flyer;

    public FlyerThumbsFragment() {
        // Keeping the fragment object across configuration changes keeps flyer, dataSource and
        // loaded, so a recreated view can reuse already loaded pages.
        setRetainInstance(true);
    }

    public Flyer getFlyer() {
        return flyer;
    }

    public void setFlyer(Flyer flyer) {
        this.flyer = flyer;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before the header is built, so the configuration decides whether a banner exists at
        // all. The field's current value, true at first, is the default.
        loadConfiguration();

        View root = inflater.inflate(R.layout.fragment_flyer_thumbs, container, false);
        if (root == null) {
            return null;
        }

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
        // The spinner starts on only until the first successful load.
        if (!loaded) {
            swipeLayout.setRefreshing(true);
        }
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                performRequest(false);
            }
        });

        gridView = (HeaderGridView) root.findViewById(R.id.thumbs_grid);

        if (enableBannerAd) {
            // Banner ad
            final AdView adView = new AdView(getActivity());
            adView.setAdUnitId(THUMBS_AD_UNIT_ID);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdListener(new TrackingAdListener("flyer_thumbnails"));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.ad_height));
            adView.setLayoutParams(params);
            // The banner is added as a non-selectable header before setAdapter, so grid positions
            // count header cells ahead of the pages.
            gridView.addHeaderView(adView, null, false);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        FlyerThumbsViewFactory factory = new FlyerThumbsViewFactory(getActivity());
        gridView.setAdapter(new DelegatingAdapter(dataSource, factory));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each header is treated as filling a whole row of numColumns cells. For example,
                // with 3 columns and one header, positions 0 to 2 belong to the header, and
                // position 5 becomes page index 2.
                if (position >= gridView.getNumColumns() * gridView.getHeaderViewCount()) {
                    position -= gridView.getNumColumns() * gridView.getHeaderViewCount();
                    // Positions beyond the page count are ignored, so only real pages produce a
                    // result.
                    if (position < dataSource.getCount()) {
                        FlyerPage pageToView = dataSource.getItem(position);

                        Intent resultData = new Intent();
                        resultData.putExtra("flyer", flyer);
                        resultData.putExtra("flyer_page", pageToView);

                        getActivity().setResult(Activity.RESULT_OK, resultData);
                        getActivity().finish();
                    }
                }
            }
        });

        return root;
    }

    private void loadConfiguration() {
        enableBannerAd = AppConfiguration.getBoolean("enable_flyer_thumbnails_banner_ad", enableBannerAd);
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views, so the reference to the destroyed grid is
        // dropped here.
        gridView = null;
        super.onDestroyView();
    }

    @Override
    protected APIRequest createRequest(boolean manualRefresh) {
        // With no flyer or no flyer URL, no request is built.
        if (flyer == null || flyer.getUrl() == null) {
            return null;
        }

        return API.flyerPagesRequest(flyer, new Response.Listener<Flyer>() {
            @Override
            public void onResponse(Flyer response) {
                // A null response or null page list becomes an empty list. The grid then shows
                // nothing, yet the flyer still counts as loaded.
                if (response != null && response.getPages() != null) {
                    dataSource.setList(response.getPages());
                } else {
                    dataSource.setList(new ArrayList<FlyerPage>());
                }
                loaded = true;
                finishRequest();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                API.handleError(getActivity(), error);
                finishRequest();
            }
        });
    }

    @Override
    public void finishRequest() {
        // Uses swipeLayout, which onCreateView assigns, so this expects the view to have been
        // created.
        swipeLayout.setRefreshing(false);
        super.finishRequest();
    }

    @Override
    public void cancelRequest() {
        swipeLayout.setRefreshing(false);
        super.cancelRequest();
    }
}
