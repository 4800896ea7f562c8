/*
 * Models a user's account data: email, name, subscription and email-verification flags, picture
 * links, wishlist share URL, share token, and the ids of favourite products and stores. Getter
 * annotations map the boolean flags, the picture map and the wishlist URL to their JSON keys.
 * Favourites are kept as sets of ids, so checks and edits go through Product.getId or Store.getId
 * rather than the objects themselves.
 */
package com.torlerex.android.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.Map;
import java.util.Set;

public class Profile extends DataObject {
    private String email;
    private String name;
    private boolean subscribed;
    private boolean emailVerified;
    private Map<Integer, String> pictureURLs;
    private URL wishlistShareURL;
    private String shareToken;
    /**
     * Sets, so adding an id that is already present keeps one copy, and removing an absent id
     * changes nothing.
     */
    private Set<Long> favoriteProducts;
    private Set<Long> favoriteStores;

    public Profile() {
        super();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("is_subscribed")
    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @JsonProperty("is_email_verified")
    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    @JsonProperty("picture_square")
    public Map<Integer, String> getPictureURLs() {
        return pictureURLs;
    }

    public void setPictureURLs(Map<Integer, String> picture) {
        this.pictureURLs = picture;
    }

    @JsonProperty("wishlist_share_url")
    public URL getWishlistShareURL() {
        return wishlistShareURL;
    }

    public void setWishlistShareURL(URL wishlistShareURL) {
        this.wishlistShareURL = wishlistShareURL;
    }

    public String getShareToken() {
        return shareToken;
    }

    public void setShareToken(String shareToken) {
        this.shareToken = shareToken;
    }

    public Set<Long> getFavoriteProducts() {
        return favoriteProducts;
    }

    public void setFavoriteProducts(Set<Long> favoriteProducts) {
        this.favoriteProducts = favoriteProducts;
    }

    /**
     * Returns false for a null product or one without an id, before the set is consulted.
     */
    public boolean isProductFavorite(Product p) {
        return p != null && p.getId() != null && favoriteProducts.contains(p.getId());
    }

    /**
     * Expects favoriteProducts to have been set, from JSON or setFavoriteProducts, before this is
     * called.
     */
    public void addFavorite(Product p) {
        favoriteProducts.add(p.getId());
    }

    public void removeFavorite(Product p) {
        favoriteProducts.remove(p.getId());
    }

    public Set<Long> getFavoriteStores() {
        return favoriteStores;
    }

    public void setFavoriteStores(Set<Long> favoriteStores) {
        this.favoriteStores = favoriteStores;
    }

    /**
     * Same checks as isProductFavorite, against the store id set.
     */
    public boolean isStoreFavorite(Store s) {
        return s != null && s.getId() != null && favoriteStores.contains(s.getId());
    }

    /**
     * Store form of addFavorite; like the product form, it expects favoriteStores to be set
     * already.
     */
    public void addFavorite(Store s) {
        favoriteStores.add(s.getId());
    }

    public void removeFavorite(Store s) {
        favoriteStores.remove(s.getId());
    }
}
