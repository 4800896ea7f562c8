package com.torlerex.android.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.WishlistFragment;
import com.torlerex.android.about.AboutFragment;
import com.torlerex.android.articles.ArticlesFragment;
import com.torlerex.android.flyers.FlyersFragment;
import com.torlerex.android.login.ProfileFragment;
import com.torlerex.android.login.TourActivity;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.products.ProductsFragment;
import com.torlerex.android.stores.StoresFragment;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.util.ListDataSource;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Manages the navigation drawer for main activity. This controller class listens for changes in
 * session authorization state, and updates the UI as the content mixture changes.
 * Items of the navigation drawer represent top level content modules, which can be selected
 * to push a new instance of that module onto the stack.
 */
public class NavigationDrawer implements Session.EventListener {

    private static final String TAG = "NavigationDrawer";

    /**
     * These ids are looked up by indexOfItem and stored in saved state and in intent extras.
     * Changing a value breaks restoring those.
     */
    public static final int WISHLIST_ID = 7;
    public static final int STORES_ID = 4;
    public static final int ADS_ID = 2;
    public static final int DEALS_ID = 3;
    public static final int NEWS_ID = 6;
    public static final int ABOUT_ID = 8;

    /**
     * Bundle key for the saved selection; it has the same text as the intent extra key below.
     */
    private static final String SELECTED_ITEM_ID_KEY = "selectedItemId";

    public static final String EXTRA_SELECTED_ITEM_ID = "selectedItemId";
    public static final String SHOW_SIGN_IN = "showSignIn";

    private Context context;
    private MainActivity activity;

    private Profile profile;

    private DrawerLayout drawerLayout;
    private View drawerLayoutLeft;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * selectedItemId outlives a rebuild of items, so the same screen can be re-pushed after
     * sign-in. selectedItemIndex is a position in items, with -1 meaning none.
     */
    private int selectedItemId = -1;
    private int selectedItemIndex = -1;
    /**
     * Position whose fragment could not be shown yet; setActivity replays it on the next attach.
     */
    private int pendingSelectedItemIndex = -1;

    private enum State {
        Uninitialized,
        ShowingSignedOutItems,
        ShowingSignedInItems,
    }
    /**
     * Prevents rebuilding the item list and back stack when the drawer is already in the requested
     * mode.
     */
    private State state = State.Uninitialized;
    private final ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
    /**
     * Wraps the same items list, so clearing items also empties what the adapter shows.
     */
    ListDataSource<DrawerItem> dataSource = new ListDataSource<DrawerItem>(items);
    private Stack<Integer> backStack = new Stack<Integer>();

    private Handler handler;

    /**
     * Creates and initializes a navigation drawer with a host activity
     * @param activity - the un-initialized activity instance who will host the navigation drawer
     * @param savedInstanceState - a reference to the state from the initial launch
     */
    public NavigationDrawer(MainActivity activity, Bundle savedInstanceState) {
        this.context = activity.getApplicationContext();

        // The activity must be attached before items are pushed, or showItemAtIndex only records a
        // pending index.
        setActivity(activity, savedInstanceState);

        // Pushes ADS_ID as the base of the back stack. showInitialItem then pushes the starting
        // item on top of it.
        showSignedOutItems();
        showInitialItem(savedInstanceState);

        // Handler binds to the constructing thread's Looper; session callbacks are posted to it.
        handler = new Handler();
        BlackFridayApplication.getInstance().getSession().addEventListener(this);
    }

    public void finalize() throws Throwable {
        BlackFridayApplication.getInstance().getSession().removeEventListener(this);
        super.finalize();
    }

    /**
     * Configures the navigation drawer for the signed out set of menu items
     */
    public void showSignedOutItems() {
        // The profile is cleared even if the signed-out items are already shown.
        profile = null;

        if (state != State.ShowingSignedOutItems) {
            // The stack holds ids from the old item list, so it is reset together with the items.
            backStack.clear();

            items.clear();
            addCommonItems();
            dataSource.setList(items);

            pushItemWithId(NavigationDrawer.ADS_ID);

            updateDrawerView();

            state = State.ShowingSignedOutItems;
        }
    }

    /**
     * Configures the navigation drawer for the signed in set of menu items
     * @param profile - the loaded profile for the user used to populate the view
     */
    public void showSignedInItems(Profile profile) {
        this.profile = profile;

        // Already signed in, so only the profile header is refreshed and the stack and selection
        // are kept.
        if (state == State.ShowingSignedInItems) {
            updateDrawerView();
        }
        else {
            backStack.clear();

            items.clear();
            addCommonItems();
            dataSource.setList(items);

            // Re-pushes the previously selected screen; when selectedItemId is -1 nothing is
            // pushed.
            pushItemWithId(selectedItemId);

            updateDrawerView();

            state = State.ShowingSignedInItems;
        }
    }

