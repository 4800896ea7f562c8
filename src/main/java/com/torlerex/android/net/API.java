/*
 * Builds the app's Volley requests for the backend API and turns failed responses into messages
 * for the user. Most factory methods fill an APIRequest.Builder with the same pieces and return
 * the built request; none of them send it. Those pieces are a Jackson TypeReference for the
 * response type, the caller's success and error listeners, and a target, which is an API path, a
 * full URL, or a Uri with query parameters. Some also set an HTTP method, body params and the
 * session token. The token is read from the Session of the BlackFridayApplication singleton, and
 * handleSessionToken signs that session in from response maps. handleError uses parseError and
 * getMessageForError to choose the dialog text, and reports the same text to Analytics.
 */
package com.torlerex.android.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlerex.android.Analytics;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Article;
import com.torlerex.android.model.ArticlesPage;
import com.torlerex.android.model.CategoriesList;
import com.torlerex.android.model.DealsPage;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.model.FlyersPage;
import com.torlerex.android.model.Page;
import com.torlerex.android.model.PagesList;
import com.torlerex.android.model.ProductsPage;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.SearchOptions;
import com.torlerex.android.model.Session;
import com.torlerex.android.model.Store;
import com.torlerex.android.model.StoresList;
import com.torlerex.android.products.Filters;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory for creating Black Friday API requests.
 *
 */
public class API {
    
    /**
     * Tag for the Crashlytics breadcrumb logged at the start of every factory method and for the
     * warning in getMessageForError.
     */
    private static final String TAG = "API";
    
    /**
     * Signs the session in when a response map carries a String under "session_token". A null map,
     * a missing key, or a non-String value leaves the session untouched.
     */
    public static void handleSessionToken(@Nullable Map response) {
        if (response != null) {
            final Object token = response.get("session_token");
            // instanceof also rejects null, so a JSON null or a numeric token is ignored rather
            // than cast.
            if (token instanceof String) {
                final BlackFridayApplication application = BlackFridayApplication.getInstance();
                final Session session = application.getSession();
                session.signIn((String) token);
            }
        }
    }
    
