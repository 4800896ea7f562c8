/*
 * Wraps the shared FavoriteStoresDataStore so that views can check, toggle, add or remove a
 * store's favorite state. An optional listener is told the intended new state once the data store
 * reports back, which also happens when a network request fails.
 */
package com.torlerex.android.stores;

import android.support.annotation.NonNull;

import com.torlerex.android.model.Store;

/**
 * Class that handles storing and retrieving whether a store is a favorite.
 *
 */
public class StoreFavoriteHandler {

    public interface OnFavoriteChangeListener{
        public void onStoreFavoriteChange(Store store, boolean isFavorite);
    }

    /**
     * Optional; when it is null, favorite changes still happen but nobody is notified.
     */
    private OnFavoriteChangeListener onFavoriteChangeListener;


    public void setOnFavoriteChangeListener(OnFavoriteChangeListener onFavoriteChangeListener) {
        this.onFavoriteChangeListener = onFavoriteChangeListener;
    }


    public boolean isFavorite(Store store){
        return FavoriteStoresDataStore.instance().isFavorite(store);
    }


    /**
     * Reads the current state once and takes the opposite path: a favorite is removed, any other
     * store is added.
     */
    public void toggleFavorite(Store store){
        if(isFavorite(store)){
            removeFavorite(store);
        }else{
            addFavorite(store);
        }
    }


    public void addFavorite(final @NonNull Store store){
         FavoriteStoresDataStore.instance().addFavorite(store, new FavoriteStoresDataStore.AddRemoveCallBack() {
             @Override
             public void onResult() {
                 // The listener is read when the callback runs, not when addFavorite is called, so
                 // setting or clearing it in between takes effect.
                 if (onFavoriteChangeListener != null) {
                     onFavoriteChangeListener.onStoreFavoriteChange(store, true);
                 }
             }
         });
    }


    public void removeFavorite(final @NonNull Store store){
        FavoriteStoresDataStore.instance().removeFavorite(store, new FavoriteStoresDataStore.AddRemoveCallBack() {
            @Override
            public void onResult() {
                // Reports false as the new state even when the server request failed.
                if (onFavoriteChangeListener != null) {
                    onFavoriteChangeListener.onStoreFavoriteChange(store, false);
                }
            }
        });
    }
}