    private void updateDrawerView() {

        // Without an attached activity nothing is updated; setActivity calls this again on attach.
        if (activity != null) {

            if (profile != null) {

                String pictureURL = null;
                Map<Integer, String> urls = profile.getPictureURLs();
                if (urls != null) {
                    // Asks for the picture variant closest to the drawer's image size in pixels.
                    int size = context.getResources().getDimensionPixelSize(R.dimen.drawer_profile_image_size);
                    pictureURL = ImageUtils.getPictureURLForSize(urls, size);
                }
                updateUser(profile.getName(), pictureURL);

                activity.findViewById(R.id.drawer_item_profile).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.drawer_item_signin).setVisibility(View.GONE);
            } else {

                activity.findViewById(R.id.drawer_item_profile).setVisibility(View.GONE);
                activity.findViewById(R.id.drawer_item_signin).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the user content for the signed in profile
     * @param userName - user's name
     * @param pictureURL - absolute url to the user's preferred profile picture
     */
    public void updateUser(String userName, String pictureURL) {
        final ImageView profileImage = (ImageView) activity.findViewById(R.id.drawer_item_profile).findViewById(R.id.image);
        TextView profileName = (TextView) activity.findViewById(R.id.drawer_item_profile).findViewById(R.id.name);
        profileName.setText(userName);

        // A null URL leaves whatever image is already shown.
        if (pictureURL != null) {
            ImageLoader imageLoader = BlackFridayApplication.getInstance().getImageLoader();
            imageLoader.get(ImageUtils.parseURL(pictureURL).toString(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's immediate callback can carry a null bitmap, which sets an empty
                    // drawable until the loaded one arrives.
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), response.getBitmap());
                    profileImage.setImageDrawable(drawable);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    /**
     * Creates the set of common menu items for the user.
     */
    private void addCommonItems() {
        // Add order is the display order. Positions shift if reordered, but ids stay stable.
        items.add(new DrawerItem(ADS_ID, context.getString(R.string.menu_flyers), FlyersFragment.class));
        items.add(new DrawerItem(WISHLIST_ID, context.getString(R.string.menu_wishlist), WishlistFragment.class));
        items.add(new DrawerItem(STORES_ID, context.getString(R.string.menu_stores), StoresFragment.class));
        items.add(new DrawerItem(DEALS_ID, context.getString(R.string.menu_deals), ProductsFragment.class));
        items.add(new DrawerItem(NEWS_ID, context.getString(R.string.menu_articles), ArticlesFragment.class));
        items.add(new DrawerItem(ABOUT_ID, context.getString(R.string.menu_about), AboutFragment.class));
    }

    /**
     * Displays initial view based on the current state and state loaded from saved instance state
     * @param savedInstanceState - the state from last launch or null if restarting the app
     */
    private void showInitialItem(Bundle savedInstanceState) {
        // Show content based on data extra passed to the intent, the saved state, or default flyers view
        int id = activity.getIntent().getIntExtra(EXTRA_SELECTED_ITEM_ID, -1);
        if (id != -1) {
            pushItemWithId(id);
        }
        else if (savedInstanceState != null && savedInstanceState.getInt(SELECTED_ITEM_ID_KEY, -1) != -1) {
            id = savedInstanceState.getInt(SELECTED_ITEM_ID_KEY, -1);
            pushItemWithId(id);
        }
        else {
            // The flyers are the base of the back stack already, so they are shown without a
            // second entry.
            showTopItem();
        }
    }

    /**
     * Gets the current host activity
     * @return host activity, null if not hooked up
     */
    public MainActivity getActivity() {
        return activity;
    }

    /**
     * Attaches or detaches from an activity
     * @param activity - the activity to attach to or null to detach
     */
    public void setActivity(MainActivity activity, Bundle savedInstanceState) {
        // Passing null detaches and drops the view references. On attach, views and listeners are
        // rebound.
        this.activity = activity;

        if (activity != null) {
            this.context = activity.getApplicationContext();

            drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawerLayoutLeft = activity.findViewById(R.id.left_drawer);
            drawerList = (ListView) activity.findViewById(R.id.left_drawer_list);

            setupNavigationDrawer();
            setupListeners();

            updateDrawerView();

            // A selection deferred while detached takes precedence over saved state.
            if (pendingSelectedItemIndex != -1) {
                Log.d(TAG, "Showing pending selection index: " + pendingSelectedItemIndex);
                showItemAtIndex(pendingSelectedItemIndex);
            }
            else if (savedInstanceState != null && savedInstanceState.getInt(SELECTED_ITEM_ID_KEY, -1) != -1) {
                int itemId = savedInstanceState.getInt(SELECTED_ITEM_ID_KEY);
                Fragment currentFragment = activity.getCurrentFragment();
                // The saved item is re-shown only if it differs or no fragment exists, so an
                // already restored fragment is not replaced.
                if (itemId != getSelectedItemId() || currentFragment == null) {
                    Log.d(TAG, "Restoring selected item from saved instance: " + itemId);
                    showItemWithId(itemId);
                }
            }
        }
        else {
            drawerList = null;
            drawerLayoutLeft = null;
            drawerLayout = null;
            drawerToggle = null;
        }
    }

    private void setupNavigationDrawer() {
        DrawerViewFactory viewFactory = new DrawerViewFactory(activity);
        drawerList.setAdapter(new DelegatingAdapter(dataSource, viewFactory));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        // Matches the toggle indicator to the drawer's current open state.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Sets up list listeners for the navigation drawer
     */
    public void setupListeners() {

        // Sign In or Sign Up
        View.OnClickListener signinListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignIn();
            }
        };
        Button signinButton = (Button) activity.findViewById(R.id.sign_in_button);
        signinButton.setOnClickListener(signinListener);
        Button signupButton = (Button) activity.findViewById(R.id.sign_up_button);
        signupButton.setOnClickListener(signinListener);

        // Profile Selection
        View profileView = activity.findViewById(R.id.drawer_item_profile);
        profileView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showProfile();
            }
        });

        // Alerts
        final CheckBox alertsCheckBox = (CheckBox) activity.findViewById(R.id.alerts_subscribe);
        alertsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as a "1" or "0" tag under the alerts category.
                OneSignal.sendTag(MainActivity.PUSH_CATEGORY.alerts.toString(), isChecked ? "1" : "0");
            }
        });
        // The checkbox is filled in asynchronously. setChecked fires the listener above on a
        // change, sending the same value back. A missing tag reads as "" and leaves the box
        // unchecked.
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                boolean alerts = tags.optString(MainActivity.PUSH_CATEGORY.alerts.toString()).equals("1");
                alertsCheckBox.setChecked(alerts);
            }
        });
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Saves the navigation state for the drawer
     * @param outState - the output parameter to write menu state
     */
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved while no drawer item is selected, for example on the profile screen.
        int itemId = getSelectedItemId();
        if (itemId != -1) {
            outState.putInt(SELECTED_ITEM_ID_KEY, itemId);
            Log.d(TAG, "Saved selected menu item: " + itemId);
        }
    }

    /**
     * Passes an options menu selection to the drawer toggle
     * @param item - the selected menu item
     * @return true if the drawer toggle handled the item
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false before the toggle exists or after detach.
        return drawerToggle != null ? drawerToggle.onOptionsItemSelected(item) : false;
    }

    /**
     * Pops to the previous menu item
     * @return true if successful or false if at the base of the back stack
     */
    public boolean goBack() {
        boolean ignoreBackKey = false;

        // The base entry is never popped; false means the back key was not consumed.
        if (backStack.size() >= 2) {
            backStack.pop();
            // Shows without pushing, so going back does not grow the stack.
            showTopItem();
            ignoreBackKey = true;
        }

        return ignoreBackKey;
    }

    /**
     * Shows the item on the top of the back stack
     */
    public void showTopItem() {
        if (backStack.size() > 0) {
            int itemId = backStack.peek();
            showItemWithId(itemId);
        }
    }

    /**
     * Gets the current item ID selected in the drawer
     * @return current item ID or -1 if nothing was selected
     */
    public int getSelectedItemId() {
        // Returns -1 for no selection, or when the index is outside a rebuilt item list.
        if (selectedItemIndex >= 0 && selectedItemIndex < items.size()) {
            return items.get(selectedItemIndex).id;
        }
        else {
            return -1;
        }
    }

    /**
     * Pushes the drawer item with the given ID onto the back stack
     * @param itemId - ID of the drawer item to push
     */
    public void pushItemWithId(int itemId) {
        // Unknown ids are ignored, so the back stack is left unchanged.
        int index = indexOfItem(itemId);
        if (index != -1) {
            pushItemAtIndex(index);
        }
    }

    /**
     * Shows the drawer item for the given ID. If not contained by the menu navigation drawer,
     * it is ignored
     * @param itemId - ID of the drawer item to show.
     * @return true if the ID is matched and shown, false if ignored
     */
    public boolean showItemWithId(int itemId) {
        int index = indexOfItem(itemId);
        if (index == -1) {
            return false;
        }
        else {
            showItemAtIndex(index);
            return true;
        }
    }

    /**
     * Gets the index of the drawer item matching the ID
     * @param itemId - ID of the drawer item to find
     * @return index of item or -1 if not found
     */
    private int indexOfItem(int itemId) {
        int index = -1;

        // Linear search; the first item with the id wins.
        for (int i = 0; i < dataSource.getCount(); i++) {
            if (dataSource.getItem(i).getId() == itemId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Pushes the drawer item at the index onto the back stack
     * @param pos - the position of the item in the drawer list
     */
    public void pushItemAtIndex(int pos) {
        // The id is pushed before showing, so it stays on the stack even if showing is deferred.
        if (pos >= 0 && pos < dataSource.getCount()) {
            DrawerItem item = dataSource.getItem(pos);
            backStack.push(item.getId());
            showItemAtIndex(pos);
        }
    }

    /**
     * Swaps in the appropriate fragment for the profile view
     */
    public void showProfile() {
        // The profile is not a drawer item: it is not pushed, and the selection is cleared to -1.
        if (showFragment(ProfileFragment.class)) {
            updateSelection(-1);
        }
    }

    /**
     * Swaps in an activity to hold the sign in tour
     */
    public void showSignIn() {
        Intent intent = new Intent(activity, TourActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Shows the drawer item by index
     * @param pos - the position of the item in the drawer list
     */
    public void showItemAtIndex(int pos) {

        // Without an activity the position is only remembered for setActivity to replay. It refers
        // to whatever items hold at replay time.
        if (activity != null && dataSource != null) {
            if (pos >= 0 && pos < dataSource.getCount()) {
                // Insert fragment into main layout
                DrawerItem item = dataSource.getItem(pos);
                if (showFragment(item.getFragmentClass())) {
                    updateSelection(pos);
                    Log.d(TAG, "Selected item: " + getSelectedItemId());
                }
                else {
                    // The activity declined the fragment; the selection is retried on the next
                    // attach.
                    pendingSelectedItemIndex = pos;
                    Log.d(TAG, "Pending selection index: " + pendingSelectedItemIndex);
                }
            }
        }
        else {
            pendingSelectedItemIndex = pos;
        }
    }

    /*
     * Updates the selection state to the new drawer item at the index
     * @param newSelection - the new drawer item index to select or -1 for none
     */
    private void updateSelection(int newSelection) {

        // The old item must be deselected before the index is overwritten.
        if (selectedItemIndex != -1) {
            DrawerItem deselectItem = dataSource.getItem(selectedItemIndex);
            deselectItem.setSelected(false);
        }

        if (newSelection != -1) {
            DrawerItem selectItem = dataSource.getItem(newSelection);
            selectItem.setSelected(true);
        }

        selectedItemIndex = newSelection;
        pendingSelectedItemIndex = -1;
        // Derived from the index, so it becomes -1 when newSelection is -1.
        selectedItemId = getSelectedItemId();

        // Close drawer
        drawerLayout.closeDrawer(drawerLayoutLeft);

        // Update highlighting
        dataSource.notifyDataSetChanged();
    }

    /**
     * Swaps in a new navigation fragment for the item selected in the drawer
     * @param fragmentClass - the class to launch
     * @return true if successful or false if the host activity is not ready
     */
    public boolean showFragment(Class<? extends NavigationFragment> fragmentClass) {
        // The fragment class needs a public no-argument constructor. Failure returns false, which
        // showItemAtIndex treats as a deferred selection.
        boolean result = false;
        if (activity != null) {
            NavigationFragment fragment;
            try {
                fragment = fragmentClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Invalid fragment class " + fragmentClass.toString());
                return result;
            }

            result = activity.showFragment(fragment);
        }
        return result;
    }

    @Override
    public void onSignIn() {
        // Handled by onNewProfile
    }

    @Override
    public void onNewProfile(final Profile profile, boolean isNewUser) {
        // A null profile is ignored. The UI change is posted to the handler's thread rather than
        // run in the callback.
        if (profile != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSignedInItems(profile);
                }
            });
        }
    }

    @Override
    public void onSignOut() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showSignedOutItems();
            }
        });
    }

    /*
     * Handles the selection of a menu item from the navigation drawer.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every tap pushes, so tapping the current item again adds a duplicate back-stack
            // entry.
            pushItemAtIndex(position);
        }
    }

    /*
     * Encapsulates an item that can be selected from the menu drawer
     */
    public static class DrawerItem {

        private int id;
        private boolean selected;
        private String title;
        private Class<? extends NavigationFragment> fragmentClass;

        public DrawerItem(int id, String title, Class<? extends NavigationFragment> fragmentClass) {
            this.id = id;
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.selected = false;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Class<? extends NavigationFragment> getFragmentClass() {
            return fragmentClass;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
