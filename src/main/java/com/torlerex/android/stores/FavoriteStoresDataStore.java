/*
 * Decides whether a store is a favorite and changes that state. When a profile is loaded, it holds
 * the answer; otherwise a local list of up to 50 store ids kept in SharedPreferences under the
 * keys "0", "1" and so on is used. Adds and removes go to the server when the session is signed in
 * and to the local list when it is not. On sign-in, the local ids are uploaded, then cleared, and
 * the profile is fetched again. A shared instance created by instance() is registered as a session
 * event listener.
 */
package com.torlerex.android.stores;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.model.Store;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Data store that handles both the network and local stored info for user's favorite stores.
 * Store IDs are cached locally and pushed to the server upon successful login.
 *
 */
public final class FavoriteStoresDataStore implements Session.EventListener {
    /**
     * Created on the first call to instance() and reused after that.
     */
    private static FavoriteStoresDataStore mInstance = null;
    /**
     * Caps the number of locally kept ids, which also bounds the preference keys to "0" through
     * "49".
     */
    private static final Integer MAX_OFFLINE_COUNT = 50;
    private static final String PREFERENCES_NAME = "com.torlerex.android.FavoriteStores";
    private Session session;
    /**
     * The most recently added id comes first, and the last entry is the one dropped when the cap
     * is exceeded.
     */
    private List<Long> offlineStoreIds = new ArrayList<>();

    // the constructor will listen for session changes, so avoid creating multiple of them
    public FavoriteStoresDataStore(){
        session= BlackFridayApplication.getInstance().getSession();
        session.addEventListener(this);
        loadOfflineStores();
    }


    /**
     * The instance is created on first use, so the session listener is registered and the local
     * ids are loaded only when favorites are first needed.
     */
    public static FavoriteStoresDataStore instance(){
        if(mInstance == null){
            mInstance = new FavoriteStoresDataStore();
        }
        return mInstance;
    }


    /**
     * Offline ids are written to preferences on each change, here and after a successful sign-in
     * sync.
     */
    public void finalize() throws Throwable {
        saveOfflineStores();
        session.removeEventListener(this);
        super.finalize();
    }


    /**
     * Whenever a profile is present it decides, without checking isSignedIn; the local ids are
     * consulted only when there is no profile.
     */
    public boolean isFavorite(@NonNull Store store){
        Profile profile = session.getProfile();
        if (profile  != null) {
            return profile.isStoreFavorite(store);
        }
        return offlineStoreIds.contains(store.getId());
    }


    /**
     * Offline, the callback runs at once, before this method returns. Online, it runs when the
     * request succeeds or fails, so the callback alone does not mean the change was stored.
     */
    public void addFavorite(@NonNull Store store, final @NonNull AddRemoveCallBack callBack){
        if (session.isSignedIn()) {
            addFavoriteOnline(store, callBack);
        } else {
            addFavoriteOffline(store);
            callBack.onResult();
        }
    }


    public void removeFavorite(@NonNull Store store, final @NonNull AddRemoveCallBack callBack){
        if (session.isSignedIn()) {
            removeFavoriteOnline(store, callBack);
        } else {
            removeFavoriteOffline(store);
            callBack.onResult();
        }
    }


    private void addFavoriteOnline(final @NonNull Store store, final @NonNull AddRemoveCallBack callBack) {
        // The favorite request takes a list of ids, so the single store is wrapped in one.
        List<Long> storeIds = new ArrayList<Long>(Collections.singletonList(store.getId()));
        APIRequest<Map> request = API.favoriteStoreRequest(storeIds, new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                Profile profile = session.getProfile();
                if (profile != null) {
                    // The in-memory profile is updated only after the server confirms the change,
                    // and it is skipped if there is no profile by then.
                    profile.addFavorite(store);
                }
                callBack.onResult();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callBack.onResult();
            }
        });

        BlackFridayApplication.addRequest(request);
    }


    private void removeFavoriteOnline(final @NonNull Store store, final @NonNull AddRemoveCallBack callBack) {
        APIRequest<Map> request = API.unfavoriteStoreRequest(store.getId(), new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                Profile profile = session.getProfile();
                if (profile != null) {
                    profile.removeFavorite(store);
                }
                callBack.onResult();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callBack.onResult();
            }
        });

        BlackFridayApplication.addRequest(request);
    }


    private void addFavoriteOffline(@NonNull Store store){
        // The new id goes to the front and is never added twice. For example, with 50 ids stored,
        // adding a new one makes 51, and the last (oldest) is dropped to get back to 50.
        if(!offlineStoreIds.contains(store.getId())) {
            offlineStoreIds.add(0, store.getId());
        }
        if(offlineStoreIds.size() > MAX_OFFLINE_COUNT){
            offlineStoreIds.remove(offlineStoreIds.size() - 1);
        }
        saveOfflineStores();
    }


    private void removeFavoriteOffline(@NonNull Store store){
        // Removes by value, not by position, and then saves the list.
        offlineStoreIds.remove(store.getId());
        saveOfflineStores();
    }


    /**
     * Reads the keys "0", "1" and so on in order and stops at the first missing key, so the saved
     * order is restored and nothing after a gap is read. The -1 default is never used, because
     * each key is checked first.
     */
    private void loadOfflineStores(){
        offlineStoreIds.clear();
        Context context = BlackFridayApplication.getInstance().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(FavoriteStoresDataStore.PREFERENCES_NAME, Context.MODE_PRIVATE);
        for(Integer i=0;i< MAX_OFFLINE_COUNT;i++){
            if(!preferences.contains(i.toString())) break;
            offlineStoreIds.add(preferences.getLong(i.toString(), -1));
        }
    }


    /**
     * Writes every slot up to the cap and removes the keys beyond the list size, so a shorter list
     * leaves no old ids for loadOfflineStores to read back. apply writes the changes
     * asynchronously.
     */
    private void saveOfflineStores(){
        Context context = BlackFridayApplication.getInstance().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(FavoriteStoresDataStore.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for(Integer i=0;i< MAX_OFFLINE_COUNT;i++){
            if(i<offlineStoreIds.size()) {
                editor.putLong(i.toString(), offlineStoreIds.get(i));
            }else{
                editor.remove(i.toString());
            }
        }
        editor.apply();
    }

    /**
     * Reports that an add or remove has finished, whether or not the server accepted it.
     */
    public interface AddRemoveCallBack {
        public void onResult();
    }

    public void onSignOut() {
    }


    public void onSignIn() {
        // Uploads the whole local list, even when it is empty. Only a successful response clears
        // the local ids and refetches the profile; with no error listener, a failure leaves the
        // local ids as they were.
        APIRequest<Map> request = API.favoriteStoreRequest(offlineStoreIds, new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                offlineStoreIds.clear();
                saveOfflineStores();
                session.fetchProfile(null, null);
            }
        }, null);

        BlackFridayApplication.addRequest(request);
    }


    public void onNewProfile(Profile profile, boolean isNewUser) {
    }
}
