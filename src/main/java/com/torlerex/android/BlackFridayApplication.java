/*
 * Holds the objects shared across screens for the whole process: a Volley request queue, an image
 * loader whose bitmap cache is sized from the screen, the user Session, the last store list and a
 * lazily built analytics tracker. onCreate publishes the instance through a static field, so the
 * static helpers (getDefaultTracker, addRequest, getDeviceType) work only after it has run. It
 * also tells phones from tablets by physical screen diagonal and shows the sign-in prompt that
 * leads to TourActivity.
 */
package com.torlerex.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.torlerex.android.login.TourActivity;
import com.torlerex.android.model.Session;
import com.torlerex.android.model.Store;
import com.torlerex.android.util.BitmapLruCache;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

/**
 * This is a subclass of {@link Application} used to provide shared objects for this app, such
 * as the {@link Tracker}.
 */
public class BlackFridayApplication extends Application {

    private static final int IMAGE_CACHE_SIZE_IN_SCREENS = 4;

    private static BlackFridayApplication instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private Session session;
    private List<Store> stores;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Null means no store list has been set yet, which getStore treats as no match.
        stores = null;
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(getImageCacheSize()));
        session = new Session(this);

        // Initialize the Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    private int getImageCacheSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Pixel count times 4 times IMAGE_CACHE_SIZE_IN_SCREENS; a 1080 by 1920 screen gives
        // 2,073,600 × 4 × 4 = 33,177,600.
        return (screenWidth * screenHeight * 4) * IMAGE_CACHE_SIZE_IN_SCREENS;
    }

    @Override
    public void onTerminate() {
        instance = null;
        super.onTerminate();
    }

    public static BlackFridayApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public Session getSession() {
        return session;
    }

    public List<Store> getStores() {
        return stores;
    }

    public void setStores(List<Store> stores) {
        this.stores = stores;
    }

    /**
     * Returns the first cached store whose slug equals the given store's slug, or null when no
     * list is set or nothing matches. The object returned is the cached one, not the argument.
     */
    public Store getStore(Store store) {
        Store returnedStore = null;
        if (stores != null) {
            for (Store savedStore : stores) {
                if (savedStore.getSlug().equals(store.getSlug())) {
                    returnedStore = savedStore;
                    break;
                }
            }
        }
        return returnedStore;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    public static Tracker getDefaultTracker() {
        // The tracker is built once, on first use, from the ga_trackingId string and reused on
        // every later call.
        if (instance.tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance);

            String trackingId = instance.getApplicationContext().getString(R.string.ga_trackingId);
            instance.tracker = analytics.newTracker(trackingId);
        }

        return instance.tracker;
    }

    public static void addRequest(Request request) {
        getInstance().getRequestQueue().add(request);
    }

    public boolean isLargeScreen(double minDiagonalInches) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Dividing pixel counts by the per-axis dpi gives physical inches. At 420 dpi a 1080 by
        // 1920 screen measures about 2.57 by 4.57 inches, a diagonal near 5.24, so
        // isLargeScreen(7.0) is false.
        float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
        float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        return (diagonalInches >= minDiagonalInches);
    }

    public static String getDeviceType() {
        String device = "mobile";

        // A screen with a diagonal of at least 7 inches counts as a tablet; anything smaller is
        // reported as mobile.
        if (BlackFridayApplication.getInstance().isLargeScreen(7.0)) {
            device = "tablet";
        }

        return device;
    }

    public static void displaySignUpAlert(Context appContext) {
        // A null context shows nothing. The negative button has no listener, so it only dismisses
        // the dialog.
        if (appContext != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);

            alertDialogBuilder.setTitle(appContext.getString(R.string.prompt_sign_in))
                    .setMessage(appContext.getString(R.string.prompt_sign_in_message))
                    .setIcon(R.drawable.ic_menu_logo)
                    .setPositiveButton(appContext.getString(R.string.sign_in),
                            new ShowSignInAlertDialogClickListener(appContext))
                    .setNegativeButton(appContext.getString(R.string.action_later), null);

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    public static class ShowSignInAlertDialogClickListener implements DialogInterface.OnClickListener {
        private Context context;

        public ShowSignInAlertDialogClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Dismisses the dialog before starting TourActivity from the same context that built
            // it.
            dialogInterface.dismiss();
            Intent intent = new Intent(context, TourActivity.class);

            context.startActivity(intent);
        }
    }
}
