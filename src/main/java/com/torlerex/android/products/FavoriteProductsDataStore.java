/*
 * Tracks the user's favorite products in one of two modes, chosen on each call by the shared
 * Session. When signed in, the Profile's favorites change at once and an API request syncs the
 * change, undoing it if the request fails. When signed out, product IDs are kept in a list, newest
 * first and capped at 50, mirrored to SharedPreferences under keys "0" to "49". On sign-in the
 * offline IDs are sent to the server as favorites, then cleared, and the profile is refetched.
 */
package com.torlerex.android.products;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.ProductsPage;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FavoriteProductsDataStore implements Session.EventListener {
  private static final String PREFERENCES_NAME = "com.torlerex.android.FavoriteProducts";
  /**
   * This cap limits both the in-memory list and the stored keys; load and save touch only keys "0"
   * through "49".
   */
  private static final Integer MAX_OFFLINE_COUNT = 50;

  private static FavoriteProductsDataStore mInstance = null;
  private List<Long> offlineProductIds = new ArrayList<>();
  private Session session;

  public FavoriteProductsDataStore() {
    session = BlackFridayApplication.getInstance().getSession();
    session.addEventListener(this);
    loadOfflineProducts();
  }

  public static FavoriteProductsDataStore instance() {
    if (mInstance == null) {
      mInstance = new FavoriteProductsDataStore();
    }
    return mInstance;
  }

  @Override
  public void finalize() throws Throwable {
    saveOfflineProducts();
    session.removeEventListener(this);
    super.finalize();
  }

  /**
   * Only a null profile selects the offline list, so a signed-in user whose profile has not loaded
   * yet is checked against the offline IDs.
   */
  public boolean isFavorite(@NonNull Product product) {
    Profile profile = session.getProfile();
    return profile != null ? profile.isProductFavorite(product) :
        offlineProductIds.contains(product.getId());
  }

  public interface AddRemoveCallBack {
    void onResult();
  }

  /**
   * When signed out, the callback runs before this method returns. When signed in, it runs once
   * the server responds, whether or not the request succeeded.
   */
  public void addFavorite(@NonNull final Product product, @NonNull final AddRemoveCallBack callBack) {
    if (session.isSignedIn()) {
      addFavoriteOnline(product, callBack);
    } else {
      addFavoriteOffline(product);
      callBack.onResult();
    }
  }

  public void removeFavorite(@NonNull final Product product, @NonNull final AddRemoveCallBack callBack) {
    if (session.isSignedIn()) {
      removeFavoriteOnline(product, callBack);
    } else {
      removeFavoriteOffline(product);
      callBack.onResult();
    }
  }

  public interface ProductsCallBack {
    void onResult(@Nullable ProductsPage products, @Nullable VolleyError error);
  }

  /**
   * Signed-in users get the server's favorites page; otherwise the page is requested for the
   * offline IDs. The request is already queued when it is returned.
   */
  public APIRequest products(@NonNull final ProductsCallBack callBack) {
    Response.Listener<ProductsPage> responseListener = new Response.Listener<ProductsPage>() {

      @Override
      public void onResponse(ProductsPage response) {
        callBack.onResult(response, null);
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        callBack.onResult(null, error);
      }
    };

    APIRequest<ProductsPage> request = session.isSignedIn() ?
        API.favoriteProductsPageRequest(responseListener, errorListener) :
        API.productsPageRequest(offlineProductIds, responseListener, errorListener);
    BlackFridayApplication.addRequest(request);
    return request;
  }

  private void addFavoriteOnline(@NonNull final  Product product, @NonNull final AddRemoveCallBack callBack) {
    // The profile changes before the request is sent, so isFavorite reports the new state while
    // the request is in flight. The error listener removes the product again, and the callback
    // fires either way, so callers should re-check isFavorite rather than assume success.
    final Profile profile = session.getProfile();
    if (profile != null) {
      profile.addFavorite(product);
    }
    List<Long> productIds = new ArrayList<Long>(Collections.singletonList(product.getId()));
    APIRequest<Map> request = API.favoriteProductRequest(productIds,
        new Response.Listener<Map>() {
          @Override
          public void onResponse(Map response) {
            callBack.onResult();
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Profile profile = session.getProfile();
            if (profile != null) {
              profile.removeFavorite(product);
            }
            callBack.onResult();
          }
        });
    BlackFridayApplication.addRequest(request);
  }

  private void removeFavoriteOnline(@NonNull final Product product,
                              @NonNull final AddRemoveCallBack callBack) {
    final Profile profile = session.getProfile();
    if (profile != null) {
      profile.removeFavorite(product);
    }
    APIRequest<Map> request = API.unfavoriteProductRequest(product.getId(),
        new Response.Listener<Map>() {
          @Override
          public void onResponse(Map response) {
            callBack.onResult();
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Profile profile = session.getProfile();
            if (profile != null) {
              profile.addFavorite(product);
            }
            callBack.onResult();
          }
        });
    BlackFridayApplication.addRequest(request);
  }

  private void addFavoriteOffline(@NonNull Product product) {
    // Example: with 50 IDs stored, a new ID goes to index 0, making 51, and the oldest ID, now at
    // index 50, is dropped. An ID already present is neither duplicated nor moved to the front.
    if (!offlineProductIds.contains(product.getId())){
      offlineProductIds.add(0, product.getId());
    }
    if (offlineProductIds.size() > MAX_OFFLINE_COUNT) {
      offlineProductIds.remove(offlineProductIds.size() - 1);
    }
    saveOfflineProducts();
  }

  private void removeFavoriteOffline(@NonNull Product product) {
    // The ID, as a Long, selects remove(Object), so the entry equal to it is removed rather than
    // an entry at that index.
    offlineProductIds.remove(product.getId());
    saveOfflineProducts();
  }

  @Override
  public void onNewProfile(Profile profile, boolean isNewUser) {}

  @Override
  public void onSignOut() {}

  @Override
  public void onSignIn() {
    // Only a successful response clears the offline list; on failure the IDs stay stored and the
    // profile is not refetched.
    APIRequest<Map> request = API.favoriteProductRequest(offlineProductIds,
        new Response.Listener<Map>() {
          @Override
          public void onResponse(Map response) {
            offlineProductIds.clear();
            saveOfflineProducts();
            // The profile is refetched so that isFavorite, which reads the profile when present,
            // reflects the server's list after the upload.
            session.fetchProfile(null, null);
          }
        },
        null);
    BlackFridayApplication.addRequest(request);
  }

  private void loadOfflineProducts() {
    offlineProductIds.clear();
    SharedPreferences preferences = BlackFridayApplication.getInstance().getApplicationContext()
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Integer i = 0;
    // Reading stops at the first missing key, so stored IDs must be contiguous from "0";
    // saveOfflineProducts keeps them that way.
    while (i < MAX_OFFLINE_COUNT && preferences.contains(i.toString())) {
      offlineProductIds.add(preferences.getLong(i.toString(), -1));
      i++;
    }
  }

  private void saveOfflineProducts() {
    SharedPreferences.Editor editor = BlackFridayApplication.getInstance().getApplicationContext()
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    // Example: with 3 IDs, keys "0" to "2" are written and keys "3" to "49" are removed, so
    // entries left from a longer list cannot reappear on the next load. apply writes to disk in
    // the background.
    for (Integer i = 0; i < MAX_OFFLINE_COUNT; i++) {
      if (i < offlineProductIds.size()) {
        editor.putLong(i.toString(), offlineProductIds.get(i));
      } else {
        editor.remove(i.toString());
      }
    }
    editor.apply();
  }
}