    /**
     * Shows error to user.
     */
    public static void handleError(@Nullable Activity activity, @NonNull VolleyError error) {
        // With no usable activity the method returns before doing anything else, so the Analytics
        // event is skipped too and the error is only seen by the caller's own listener code.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.prompt_error));
        alertDialogBuilder.setIcon(R.drawable.ic_menu_logo);
        
        // Set message
        String message = parseError(error);
        if (message == null) {
            message = getMessageForError(activity, error);
        }
        alertDialogBuilder.setMessage(message);
        
        // Tracking
        Analytics.trackEvent("api", "error", message);
        
        // Only an AuthFailureError gets a positive button, wired to
        // BlackFridayApplication.ShowSignInAlertDialogClickListener. Every other error gets a
        // negative OK button with a null listener, which simply dismisses the dialog.
        if (error instanceof AuthFailureError) {
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.sign_in), new BlackFridayApplication.ShowSignInAlertDialogClickListener(activity));
        } else {
            alertDialogBuilder.setNegativeButton(activity.getString(R.string.action_ok), null);
        }
        
        alertDialogBuilder.show();
    }
    
    /**
     * Chooses a string resource by failure kind. A TimeoutError gives error_timeout. A cause of
     * UnknownHostException or ConnectException gives error_no_internet. Anything else, including a
     * null cause, gives error_network. The TimeoutError check comes first, so a timeout is
     * reported as such whatever its cause. The chosen text is also logged as a warning before
     * being returned.
     */
    private static String getMessageForError(@NonNull Activity activity, @NonNull VolleyError error) {
        String message;
        final Throwable cause = error.getCause();
        if (error instanceof TimeoutError) {
            message = activity.getString(R.string.error_timeout);
        } else if (cause instanceof UnknownHostException || cause instanceof ConnectException) {
            message = activity.getString(R.string.error_no_internet);
        } else {
            message = activity.getString(R.string.error_network);
        }
        
        Log.w(TAG, message);
        return message;
    }
    
    /**
     * Returns the "error" field of a JSON error body. It returns null when there is no error, no
     * network response, or an empty body, as with timeouts and connection failures, and also when
     * Jackson cannot parse the bytes; handleError then falls back to generic text. If the body
     * parses but "error" is missing or empty, error.getMessage() is returned, and that may itself
     * be null. Example: {"error":"Email taken"} gives "Email taken", while {} gives the
     * VolleyError's own message.
     */
    @Nullable
    public static String parseError(@Nullable VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length != 0) {
            final ObjectMapper objectMapper = new ObjectMapper();
            Map errorMap;
            try {
                errorMap = objectMapper.readValue(error.networkResponse.data, new TypeReference<Map>() {});
            } catch (IOException e) {
                return null;
            }
            // A body that is literally JSON null parses to a null map, which is checked here
            // before the lookup.
            final String parsedError = errorMap != null ? (String) errorMap.get("error") : null;
            if (TextUtils.isEmpty(parsedError)) {
                return error.getMessage();
            }
            return parsedError;
        }
        return null;
    }
    
    /**
     * Fetches one article from the absolute URL carried by the Article instead of an API path, so
     * getUrl must be non-null or toString throws. The Article argument only supplies that URL; the
     * response is decoded into an Article passed to the listener.
     */
    @NonNull
    public static APIRequest<Article> articleRequest(@NonNull Article article, Response.Listener<Article> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Article request");
        final APIRequest.Builder<Article> requestBuilder = new APIRequest.Builder<Article>();
        // The anonymous TypeReference subclass keeps the generic type at runtime so Jackson knows
        // which class to decode the response into; every factory below repeats this pattern.
        requestBuilder.setTypeReference(new TypeReference<Article>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setUrl(article.getUrl().toString());
        return requestBuilder.build();
    }
    
    /**
     * Paged article listing. The caller's page and pageLimit are sent as page and limit query
     * parameters, in that order. For example, page 2 with pageLimit 20 appends ?page=2&limit=20 to
     * the builder from getUriBuilderForPath("articles").
     */
    @NonNull
    public static APIRequest<ArticlesPage> articlesPageRequest(int page, int pageLimit, Response.Listener<ArticlesPage> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Articles request");
        final APIRequest.Builder<ArticlesPage> requestBuilder = new APIRequest.Builder<ArticlesPage>();
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("articles");
        uri.appendQueryParameter("page", Integer.toString(page));
        uri.appendQueryParameter("limit", Integer.toString(pageLimit));
        requestBuilder.setUri(uri.build());
        requestBuilder.setTypeReference(new TypeReference<ArticlesPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        return requestBuilder.build();
    }
    
    /**
     * No method is set, so the builder's default applies. setAPIPath is used instead of setUri
     * because there are no query parameters to append.
     */
    @NonNull
    public static APIRequest<CategoriesList> categoriesRequest(Response.Listener<CategoriesList> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Categories request");
        final APIRequest.Builder<CategoriesList> requestBuilder = new APIRequest.Builder<CategoriesList>();
        requestBuilder.setTypeReference(new TypeReference<CategoriesList>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setAPIPath("categories");
        return requestBuilder.build();
    }
    
    /**
     * POSTs the given access token as the single body param access_token to sessions/facebook. The
     * listener gets the raw response Map, the shape handleSessionToken reads a session_token from.
     */
    @NonNull
    public static APIRequest<Map> facebookSigninRequest(@NonNull String token, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Facebook sign in request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setMethod(Request.Method.POST);
        requestBuilder.setAPIPath("sessions/facebook");
        
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("access_token", token);
        requestBuilder.setParams(params);
        return requestBuilder.build();
    }
    
    /**
     * Favorites several products in one POST. Each ID becomes a repeated product_ids[] query
     * parameter rather than a body param, so [5, 9] gives product_ids[]=5&product_ids[]=9,
     * URL-encoded by Uri.Builder. An empty list adds no parameter at all.
     */
    @NonNull
    public static APIRequest<Map> favoriteProductRequest(List<Long> productIDs, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Favorite product request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("profile/favorite_products");
        for (Long productID : productIDs) {
            uri.appendQueryParameter("product_ids[]", productID.toString());
        }
        requestBuilder.setUri(uri.build());
        requestBuilder.setMethod(Request.Method.POST);
        
        // The token string is read from the Session now and stored in the request, so a sign-in or
        // sign-out after build does not change a request already built. The same holds for every
        // method below that attaches a token.
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        return requestBuilder.build();
    }
    
    /**
     * Fetches favorites as a single page: page 0 with a fixed limit of 500. Favorites beyond the
     * first 500 the server returns are not loaded by this request. It uses the same path as
     * favoriteProductRequest but with no method set, and it attaches the session token.
     */
    @NonNull
    public static APIRequest<ProductsPage> favoriteProductsPageRequest(Response.Listener<ProductsPage> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Favorite products request");
        final APIRequest.Builder<ProductsPage> requestBuilder = new APIRequest.Builder<ProductsPage>();
        requestBuilder.setTypeReference(new TypeReference<ProductsPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("profile/favorite_products");
        uri.appendQueryParameter("page", "0");
        uri.appendQueryParameter("limit", "500");
        
        requestBuilder.setUri(uri.build());
        
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        return requestBuilder.build();
    }
    
    /**
     * Store counterpart of favoriteProductRequest: a POST to profile/favorite_stores with each ID
     * as a repeated store_ids[] query parameter and the current session token.
     */
    @NonNull
    public static APIRequest<Map> favoriteStoreRequest(List<Long> storeIDs, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Favorite store request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("profile/favorite_stores");
        for (Long storeID : storeIDs) {
            uri.appendQueryParameter("store_ids[]", storeID.toString());
        }
        requestBuilder.setUri(uri.build());
        requestBuilder.setMethod(Request.Method.POST);
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        return requestBuilder.build();
    }
    
    /**
     * The FlyerPage argument only supplies the absolute URL, which must be non-null. The response
     * is decoded into a FlyerPage for the listener.
     */
    @NonNull
    public static APIRequest<FlyerPage> flyerPagePlacementsRequest(@NonNull FlyerPage flyerPage,
            Response.Listener<FlyerPage> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Flyer page placements request");
        final APIRequest.Builder<FlyerPage> requestBuilder = new APIRequest.Builder<FlyerPage>();
        requestBuilder.setTypeReference(new TypeReference<FlyerPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setUrl(flyerPage.getUrl().toString());
        return requestBuilder.build();
    }
    
    /**
     * Same URL-driven pattern for a whole flyer: the flyer's own URL is requested and decoded as a
     * Flyer.
     */
    @NonNull
    public static APIRequest<Flyer> flyerPagesRequest(@NonNull Flyer flyer, Response.Listener<Flyer> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Flyer pages request");
        final APIRequest.Builder<Flyer> requestBuilder = new APIRequest.Builder<Flyer>();
        requestBuilder.setTypeReference(new TypeReference<Flyer>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setUrl(flyer.getUrl().toString());
        return requestBuilder.build();
    }
    
    /**
     * Paged flyer listing with page and limit query parameters, built like articlesPageRequest but
     * against the flyers path.
     */
    @NonNull
    public static APIRequest<FlyersPage> flyersPageRequest(int page, int pageLimit, Response.Listener<FlyersPage> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Flyers page request");
        final APIRequest.Builder<FlyersPage> requestBuilder = new APIRequest.Builder<FlyersPage>();
        requestBuilder.setTypeReference(new TypeReference<FlyersPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("flyers");
        uri.appendQueryParameter("page", Integer.toString(page));
        uri.appendQueryParameter("limit", Integer.toString(pageLimit));
        requestBuilder.setUri(uri.build());
        return requestBuilder.build();
    }
    
    /**
     * Requests whatever absolute URL the caller passes and decodes the response as a Page; no API
     * path or query parameter is added.
     */
    @NonNull
    public static APIRequest<Page> pageRequest(@NonNull URL url, Response.Listener<Page> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Page request");
        final APIRequest.Builder<Page> requestBuilder = new APIRequest.Builder<Page>();
        requestBuilder.setTypeReference(new TypeReference<Page>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setUrl(url.toString());
        return requestBuilder.build();
    }
    
    /**
     * The pages path is always queried with platform=android; no paging parameters are sent.
     */
    @NonNull
    public static APIRequest<PagesList> pagesRequest(Response.Listener<PagesList> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Pages request");
        final APIRequest.Builder<PagesList> requestBuilder = new APIRequest.Builder<PagesList>();
        requestBuilder.setTypeReference(new TypeReference<PagesList>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("pages");
        uri.appendQueryParameter("platform", "android");
        requestBuilder.setUri(uri.build());
        return requestBuilder.build();
    }
    
    /**
     * Fetches specific products by ID through the products path, with no page, limit or sort
     * parameters. The Crashlytics breadcrumb text is the same as the store overload's.
     */
    @NonNull
    public static APIRequest<ProductsPage> productsPageRequest(List<Long> productIDs, Response.Listener<ProductsPage> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Store products page request");
        final APIRequest.Builder<ProductsPage> requestBuilder = new APIRequest.Builder<ProductsPage>();
        requestBuilder.setTypeReference(new TypeReference<ProductsPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("products");
        // An empty list gets the ID -1 appended before the loop. This changes the caller's list,
        // so an empty list must be mutable, and the query always carries at least one
        // product_ids[] value: [] gives product_ids[]=-1.
        if (productIDs.isEmpty()) {
            productIDs.add(-1L);
        }
        for (Long productID : productIDs) {
            uri.appendQueryParameter("product_ids[]", productID.toString());
        }
        requestBuilder.setUri(uri.build());
        
        return requestBuilder.build();
    }
    
    /**
     * Products of one store, selected by slug, with page and limit. sort_method is added only when
     * non-null, so a null sortMethod leaves ordering to the server.
     */
    @NonNull
    public static APIRequest<ProductsPage> productsPageRequest(@NonNull Store store, @Nullable String sortMethod, int page, int pageLimit,
            Response.Listener<ProductsPage> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Store products page request");
        final APIRequest.Builder<ProductsPage> requestBuilder = new APIRequest.Builder<ProductsPage>();
        requestBuilder.setTypeReference(new TypeReference<ProductsPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("products");
        uri.appendQueryParameter("page", Integer.toString(page));
        uri.appendQueryParameter("limit", Integer.toString(pageLimit));
        uri.appendQueryParameter("store", store.getSlug());
        if (sortMethod != null) {
            uri.appendQueryParameter("sort_method", sortMethod);
        }
        requestBuilder.setUri(uri.build());
        
        return requestBuilder.build();
    }
    
    /**
     * Each filter adds a parameter only when set. Non-empty keywords go as q. Store, category and
     * price range are sent by slug. The two flags are sent as 1 when true, and false flags send
     * nothing. A null Filters reduces the query to page, limit and the optional sort_method.
     * Example: keywords "tv", doorBuster true, page 0, limit 20 and a null sort give
     * page=0&limit=20&q=tv&door_buster=1.
     */
    @Nullable
    public static APIRequest<ProductsPage> productsPageRequest(@Nullable Filters filters, @Nullable String sortMethod, int page, int pageLimit,
            Response.Listener<ProductsPage> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Search products page request");
        final APIRequest.Builder<ProductsPage> requestBuilder = new APIRequest.Builder<ProductsPage>();
        requestBuilder.setTypeReference(new TypeReference<ProductsPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("products");
        uri.appendQueryParameter("page", Integer.toString(page));
        uri.appendQueryParameter("limit", Integer.toString(pageLimit));
        if (filters != null && !TextUtils.isEmpty(filters.keywords)) {
            uri.appendQueryParameter("q", filters.keywords.toString());
        }
        if (filters != null && filters.store != null) {
            uri.appendQueryParameter("store", filters.store.getSlug());
        }
        if (filters != null && filters.category != null) {
            uri.appendQueryParameter("category", filters.category.getSlug());
        }
        if (filters != null && filters.priceRange != null) {
            uri.appendQueryParameter("price_range", filters.priceRange.getSlug());
        }
        if (filters != null && filters.doorBuster) {
            uri.appendQueryParameter("door_buster", "1");
        }
        if (filters != null && filters.availableNow) {
            uri.appendQueryParameter("available_now", "1");
        }
        if (sortMethod != null) {
            uri.appendQueryParameter("sort_method", sortMethod);
        }
        requestBuilder.setUri(uri.build());
        
        return requestBuilder.build();
    }
    
    @NonNull
    public static APIRequest<DealsPage> promosDealsRequest(Response.Listener<DealsPage> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Promos page request");
        final APIRequest.Builder<DealsPage> requestBuilder = new APIRequest.Builder<DealsPage>();
        requestBuilder.setTypeReference(new TypeReference<DealsPage>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        // The Uri is built straight from the path because there are no query parameters; no method
        // or token is set.
        final Uri uri = APIRequest.getUriBuilderForPath("promos/deals").build();
        requestBuilder.setUri(uri);
        return requestBuilder.build();
    }
    
    /**
     * POSTs {email} to password_resets with no session token attached, so it works while signed
     * out.
     */
    @NonNull
    public static APIRequest<Map> recoverPasswordRequest(@NonNull String email, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Recover password request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setMethod(Request.Method.POST);
        requestBuilder.setAPIPath("password_resets");
        
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        requestBuilder.setParams(params);
        return requestBuilder.build();
    }
    
    /**
     * Reads the profile path with the current session token attached and decodes the result as a
     * Profile.
     */
    @NonNull
    public static APIRequest<Profile> profileRequest(Response.Listener<Profile> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Profile request");
        final APIRequest.Builder<Profile> requestBuilder = new APIRequest.Builder<Profile>();
        requestBuilder.setTypeReference(new TypeReference<Profile>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setAPIPath("profile");
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        return requestBuilder.build();
    }
    
    /**
     * Builds a request for uploading a profile image.
     */
    @Nullable
    public static MultipartRequest<Map> profileImageRequest(File imageFile, String imageMimeType, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Profile image request");
        // Uses the same profile path as profileRequest but through MultipartRequest instead of
        // APIRequest.Builder, so the image can be attached as a file part.
        final Uri uri = APIRequest.getUriBuilderForPath("profile").build();
        if (uri == null) {
            // A null URI stops the upload with an unchecked exception instead of a null return.
            throw new RuntimeException("Failed to build request URI");
        }
        
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        // The request is a PUT carrying the session token read just above; the response is decoded
        // as a raw Map.
        final MultipartRequest<Map> request = new MultipartRequest<Map>(Request.Method.PUT, uri.toString(), null, sessionToken,
                new TypeReference<Map>() {}, listener, errorListener);
        // The file is attached under the form field user[picture] with the caller's MIME type
        // after construction, before the request is returned.
        request.addFile("user[picture]", imageFile, imageMimeType);
        return request;
    }
    
    @NonNull
    public static APIRequest<SearchOptions> searchOptionsRequest(Response.Listener<SearchOptions> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Search options request");
        final APIRequest.Builder<SearchOptions> requestBuilder = new APIRequest.Builder<SearchOptions>();
        requestBuilder.setTypeReference(new TypeReference<SearchOptions>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        // Plain request for products/search_options with no parameters; the result is decoded as
        // SearchOptions.
        requestBuilder.setAPIPath("products/search_options");
        return requestBuilder.build();
    }
    
    /**
     * PUTs a nested body {user: {name, is_subscribed}} to profile/welcome with the session token.
     * isSubscribed is stored as a Boolean object in the map, not as a string.
     */
    @NonNull
    public static APIRequest<Map> secondSignupRequest(String name, boolean isSubscribed, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Second sign up request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setMethod(Request.Method.PUT);
        requestBuilder.setAPIPath("profile/welcome");
        
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        
        final Map<String, Object> user = new HashMap<String, Object>();
        user.put("name", name);
        user.put("is_subscribed", isSubscribed);
        
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        requestBuilder.setParams(params);
        
        return requestBuilder.build();
    }
    
    /**
     * POSTs flat {email, password} params to sessions with no token attached. The Map delivered to
     * the listener is what handleSessionToken expects.
     */
    @NonNull
    public static APIRequest<Map> signinRequest(String email, String password, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Sign in request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setMethod(Request.Method.POST);
        requestBuilder.setAPIPath("sessions");
        
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
        requestBuilder.setParams(params);
        return requestBuilder.build();
    }
    
    /**
     * Creates an account by POSTing {user: {email, password}} to the profile path. profileRequest
     * and updateProfileRequest use the same path, but here the method is POST and no session token
     * is attached.
     */
    @NonNull
    public static APIRequest<Map> signupRequest(String email, String password, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Sign up request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setMethod(Request.Method.POST);
        requestBuilder.setAPIPath("profile");
        
        final Map<String, Object> user = new HashMap<String, Object>();
        user.put("email", email);
        user.put("password", password);
        
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        requestBuilder.setParams(params);
        return requestBuilder.build();
    }
    
    @NonNull
    public static APIRequest<Store> storeRequest(@NonNull Store store, Response.Listener<Store> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Store request");
        final APIRequest.Builder<Store> requestBuilder = new APIRequest.Builder<Store>();
        requestBuilder.setTypeReference(new TypeReference<Store>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        // Target selection in order of preference: the store's own URL, then stores/ followed by
        // its slug, and, when both are null, stores/ with a fixed default slug.
        if (store.getUrl() != null) {
            requestBuilder.setUrl(store.getUrl().toString());
        } else if (store.getSlug() != null) {
            final Uri.Builder urlBuilder = APIRequest.getUriBuilderForPath("stores");
            urlBuilder.appendPath(store.getSlug());
            // The builder's string form is passed to setUrl directly, without calling build()
            // first.
            requestBuilder.setUrl(urlBuilder.toString());
        } else {
            // Default store (Walmart)
            final Uri.Builder urlBuilder = APIRequest.getUriBuilderForPath("stores");
            urlBuilder.appendPath("walmart");
            requestBuilder.setUrl(urlBuilder.toString());
        }
        return requestBuilder.build();
    }
    
    @NonNull
    public static APIRequest<StoresList> storesRequest(Response.Listener<StoresList> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Stores request");
        final APIRequest.Builder<StoresList> requestBuilder = new APIRequest.Builder<StoresList>();
        requestBuilder.setTypeReference(new TypeReference<StoresList>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setAPIPath("stores");
        return requestBuilder.build();
    }
    
    /**
     * Removes one favorite with DELETE on the path favoriteProductRequest POSTs to. It uses a
     * singular product_id parameter instead of the repeated product_ids[], so 42 gives
     * product_id=42.
     */
    @NonNull
    public static APIRequest<Map> unfavoriteProductRequest(long productID, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Unfavorite product request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("profile/favorite_products");
        uri.appendQueryParameter("product_id", Long.toString(productID));
        requestBuilder.setUri(uri.build());
        requestBuilder.setMethod(Request.Method.DELETE);
        
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        return requestBuilder.build();
    }
    
    /**
     * Store counterpart of unfavoriteProductRequest: a DELETE on profile/favorite_stores with a
     * singular store_id parameter and the session token.
     */
    @NonNull
    public static APIRequest<Map> unfavoriteStoreRequest(long storeID, Response.Listener<Map> listener,
            Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Unfavorite store request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        final Uri.Builder uri = APIRequest.getUriBuilderForPath("profile/favorite_stores");
        uri.appendQueryParameter("store_id", Long.toString(storeID));
        requestBuilder.setUri(uri.build());
        requestBuilder.setMethod(Request.Method.DELETE);
        
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        return requestBuilder.build();
    }
    
    /**
     * PUTs {user: {...}} to the profile path with the session token. The CharSequence values are
     * placed in the map as given, without converting them to String.
     */
    @NonNull
    public static APIRequest<Map> updateProfileRequest(CharSequence name, CharSequence email, CharSequence password,
            boolean isSubscribed, Response.Listener<Map> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Update profile request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setMethod(Request.Method.PUT);
        requestBuilder.setAPIPath("profile");
        
        final BlackFridayApplication application = BlackFridayApplication.getInstance();
        final Session session = application.getSession();
        final String sessionToken = session.getToken();
        requestBuilder.setSessionToken(sessionToken);
        
        final Map<String, Object> user = new HashMap<String, Object>();
        // Name and email are always put, even when null or empty. A blank password is omitted, so
        // the body then has no password key at all. is_subscribed is always sent.
        user.put("name", name);
        user.put("email", email);
        if (!TextUtils.isEmpty(password)) {
            user.put("password", password);
        }
        user.put("is_subscribed", isSubscribed);
        
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        requestBuilder.setParams(params);          
        return requestBuilder.build();
    }
    
    /**
     * POSTs to profile/verify with the session token and no body params; the response is decoded
     * as a raw Map.
     */
    @NonNull
    public static APIRequest<Map> verifyRequest(Response.Listener<Map> listener, Response.ErrorListener errorListener) {
        Crashlytics.log(Log.DEBUG, TAG, "Verify request");
        final APIRequest.Builder<Map> requestBuilder = new APIRequest.Builder<Map>();
        requestBuilder.setTypeReference(new TypeReference<Map>() {});
        requestBuilder.setListener(listener);
        requestBuilder.setErrorListener(errorListener);
        requestBuilder.setMethod(Request.Method.POST);
        requestBuilder.setSessionToken(BlackFridayApplication.getInstance().getSession().getToken());
        requestBuilder.setAPIPath("profile/verify");
        return requestBuilder.build();
    }
}
