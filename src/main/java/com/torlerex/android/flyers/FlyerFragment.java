/*
 * Shows a flyer's pages in a swipeable pager with optional arrow buttons, a page indicator, a
 * banner ad, and a deals screen or interstitial ad at set page steps. The page list comes from the
 * content-fetching base class: createRequest's success listener passes the result to
 * buildFlyerPages, which fills the shared ListDataSource that the pager adapter reads, and
 * initializeView then picks the starting page. Swipes, arrow taps and the public setters all end
 * in onPageSelected, the one place that moves currentPageIndex and currentFlyerPage and updates
 * the pager, indicator and banner. The fragment is retained, so the data source, flags and index
 * outlive each view hierarchy built in onCreateView.
 */
package com.torlerex.android.flyers;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.AppConfiguration;
import com.torlerex.android.ContentFetchingFragment;
import com.torlerex.android.R;
import com.torlerex.android.TrackingAdListener;
import com.torlerex.android.ads.BannerAd;
import com.torlerex.android.ads.BannerAdFactory;
import com.torlerex.android.deals.DealsActivity;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.util.ListDataSource;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class FlyerFragment extends ContentFetchingFragment {
    private static final String TAG = "FlyerFragment";

    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String CURRENT_PAGE_INDEX = "current_page_index";

    private boolean enableInterstitial = false;
    private boolean enableDeals = true;
    private boolean enableBannerAd = true;
    private int interstitialFirstDisplayPage = 5;
    private int interstitialPageInterval = 20;
    private int dealsFirstDisplayPage = 5;
    private int dealsPageInterval = 20;

    private InterstitialAd interstitial;
    private BannerAd bannerAd;
    private SwipeRefreshLayout swipeLayout;
    private FlyerViewPager viewPager;
    private TextView pageIndicator;
    private View arrowView;

    private ListDataSource<FlyerPage> dataSource;
    private FlyerPage currentFlyerPage;
    /**
     * Index of the shown page; -1 means not yet known, so goToCurrentPage looks up
     * currentFlyerPage in the list instead.
     */
    private int currentPageIndex = -1;
    /**
     * Set only after a successful response, so a view rebuilt later can initialize at once instead
     * of showing the spinner.
     */
    private boolean loaded = false;

    private boolean enableFlyerArrows = false;
    private boolean enableFlyerSwipe = true;

    private Flyer flyer;

    public Flyer getFlyer() {
        return flyer;
    }

    public void setFlyer(Flyer flyer) {
        this.flyer = flyer;
    }

    public void setCurrentFlyerPage(FlyerPage flyerPage) {
        this.currentFlyerPage = flyerPage;
        // Resetting the index to -1 makes goToCurrentPage find this page's position in the list
        // rather than keep the old index.
        this.currentPageIndex = -1;
        goToCurrentPage();
    }

    public void setCurrentPageIndex(int pageIndex) {
        currentPageIndex = pageIndex;
        goToCurrentPage();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public FlyerViewPager getViewPager() {
        return viewPager;
    }

    public FlyerFragment() {
        this.dataSource = new ListDataSource<FlyerPage>();
        // Retention keeps the fetched pages and the current index across configuration changes;
        // only the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            flyer = intent.getParcelableExtra("flyer");
            currentFlyerPage = intent.getParcelableExtra("flyer_page");
            // This int read uses the same key as the parcelable page above; when that key holds no
            // int it yields -1, the sentinel that makes goToCurrentPage search by page.
            currentPageIndex = intent.getIntExtra("flyer_page", -1);
            Log.d(TAG, "Set current flyer page from intent");
        }
        // Runs after the intent reads, so a saved index wins over whatever the intent supplied.
        if (savedInstanceState != null) {
            currentPageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX, 0);
            Log.d(TAG, "Set current flyer page index from saved instance state (" + currentPageIndex + ")");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setupView, which reads the swipe, arrow and banner flags set here.
        loadConfiguration();
        View contentView = inflater.inflate(R.layout.fragment_flyer, container, false);

        if (contentView == null) {
            return null;
        }

        setupView(contentView);

        // When a retained fragment gets a new view after loading, nothing else would fill and
        // position the new pager, so it is done here.
        if (loaded) {
            initializeView();
        }

        if (enableInterstitial) {
            loadInterstitial();
        }

        return contentView;
    }

    private void setupView(View view) {
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.bf_blue,
                R.color.price_green,
                R.color.bf_blue,
                R.color.price_green);
        // The refresh spinner serves only as a loading indicator: it shows while pages are
        // missing, and pull-to-refresh itself is turned off on the next line.
        swipeLayout.setRefreshing(!loaded);
        swipeLayout.setEnabled(false);

        FrameLayout container = (FrameLayout) view.findViewById(R.id.ad_view_container);
        BannerAdFactory.Placement bannerAdPlacement;
        // Arrows with swipe off, arrows with swipe on, and no arrows each get their own banner
        // placement.
        if (enableFlyerArrows && !enableFlyerSwipe) {
            bannerAdPlacement = BannerAdFactory.Placement.FlyerArrowsNoSwipe;
        } else if (enableFlyerArrows) {
            bannerAdPlacement = BannerAdFactory.Placement.FlyerArrows;
        } else {
            bannerAdPlacement = BannerAdFactory.Placement.Flyer;
        }
        bannerAd = BannerAdFactory.createFromAppConfig(bannerAdPlacement, getContext(), null);
        container.addView(bannerAd.view());
        container.setVisibility(enableBannerAd ? View.VISIBLE : View.GONE);

        // Setup view pager
        viewPager = (FlyerViewPager) view.findViewById(R.id.flyer_pager);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pageIndex) {
                // Selection changes made from code land on currentPageIndex, so this check ignores
                // them and avoids re-entering onPageSelected. A user swipe moves exactly one step
                // from currentPageIndex, whichever page the pager reports.
                if (pageIndex != currentPageIndex) {
                    boolean isMovingForward = currentPageIndex < pageIndex;
                    if (isMovingForward) {
                        goToNextPage();
                    } else {
                        goToPreviousPage();
                    }
                }
            }
        });
        FlyerPagerAdapter pagerAdapter = new FlyerPagerAdapter(getActivity().getSupportFragmentManager(),
                dataSource);
        viewPager.setAdapter(pagerAdapter);
        // With swipe off, paging happens only through the arrow buttons.
        viewPager.setSwipeDisabled(!enableFlyerSwipe);

        // Setup page indicator and arrows
        if (enableFlyerArrows) {
            // With arrows on, the indicator inside the arrow bar stays visible; otherwise the
            // overlay indicator starts hidden and animatePageIndicator flashes it on each page
            // change.
            pageIndicator = (TextView) view.findViewById(R.id.page_indicator_arrows);
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator = (TextView) view.findViewById(R.id.page_indicator);
            pageIndicator.setVisibility(View.INVISIBLE);
        }

        ImageButton prevPageButton = (ImageButton) view.findViewById(R.id.prev_page);
        prevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousPage();
            }
        });
        ImageButton nextPageButton = (ImageButton) view.findViewById(R.id.next_page);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });
        arrowView = view.findViewById(R.id.arrows);
        // Arrows stay invisible, still taking space, until initializeView shows them once pages
        // exist.
        arrowView.setVisibility(!enableFlyerArrows ? View.GONE : View.INVISIBLE);
    }

    /**
     * Reads remote flags and page counts, using the current field values as defaults. A configured
     * zero is ignored and the earlier value kept, so the intervals used as divisors in
     * goToNextPage stay nonzero.
     */
    private void loadConfiguration() {
        enableFlyerSwipe = AppConfiguration.getBoolean("enable_flyer_swipe", enableFlyerSwipe);
        enableFlyerArrows = AppConfiguration.getBoolean("enable_flyer_arrows", enableFlyerArrows);
        enableDeals = AppConfiguration.getBoolean("enable_flyer_pages_deals", enableDeals);
        enableInterstitial = AppConfiguration.getBoolean("enable_flyer_pages_interstitial_v2", enableInterstitial);
        enableBannerAd = AppConfiguration.getBoolean("enable_flyer_pages_banner_ad", enableBannerAd);

        int firstDisplayPage = (int) AppConfiguration.getLong("deals_first_display_page", dealsFirstDisplayPage);
        if (firstDisplayPage != 0) {
            this.dealsFirstDisplayPage = firstDisplayPage;
        }

        int pageInterval = (int) AppConfiguration.getLong("deals_page_interval", dealsPageInterval);
        if (pageInterval != 0) {
            this.dealsPageInterval = pageInterval;
        }

        firstDisplayPage = (int) AppConfiguration.getLong("interstitial_first_display_page_v2",
                interstitialFirstDisplayPage);
        if (firstDisplayPage != 0) {
            this.interstitialFirstDisplayPage = firstDisplayPage;
        }

        pageInterval = (int) AppConfiguration.getLong("interstitial_page_interval", interstitialPageInterval);
        if (pageInterval != 0) {
            this.interstitialPageInterval = pageInterval;
        }
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views. Dropping these references avoids holding the
        // old hierarchy, and onPageSelected checks viewPager and pageIndicator for null. The old
        // adapter stops observing the retained pages.
        dataSource.unregisterDataSetObserver(((FlyerPagerAdapter) viewPager.getAdapter()).observer);
        viewPager = null;
        pageIndicator = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_PAGE_INDEX, currentPageIndex);
        Log.d(TAG, "Save current page index (" + currentPageIndex + ") to instance state");
        super.onSaveInstanceState(outState);
    }

    /**
     * Out-of-range indices are dropped, covering the step before the first page, the step past the
     * last, and a failed indexOf lookup.
     */
    public void onPageSelected(int pageIndex) {
        Log.d(TAG, "Select page " + pageIndex);
        if (pageIndex < 0 || pageIndex >= dataSource.getCount()) {
            return;
        }

        // The banner is reloaded on every accepted page change, targeted by the flyer's store
        // title.
        bannerAd.load(flyer.getStore().getTitle());

        currentPageIndex = pageIndex;
        currentFlyerPage = dataSource.getItem(pageIndex);
        if (viewPager != null) {
            viewPager.setCurrentItem(currentPageIndex);
        }

        swipeLayout.setRefreshing(false);

        if (pageIndicator != null) {
            // Shows a one-based page number; index 2 in a 10-page list reads "Page 3 of 10".
            pageIndicator.setText("Page " + (currentPageIndex + 1) + " of " + dataSource.getCount());
            animatePageIndicator();
        }
    }

    private void animatePageIndicator() {
        // With arrows on, the indicator is left fully visible.
        if (!enableFlyerArrows) {
            // Display page indicator for 2 seconds and then fade out
            pageIndicator.clearAnimation();
            pageIndicator.setVisibility(View.VISIBLE);

            long offset = 2000;
            long duration = 250;

            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(duration);
            anim.setStartOffset(offset);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An alpha animation does not keep its end state here, so the view is hidden
                    // explicitly once the fade ends.
                    pageIndicator.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            pageIndicator.startAnimation(anim);
        }
    }

    /**
     * A null response is ignored and keeps the current pages.
     */
    public void buildFlyerPages(Flyer flyer) {
        if (flyer == null) {
            return;
        }

        setFlyer(flyer);
        // The adapter shares this data source and refreshes through the observer it registered on
        // it.
        dataSource.setList(flyer.getPages());
        initializeView();

        Log.d(TAG, "Build flyer pages");
    }


    /**
     * Chooses the explicit index if one is set, else the position of currentFlyerPage, else 0. A
     * page missing from the list gives indexOf -1, which onPageSelected drops.
     */
    private void goToCurrentPage() {
        int currentPage = currentPageIndex;
        if (currentPage == -1) {
            if (currentFlyerPage != null && dataSource.getList() != null) {
                currentPage = dataSource.getList().indexOf(currentFlyerPage);
            } else {
                currentPage = 0;
            }
        }
        onPageSelected(currentPage);
    }

    private void goToPreviousPage() {
        onPageSelected(currentPageIndex - 1);
    }

    /**
     * Moves one page forward, then may show the deals screen or an interstitial. Deals are checked
     * first, so when both use the same numbers, as the defaults 5 and 20 do, the interstitial
     * appears only if deals are disabled. With those defaults, next indices 5, 25, 45 match.
     */
    private void goToNextPage() {
        int nextPageIndex = currentPageIndex + 1;
        onPageSelected(nextPageIndex);
        // Java's remainder keeps the sign of the dividend, so for an index before the first
        // display page, such as (2 - 5) % 20 = -3, no match occurs unless the gap is a multiple of
        // the interval.
        if (enableDeals && (nextPageIndex - dealsFirstDisplayPage) % dealsPageInterval == 0) {
            displayPromoDeals();
        } else if ((nextPageIndex - interstitialFirstDisplayPage) % interstitialPageInterval == 0) {
            displayInterstitial();
        }
    }

    /**
     * Builds one page fragment per list entry and discards off-screen ones, holding only the
     * shared data source.
     */
    private class FlyerPagerAdapter extends FragmentStatePagerAdapter {
        private ListDataSource<FlyerPage> dataSource;
        /**
         * Kept so onDestroyView can unregister it from the retained data source.
         */
        private DataSetObserver observer;

        public FlyerPagerAdapter(FragmentManager fragmentManager, ListDataSource<FlyerPage> dataSource) {
            super(fragmentManager);
            this.dataSource = dataSource;

            // Notify the adapter when the backing data set changes
            dataSource.registerDataSetObserver(observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Makes the pager re-read getCount and rebuild its pages when the list
                    // changes.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public Fragment getItem(int position) {
            FlyerPageFragment fragment;
            if (position >= 0 && position < dataSource.getCount()) {
                fragment = new FlyerPageFragment();
                // A new fragment is made for each call; the pager manager saves and restores its
                // state.
                fragment.setFlyerPage(dataSource.getItem(position));
            } else {
                // Null for positions outside the list; initializeView asks for no page of an empty
                // list.
                fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return dataSource.getCount();
        }
    }

    @Override
    protected APIRequest createRequest(boolean refresh) {
        // Without a flyer URL there is nothing to fetch, so no request is made.
        if (flyer == null || flyer.getUrl() == null) {
            return null;
        }

        return API.flyerPagesRequest(flyer,
                new Response.Listener<Flyer>() {
                    @Override
                    public void onResponse(Flyer response) {
                        buildFlyerPages(response);
                        // Set after the pages are built, so a later onCreateView finds both the
                        // data and the flag.
                        loaded = true;
                        finishRequest();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path stops the spinner through finishRequest but leaves loaded
                        // false.
                        API.handleError(getActivity(), error);
                        finishRequest();
                    }
                });
    }

    @Override
    public void finishRequest() {
        // Stops the loading spinner before the base class completes the request; cancelRequest
        // below does the same.
        swipeLayout.setRefreshing(false);
        super.finishRequest();
    }

    @Override
    public void cancelRequest() {
        swipeLayout.setRefreshing(false);
        super.cancelRequest();
    }

    public void initializeView() {
        // instantiateItem returns the fragment for the pager's current item, creating it if
        // needed, so its image can start loading.
        if (viewPager != null && dataSource.getCount() > 0) {
            FlyerPageFragment fragment = (FlyerPageFragment) viewPager.getAdapter()
                    .instantiateItem(viewPager, viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.loadImageIfNecessary();
            }
        }
        // Pages now exist, so arrows, if enabled, switch from invisible to visible.
        arrowView.setVisibility(!enableFlyerArrows ? View.GONE : View.VISIBLE);
        goToCurrentPage();
    }

    /**
     * Creates the ad once per fragment and requests a fresh one each call. The listener reloads
     * after each close, so the next interstitial is ready for the next matching page.
     */
    public void loadInterstitial() {
        if (interstitial == null) {
            interstitial = new InterstitialAd(getActivity());
            interstitial.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new TrackingAdListener("flyer_interstitial_v2") {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadInterstitial();
            }
        });
    }

    private void displayInterstitial() {
        // An ad that has not loaded yet is skipped silently; this page is not retried.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    private void displayPromoDeals() {
        // Gets the index onPageSelected just set and the total page count.
        Intent intent = new Intent(getActivity(), DealsActivity.class);
        intent.putExtra("page_index", currentPageIndex);
        intent.putExtra("page_total", dataSource.getCount());
        startActivityForResult(intent, 0);
    }
}
