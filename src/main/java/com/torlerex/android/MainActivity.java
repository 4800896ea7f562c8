/*
 * Serves as the single host activity: it starts crash reporting, Tag Manager and push
 * notifications, then lays out a drawer whose NavigationDrawer controller lives in a static field
 * and is rebound to each new activity instance. The main content is one NavigationFragment under a
 * fixed tag. showFragment swaps that fragment and lets the new one configure the activity,
 * including installing a SearchDelegate that the action bar search view forwards queries to. Every
 * incoming intent, the launch intent included, is routed to a drawer item, the sign-in screen or
 * the deep-link handler.
 */
package com.torlerex.android;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.torlerex.android.model.Session;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.notifications.NotificationHandler;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /** The fragment tag of the current fragment. */
    private static final String MAIN_FRAGMENT_TAG = "main_fragment";
    private static final String TAG = "MainActivity";

    // Container Id from server that need to match the id with an actual container. Google Tag Manager Container is used to define
    // various configuration that needs to be accessed from the app.
    private static final String TAGS_CONTAINER_ID = "GTM-XXXXXXX";

    /** Instance of the navigation drawer. */
    private static NavigationDrawer navigationDrawer;
    /**
     * True from onCreate or onResume until onPause; while it is false, showFragment does nothing
     * and returns false.
     */
    private static boolean isRunning;

    /** Navigation drawer's layout. */
    private DrawerLayout drawerLayout;
    private SearchDelegate searchDelegate;
    /**
     * Set by the search item's expand and collapse callbacks; query text changes reach the
     * delegate only while it is true.
     */
    private boolean searchExpanded = false;

    /**
     * The alerts name doubles as the tag key sent to OneSignal.
     */
    public enum PUSH_CATEGORY {
        alerts,
    }

    public static NavigationDrawer getNavigationDrawer() {
        return navigationDrawer;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public SearchDelegate getSearchDelegate() {
        return searchDelegate;
    }

    public void setSearchDelegate(SearchDelegate searchDelegate) {
        this.searchDelegate = searchDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate" + (savedInstanceState == null ? "" : " with instance state"));
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Initialize Tag Manager.
        initializeTagManager();

        // Initialize OneSignal.
        initializeNotifications();

        setContentView(R.layout.activity_main);
        isRunning = true;

        // Find the drawer layout.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // After recreation the fragment manager has already restored the tagged fragment, so it is
        // reconfigured against this new activity; on a first launch nothing is found and nothing
        // happens.
        setupFragment(getCurrentFragment());

        // Create navigation drawer.
        if (navigationDrawer == null) {
            // The drawer controller outlives activity instances; a later onCreate only rebinds it
            // to this activity and its saved state.
            Log.v(TAG, "Create navigation drawer");
            navigationDrawer = new NavigationDrawer(this, savedInstanceState);
        } else {
            navigationDrawer.setActivity(this, savedInstanceState);
        }

        setupActionBar();

        // Fetch profile data from user when the main activity is launched.
        Session session = ((BlackFridayApplication) getApplication()).getSession();

        // The profile refresh runs only for a signed-in session, with no callbacks.
        if (session.isSignedIn()) {
            session.fetchProfile(null, null);
        }

        // Handle the launch intent.
        onNewIntent(getIntent());
    }

    private void initializeNotifications() {
        OneSignal.init(this, "YOUR_GCM_SENDER_ID", "YOUR_ONESIGNAL_APP_ID", new NotificationHandler(this));
        OneSignal.enableNotificationsWhenActive(true);

        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                // Tags arrive asynchronously. The alerts tag is written with value "1" only when
                // the device has none, so an existing value is never overwritten.
                if (tags.isNull(PUSH_CATEGORY.alerts.toString())) {
                    OneSignal.sendTag(PUSH_CATEGORY.alerts.toString(), "1");
                }
            }
        });
    }

    private void initializeTagManager() {
        TagManager tagManager = TagManager.getInstance(this);
        tagManager.setVerboseLoggingEnabled(true);

        // Prefers a freshly fetched container but falls back to the bundled gtm_default_container
        // resource.
        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(
                TAGS_CONTAINER_ID,
                R.raw.gtm_default_container);
        // Hand the container holder to the configuration, waiting at most 2 seconds.
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is passed on whatever its load status; AppConfiguration checks the
                // status itself.
                AppConfiguration.setContainerHolder(containerHolder);
            }
        }, 2, TimeUnit.SECONDS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OneSignal.onPaused();
        AppEventsLogger.deactivateApp(this);
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        OneSignal.onResumed();
        AppEventsLogger.activateApp(this);
        // When Play services are unavailable, the platform's resolution dialog, if one exists, is
        // shown on every resume until the status becomes SUCCESS.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (statusCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
        isRunning = true;

        // Rebinds the drawer without saved state, since any restore already happened in onCreate.
        navigationDrawer.setActivity(this, null);
        NavigationFragment currentFragment = (NavigationFragment)getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (currentFragment == null) {
            // Nothing is on screen yet, so the flyers item is shown.
            navigationDrawer.showItemWithId(NavigationDrawer.ADS_ID);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds this activity so the static drawer keeps no reference to a destroyed instance.
        navigationDrawer.setActivity(null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        // If needed to switch to a new menu item/fragment, from an intent passed with the selectedItemId extra,
        // switch to the appropriate fragment.
        int navigationItemId = intent.getIntExtra("selectedItemId", -1);
        // Extras are checked in order: a selectedItemId other than -1 wins, then a true showSignIn
        // flag, and only then is an ACTION_VIEW intent with a data string handled as a deep link.
        // Any other intent is ignored.
        if (navigationItemId != -1) {
            navigationDrawer.pushItemWithId(navigationItemId);
        } else if (intent.getBooleanExtra("showSignIn", false)) {
            navigationDrawer.showSignIn();
        } else {
            // Handle deep linking.
            String intentActionString = intent.getAction();
            String intentUrlString = intent.getDataString();
            if (Intent.ACTION_VIEW.equals(intentActionString) && (intentUrlString != null)) {
                URLHandler.handleURL(this, intentUrlString);
            }
        }
    }

    private void setupActionBar() {
        ActionBar actionBar =  getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setLogo(R.drawable.ic_menu_logo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drawer state is saved alongside the activity's and returns through the
        // savedInstanceState passed to the drawer in onCreate.
        navigationDrawer.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance at every item; only items it does not handle reach the
        // default handling.
        return navigationDrawer.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        navigationDrawer.getDrawerToggle().syncState();
    }

    @Override
    public void onBackPressed() {
        // If the navigation drawer can't go back, pass the request
        // along to the default onBackPressed implementation (i.e. finish the activity)
        if (!navigationDrawer.goBack()) {
            super.onBackPressed();
        }
    }

    public void setupInlineSearch(Menu menu) {
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        setupSearch(menu, searchManager);
    }

    private void restoreSearchDelegateData(SearchDelegate searchDelegate) {
        // Restores the delegate's data only if a search actually ran; a null delegate, or one that
        // was never searched, is left alone.
        if (searchDelegate != null && searchDelegate.hasSearched()) {
            searchDelegate.restoreDataOnSearchCancel();
        }
    }

    private void performDelegateSearchOrRestore(String newText) {
        SearchDelegate searchDelegate = getSearchDelegate();
        if (searchDelegate != null) {
            // Empty text after a search restores the data, non-empty text runs a search, and empty
            // text before any search does nothing. For example, typing "tv" searches, and clearing
            // back to "" restores the data.
            if (newText.isEmpty() && searchDelegate.hasSearched()) {
                searchDelegate.restoreDataOnSearchCancel();
            } else if (!newText.isEmpty()){
                searchDelegate.performSearch(newText);
            }
        }
    }

    private void setupSearch(Menu menu, SearchManager searchManager) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            final SearchView searchView = (SearchView)searchItem.getActionView();
            if (searchView != null) {
                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        searchView.setIconified(true);
                        // The current fragment must have installed a search delegate before the
                        // item expands, because its hint is read without a null check.
                        searchView.setQueryHint(getSearchDelegate().getHint());
                        getSupportActionBar().setIcon(R.drawable.ic_menu_logo);
                        searchExpanded = true;
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing restores the data from any earlier search, so leaving search
                        // mode never keeps results filtered.
                        restoreSearchDelegateData(getSearchDelegate());
                        searchView.setIconified(false);
                        searchExpanded = false;
                        return true;
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        performDelegateSearchOrRestore(query);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only after a submit; the text-change path leaves
                        // it alone.
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Text changes arriving while the item is collapsed are ignored.
                        if (searchExpanded) {
                            performDelegateSearchOrRestore(newText);
                        }
                        return true;
                    }
                });

                SearchableInfo searchInfo = searchManager.getSearchableInfo(getComponentName());
                searchView.setSearchableInfo(searchInfo);
            }
        }
    }

    /**
     * Replaces the main fragment with the given new fragment.
     *
     * @param fragment A subclass of NavigationFragment
     * @return Whether the fragment was shown.
     */
    public boolean showFragment(NavigationFragment fragment) {
        boolean fragmentShown = false;
        if (isRunning && fragment != null) {
            // Perform the fragment transaction
            FragmentManager fm = getSupportFragmentManager();
            Fragment main = fm.findFragmentById(R.id.content_frame);

            // Showing a fragment of the same class as the one already in the frame commits nothing
            // but still reports success; the passed instance is discarded.
            if (main != null && main.getClass().equals(fragment.getClass())) {
                Log.d(TAG, "Show current fragment " + fragment.getClass().toString());
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, fragment, MAIN_FRAGMENT_TAG);
                ft.commit();
                // commit is asynchronous, so the fragment may not be attached yet when
                // configureInActivity runs.
                setupFragment(fragment);

                Log.d(TAG, "Show new fragment " + fragment.getClass().toString());
            }

            fragmentShown = true;
        }
        return fragmentShown;
    }

    private void setupFragment(NavigationFragment fragment) {
        if (fragment != null) {
            // Clearing first drops the old fragment's delegate, so a fragment that never sets one
            // cannot inherit it.
            setSearchDelegate(null);
            fragment.configureInActivity(this);
        }
    }

    @Nullable
    public NavigationFragment getCurrentFragment() {
        // Returns null until a fragment has been shown or restored under the main tag.
        return (NavigationFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
    }
}
