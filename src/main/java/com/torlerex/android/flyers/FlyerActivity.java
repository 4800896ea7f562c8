/*
 * Hosts the flyer fragment declared in the layout and adds action bar behaviour around it: up
 * navigation, sharing and a page picker. The fragment is looked up once in onCreate and supplies
 * the flyer for getFlyer, the share text and the store used for up navigation. The page picker is
 * started for result, and onActivityResult moves the fragment to the returned page and index.
 * shareFlyer builds a link from the flyer's share URL, adding the signed-in user's share token
 * when one exists, and offers it through the system chooser.
 */
package com.torlerex.android.flyers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.torlerex.android.Analytics;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.model.Session;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.stores.StoreActivity;

public class FlyerActivity extends AppCompatActivity {

    public static final String EXTRA_FLYER = "flyer";

    public static final String EXTRA_FLYER_PAGE_INDEX = "flyer_page";

    public static final String EXTRA_FLYER_PAGE = "flyer_page";

    /**
     * Boolean extra; when true, up navigation returns to the store screen instead of the manifest
     * parent.
     */
    public static final String CAME_FROM_STORE = "cameFromStore";

    private FlyerFragment flyerFragment;

    public Flyer getFlyer() {
        // Returns null when the fragment has not been found, such as before onCreate runs.
        return flyerFragment == null ? null : flyerFragment.getFlyer();
    }

    public FlyerFragment getFlyerFragment() {
        return flyerFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flyer);
        setupActionBar();
        FragmentManager fm = getSupportFragmentManager();
        // The fragment comes from the layout, so it is found here rather than created; the menu,
        // share and result handling all depend on this lookup.
        flyerFragment = (FlyerFragment) fm.findFragmentById(R.id.fragment);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_flyer));
            actionBar.setLogo(R.drawable.ic_menu_logo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.flyer, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so an OK result from any activity started for result is
        // handled here; canceled results change nothing.
        if (resultCode == RESULT_OK) {
            FlyerPage flyerPage = data.getParcelableExtra(EXTRA_FLYER_PAGE);
            if (flyerPage != null) {
                flyerFragment.setCurrentFlyerPage(flyerPage);
            }
            // Runs after the page is applied, whether or not a page came back; -1 is passed when
            // no index extra is present.
            flyerFragment.setCurrentPageIndex(data.getIntExtra(EXTRA_FLYER_PAGE_INDEX, -1));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home: {

                if(this.getIntent().getBooleanExtra(CAME_FROM_STORE, false)) {
                    Intent intent = new Intent(this, StoreActivity.class);
                    intent.putExtra("store", flyerFragment.getFlyer().getStore());
                    // CLEAR_TOP removes the activities above an existing store screen in the task
                    // instead of stacking a new copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent intent = NavUtils.getParentActivityIntent(this);
                    // Passes the ads drawer item id to the parent screen under the selectedItemId
                    // key.
                    intent.putExtra("selectedItemId", NavigationDrawer.ADS_ID);
                    NavUtils.navigateUpTo(this, intent);
                }
                result = true;
                break;
            }
            case R.id.action_flyer_share: {
                shareFlyer();
                result = true;
                break;
            }
            case R.id.action_flyer_pages: {
                Intent intent = new Intent(this, FlyerThumbsActivity.class);
                intent.putExtra(EXTRA_FLYER, getFlyer());
                // Started for result with request code 0; the chosen page comes back through
                // onActivityResult.
                startActivityForResult(intent, 0);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    public void shareFlyer() {
        // The event is logged even when there is no flyer or share URL and nothing is shared.
        Analytics.trackEvent("ui_action", "button_press", "flyer_share");
        Flyer flyer = getFlyer();
        if (flyer != null && flyer.getShareURL() != null) {
            Uri.Builder builder = Uri.parse(flyer.getShareURL().toString()).buildUpon();
            Session session = BlackFridayApplication.getInstance().getSession();

            if (session.isSignedIn() && session.getProfile() != null &&
                    session.getProfile().getShareToken() != null) {
                // For a signed-in user whose profile has a share token, the token is added to the
                // shared link as the user query parameter.
                builder.appendQueryParameter("user", session.getProfile().getShareToken());
            }

            ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
            intentBuilder.setSubject(getFlyer().getTitle());
            intentBuilder.setText(builder.build().toString());
            intentBuilder.setType("text/plain");
            intentBuilder.setChooserTitle(getString(R.string.title_share_chooser));
            intentBuilder.startChooser();
        }
    }

}
