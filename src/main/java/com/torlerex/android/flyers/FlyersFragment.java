/*
 * Shows flyers as a grid that loads one page from the API, lets the user re-sort it, and places a
 * sign-up notice and an optional banner ad above it. The request starts in onCreate, before any
 * view exists. Its listener keeps the server's order in flyersByPopular, and sort() pushes a
 * sorted copy into the shared FlyersDataSource that the grid's DelegatingAdapter reads. The
 * instance is retained across configuration changes, so view fields are set in onCreateView,
 * cleared in onDestroyView, and checked for null in callbacks. The chosen sort order and the time
 * the notice was closed persist in the activity's private preferences.
 */
package com.torlerex.android.flyers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.AppConfiguration;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.ads.BannerAd;
import com.torlerex.android.ads.BannerAdFactory;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyersPage;
import com.torlerex.android.model.Session;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.views.HeaderGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FlyersFragment extends NavigationFragment
        implements AppConfiguration.NewConfigurationListener {
    /**
     * Page size for the one request made; only page 0 is ever asked for.
     */
    private static final int PAGE_SIZE = 500;

    private static final String SORT_ORDER_KEY = "flyersSortOrder";
    private static final String NOTICE_CLOSE_DATE_KEY = "noticeCloseDate";
    /**
     * 86,400,000 ms; a closed notice stays hidden while less than this has passed since the stored
     * close time.
     */
    private static final long NOTICE_SHOW_INTERVAL = 1000 * 60 * 60 * 24; // 1 day

    private HeaderGridView gridView;
    private RelativeLayout noticeLayout;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Fallback for the remote flag: each read passes the current value, so a missing key keeps the
     * last known setting.
     */
    private boolean enableBannerAd = true;
    private BannerAd bannerAd;

    private FlyersDataSource dataSource;
    private SortOrder sortOrder = SortOrder.Popular;
    /**
     * Flyers in the order the server returned them, which is the Popular order; it is never sorted
     * in place, so any order can be rebuilt from it.
     */
    private List<Flyer> flyersByPopular;

    /**
     * Ordinals are what gets stored under SORT_ORDER_KEY, so reordering or inserting constants
     * changes the meaning of saved preferences.
     */
    public enum SortOrder {Newest, Popular, Alphabetical}

    public FlyersFragment() {
        // The fragment outlives activity recreation, so dataSource, flyersByPopular and the
        // inherited request state survive while the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void configureInActivity(MainActivity activity) {
        activity.getSupportActionBar().setTitle(R.string.title_fragment_flyers);

        // Created only once, so the retained fragment keeps its loaded flyers when the activity is
        // recreated.
        if (dataSource == null) {
            dataSource = new FlyersDataSource(activity);
        }

        // load preferences
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Reads the stored ordinal; with nothing stored, index 0 selects Newest, replacing the
        // field's initial Popular.
        sortOrder = SortOrder.values()[preferences.getInt(SORT_ORDER_KEY, 0)];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfiguration();
        // Starts loading before any view exists; buildGrid fills the data source, and the grid
        // reads it once its adapter is attached.
        performRequest(false);
    }

    private void loadConfiguration() {
        enableBannerAd = AppConfiguration.getBoolean("enable_flyers_banner_ad", enableBannerAd);
        // Paired with the removal in onDestroy.
        AppConfiguration.addNewConfigurationListener(this);
    }

    @Override
    public void onNewConfiguration() {
        enableBannerAd = AppConfiguration.getBoolean("enable_flyers_banner_ad", enableBannerAd);
        // May run before onCreateView; showBannerAd and hideBannerAd do nothing while gridView is
        // null, and onCreateView applies the flag again.
        if (enableBannerAd) {
            showBannerAd();
        } else {
            hideBannerAd();
        }
    }

    @Override
    public void onDestroy() {
        AppConfiguration.removeNewConfigurationListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // select the corresponding item for sort order
        inflater.inflate(R.menu.flyers, menu);
        // Checks the item that matches the restored sortOrder.
        switch (sortOrder) {
            case Newest:
                menu.findItem(R.id.menuSortNewest).setChecked(true);
                break;
            case Popular:
                menu.findItem(R.id.menuSortPopular).setChecked(true);
                break;
            case Alphabetical:
                menu.findItem(R.id.menuSortAlphabetical).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Each sort item checks itself, records the order and re-sorts; sort() also saves the
        // order.
        if (item.getItemId() == R.id.menuSortNewest) {
            item.setChecked(true);
            sortOrder = SortOrder.Newest;
            sort();
            handled = true;
        } else if (item.getItemId() == R.id.menuSortPopular) {
            item.setChecked(true);
            sortOrder = SortOrder.Popular;
            sort();
            handled = true;
        } else if (item.getItemId() == R.id.menuSortAlphabetical) {
            item.setChecked(true);
            sortOrder = SortOrder.Alphabetical;
            sort();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void performRequest(boolean force) {
        // currentRequest and loaded are inherited; a non-forced call while a request is recorded
        // and data has loaded returns early, otherwise the old request is cancelled before the
        // base class starts another.
        if (currentRequest != null) {
            if (!force && loaded) {
                return;
            }
            currentRequest.cancel();
        }
        super.performRequest(force);
    }

    @Override
    protected APIRequest createRequest(boolean force) {
        // Both listeners end with finishRequest, so the spinner stops whether the call succeeds,
        // returns null or fails.
        return API.flyersPageRequest(0, PAGE_SIZE,
                new Response.Listener<FlyersPage>() {
                    @Override
                    public void onResponse(final FlyersPage response) {
                        // A null body skips the grid update and leaves loaded unchanged.
                        if (response != null) {
                            buildGrid(response);
                        }
                        finishRequest();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        API.handleError(getActivity(), error);
                        finishRequest();
                    }
                });

    }

    @Override
    protected void finishRequest() {
        // Null after onDestroyView, since a response can arrive once the view is gone.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        super.finishRequest();
    }

    @Override
    public void cancelRequest() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        super.finishRequest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_flyers, container, false);

        if (result != null) {
            // create view buckets and configure
            final TextView comingSoonTextView =
                    (TextView)result.findViewById(R.id.comingSoonTextView);
            final TextView signUpTextView =
                    (TextView)result.findViewById(R.id.signUpTextView);
            final ImageButton closeButton =
                    (ImageButton)result.findViewById(R.id.closeNoticeButton);

            // from the third week of November on, show the generic notice
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            // DAY_OF_WEEK_IN_MONTH is 3 for days 15 to 21, so the generic text shows from the 15th
            // of November through December; earlier dates show the coming-soon text with the
            // current year.
            if ((month == Calendar.NOVEMBER && day >= 3) || month > Calendar.NOVEMBER) {
                comingSoonTextView.setText("NEVER MISS A DEAL!");
                signUpTextView.setText("Sign up to get alerts when Black Friday Ads are available.");
            } else {
                comingSoonTextView.setText(year + " ADS ARE COMING SOON!");
                signUpTextView.setText("Sign up to get alerts when Black Friday " + year + " Ads are available.");
            }

            noticeLayout = (RelativeLayout) result.findViewById(R.id.noticeLayout);
            noticeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performNoticeAction();
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSignUpNotice();
                }
            });

            // configure swipe to refresh
            swipeLayout = (SwipeRefreshLayout) result.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeResources(R.color.bf_blue,
                    R.color.price_green, R.color.bf_blue, R.color.price_green);
            // Shows the spinner while the request started in onCreate is outstanding; a view
            // recreated after loading skips it.
            if (!loaded) {
                swipeLayout.setRefreshing(true);
            }
            swipeLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Non-forced, so performRequest's early return applies once data has
                            // loaded.
                            performRequest(false);
                        }
                    });

            // prepare the grid view
            gridView = (HeaderGridView) result.findViewById(R.id.flyers_grid);
            FlyersViewFactoryMarshaller viewFactory =
                    new FlyersViewFactoryMarshaller(getActivity(), dataSource);
            gridView.setAdapter(new DelegatingAdapter(dataSource, viewFactory));

            // prepare the ad view
            bannerAd = BannerAdFactory.createFromAppConfig(BannerAdFactory.Placement.Flyers, getContext(), null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.ad_height));
            bannerAd.view().setLayoutParams(layoutParams);
            if (enableBannerAd) {
                showBannerAd();
            } else {
                hideBannerAd();
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
                    // The arithmetic treats each header as a full row: with 3 columns and the
                    // banner header, positions 0 to 2 are the header and position 5 maps to data
                    // index 2.
                    if (position >= gridView.getNumColumns() * gridView.getHeaderViewCount()) {
                        int index = position - gridView.getNumColumns() * gridView.getHeaderViewCount();
                        if (index < dataSource.getCount()) {
                            Object o = dataSource.getItem(index);
                            // Only Flyer items open the detail screen; items of other types, such
                            // as native ads, are ignored.
                            if (o instanceof Flyer) {
                                final Flyer flyer = (Flyer) o;
                                Intent intent = new Intent(getActivity(), FlyerActivity.class);
                                intent.putExtra("flyer", flyer);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });

            ViewTreeObserver viewTreeObserver = noticeLayout.getViewTreeObserver();
            // Runs once after the first layout, when the notice has a measured height: it pads the
            // grid to leave room, may then hide the notice, and removes itself.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (noticeLayout != null) {
                        updateGridViewPadding(noticeLayout.getMeasuredHeight());
                        updateSignUpNotice();
                        ViewTreeObserver viewTreeObserver = noticeLayout.getViewTreeObserver();
                        // The removal method was renamed in API 16; the older name is used below
                        // that level.
                        if (Build.VERSION.SDK_INT >= 16) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                        } else {
                            viewTreeObserver.removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });

        }

        return result;
    }

    private void showBannerAd() {
        if (gridView != null) {
            // Adds the header only if none is present, so repeated calls do not stack banners; the
            // adapter is detached while the header changes and a fresh one attached after.
            if (gridView.getHeaderViewCount() == 0) {
                gridView.setAdapter(null);
                gridView.addHeaderView(bannerAd.view(), null, false);
                FlyersViewFactoryMarshaller viewFactory =
                        new FlyersViewFactoryMarshaller(getActivity(), dataSource);
                gridView.setAdapter(new DelegatingAdapter(dataSource, viewFactory));
            }
            // Loads an ad each time the banner is shown, including on every config update that
            // keeps the flag on.
            bannerAd.load(null);
            bannerAd.view().setVisibility(View.VISIBLE);
        }
    }

    private void hideBannerAd() {
        if (gridView != null) {
            // Removes the header only when one exists; the banner view is hidden either way.
            if (gridView.getHeaderViewCount() > 0) {
                gridView.setAdapter(null);
                gridView.removeHeaderView(bannerAd.view());
                FlyersViewFactoryMarshaller viewFactory =
                        new FlyersViewFactoryMarshaller(getActivity(), dataSource);
                gridView.setAdapter(new DelegatingAdapter(dataSource, viewFactory));
            }
            bannerAd.view().setVisibility(View.GONE);
        }
    }

    private void updateGridViewPadding(int height) {
        // E.g. a 120 px notice with a 16 px gap gives a top padding of 136; passing 0 once the
        // notice is hidden leaves only the gap.
        final int top = height + (int) getResources().getDimension(R.dimen.flyers_padding_top);
        int bottom = (int) getResources().getDimension(R.dimen.flyers_padding_bottom);

        gridView.setPadding(0, top, 0, bottom);
        Handler handler = new Handler();
        // Posted to run after the padding change; only a grid still at its first item is scrolled,
        // so a user who has scrolled away is not moved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gridView.getFirstVisiblePosition() == 0) {
                    gridView.smoothScrollToPositionFromTop(0, top, 250);
                }
            }
        });
    }

    private void updateSignUpNotice() {
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // With no stored close time this is 0, so the difference is far over a day and the notice
        // stays visible unless the user is subscribed.
        long closeDate = preferences.getLong(NOTICE_CLOSE_DATE_KEY, 0);
        long currentDate = new Date().getTime();

        BlackFridayApplication app = BlackFridayApplication.getInstance();
        Session session = app.getSession();
        boolean isSubscribed =
                session != null &&
                        session.getProfile() != null &&
                        session.getProfile().isSubscribed();

        // A notice closed 2 hours ago gives 7,200,000 ms, under the interval, so it is hidden and
        // the padding drops back to the gap.
        if (isSubscribed || (currentDate - closeDate < NOTICE_SHOW_INTERVAL)) {
            noticeLayout.setVisibility(View.GONE);
            updateGridViewPadding(0);
        }
    }

    private void closeSignUpNotice() {
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // Stores the time that updateSignUpNotice compares against when the view is created again.
        preferencesEditor.putLong(NOTICE_CLOSE_DATE_KEY, new Date().getTime());
        preferencesEditor.apply();
        noticeLayout.setVisibility(View.GONE);
        updateGridViewPadding(0);
    }

    private void performNoticeAction() {
        BlackFridayApplication app = BlackFridayApplication.getInstance();
        Session session = app.getSession();
        NavigationDrawer navDrawer = MainActivity.getNavigationDrawer();
        // Signed-in users go to their profile, the rest to sign in.
        if (session != null && session.isSignedIn()) {
            navDrawer.showProfile();
        } else {
            navDrawer.showSignIn();
        }
    }

    @Override
    public void onDestroyView() {
        // The retained fragment must not keep views after they are destroyed; later callbacks
        // check these for null.
        noticeLayout = null;
        gridView = null;
        swipeLayout = null;
        super.onDestroyView();
    }

    private void buildGrid(FlyersPage result) {
        // Marks data as present, so later non-forced requests return early and a recreated view
        // skips the spinner.
        loaded = true;
        flyersByPopular = result.getFlyers();
        dataSource.setFlyers(flyersByPopular);
        sort();
    }

    private void sort() {
        // Does nothing before the first response; a menu choice made earlier only updates
        // sortOrder, which buildGrid applies later.
        if (flyersByPopular != null) {
            Comparator<Flyer> comparator = null;
            switch (sortOrder) {
                case Newest:
                    comparator = new NewestComparator();
                    break;
                case Alphabetical:
                    comparator = new AlphabeticalComparator();
                    break;
                // Popular uses no comparator and keeps the server order.
                default:
                    break;
            }

            // A copy is sorted so flyersByPopular stays in server order for a later switch back to
            // Popular.
            List<Flyer> sortedFlyers = new ArrayList<>(flyersByPopular);
            if (comparator != null) {
                Collections.sort(sortedFlyers, comparator);
            }

            dataSource.setFlyers(sortedFlyers);

            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // Saves the ordinal that configureInActivity reads back.
                preferencesEditor.putInt(SORT_ORDER_KEY, sortOrder.ordinal());
                preferencesEditor.apply();
            }

            // the view may already be destroyed when a response arrives
            if (gridView != null) {
                // Returns to the top so the new order is seen from its start.
                gridView.smoothScrollToPosition(0);
            }
        }
    }

    private class AlphabeticalComparator implements Comparator<Flyer> {
        @Override
        public int compare(Flyer item1, Flyer item2) {
            final String store1Title = item1.getStore().getTitle();
            final String store2Title = item2.getStore().getTitle();
            // Case-insensitive by store title, with a null title placed before any non-null one;
            // getStore() must not return null.
            return store1Title == null && store2Title == null ? 0 :
                    store1Title == null ? -1 :
                            store2Title == null ? 1 :
                                    store1Title.compareToIgnoreCase(store2Title);
        }
    }

    private class NewestComparator implements Comparator<Flyer> {
        @Override
        public int compare(Flyer item1, Flyer item2) {
            Date date1 = item1.getReleasedOn();
            Date date2 = item2.getReleasedOn();
            // Newest first by reversing the comparison; flyers without a release date go after all
            // dated ones.
            return date1 == null && date2 == null ? 0 :
                    date2 == null ? -1 :
                            date1 == null ? 1 :
                                    date2.compareTo(date1);
        }
    }
}
