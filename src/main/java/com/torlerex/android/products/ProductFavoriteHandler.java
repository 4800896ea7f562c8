/*
 * Connects product rows to the shared FavoriteProductsDataStore instance. It reads favorite state
 * synchronously, and after each add or remove calls back it tells the given data source to refresh
 * so rows redraw their stars. toggleFavorite chooses add or remove from the current state.
 */
package com.torlerex.android.products;

import android.support.annotation.NonNull;

import com.torlerex.android.model.Product;
import com.torlerex.android.util.DelegatingAdapter;

public class ProductFavoriteHandler {

    /**
     * Notified after every add or remove so the list rebinds its rows.
     */
    private DelegatingAdapter.DataSource dataSource;

    public ProductFavoriteHandler(DelegatingAdapter.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @param product the Product to check
     * @return true, if the product is flagged as Favorite, false otherwise
     */
    public boolean isFavorite(@NonNull Product product) {
        return FavoriteProductsDataStore.instance().isFavorite(product);
    }

    public void toggleFavorite(Product product) {
        // A favorite product is removed and any other is added; the star changes only when the
        // callback refreshes the data source.
        if (isFavorite(product)) {
            removeFavorite(product);
        } else {
            addFavorite(product);
        }
    }

    public void addFavorite(Product product) {
        FavoriteProductsDataStore.instance().addFavorite(product, new FavoriteProductsDataStore.AddRemoveCallBack() {
            @Override
            public void onResult() {
                dataSource.notifyDataSetChanged();
            }
        });
    }

    public void removeFavorite(Product product) {
        FavoriteProductsDataStore.instance().removeFavorite(product,
                new FavoriteProductsDataStore.AddRemoveCallBack() {
                    @Override
                    public void onResult() {
                        dataSource.notifyDataSetChanged();
                    }
                });
    }

}
