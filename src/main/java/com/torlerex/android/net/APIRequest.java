/*
 * Builds Volley requests against the app's JSON API; JacksonRequest decodes each response into the
 * type given by a TypeReference. getUriBuilderForPath composes URLs from a scheme and host read
 * from system properties (with defaults) plus a fixed base path. Builder collects the method, URL,
 * params, session token and callbacks, passes them to the constructor that takes a session token,
 * then applies its own retry policy. Each constructor logs the URL to Crashlytics. Volley calls
 * getHeaders when sending; it adds a versioned Accept header, plus the session token when one is
 * set.
 */
package com.torlerex.android.net;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

public class APIRequest<T> extends JacksonRequest<T> {
  private final static String TAG = "APIRequest";

  /**
   * These constants are read once, when the class is initialized, so a property set after that has
   * no effect on them.
   */
  public final static String SCHEME = System.getProperty("api.scheme", "https");
  public final static String HOST = System.getProperty("api.host", "shop.example");
  public final static String BASE_PATH = "api";

  @NonNull
  public static Uri.Builder getUriBuilderForPath(String apiMethodPath) {
    Uri.Builder uri = new Uri.Builder();
    uri.scheme(SCHEME);
    uri.encodedAuthority(HOST);
    uri.path(BASE_PATH);
    if (apiMethodPath != null) {
      uri.appendEncodedPath(apiMethodPath);
    }
    return uri;
  }


  public static class Builder<T> {
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    int method = Request.Method.GET;
    String url;
    Map<String, Object> params;
    String sessionToken;
    TypeReference<T> typeReference;
    Response.Listener<T> listener;
    Response.ErrorListener errorListener;
    /**
     * This policy has a 10 second timeout and zero retries, so each request is sent once and waits
     * up to 10 seconds before the error listener is called.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    public Builder<T> setMethod(final int method) {
      this.method = method;
      return this;
    }

    /**
     * setUrl, setUri and setAPIPath all write the same url field, so whichever is called last sets
     * the request URL.
     */
    public Builder<T> setUrl(String url) {
      if (url == null) {
        throw new IllegalArgumentException("The Uri cannot be null");
      }
      this.url = url;
      return this;
    }

    public Builder<T> setUri(Uri uri) {
      if (uri == null) {
        throw new IllegalArgumentException("The Uri cannot be null");
      }
      this.url = uri.toString();
      return this;
    }

    public Builder<T> setAPIPath(String apiMethodPath) {
      Uri uri = getUriBuilderForPath(apiMethodPath).build();
      if (uri == null) {
        throw new RuntimeException("Failed to build request URI");
      }
      url = uri.toString();
      return this;
    }

    public Builder<T> setParams(Map<String, Object> params) {
      this.params = params;
      return this;
    }

    public Builder<T> setSessionToken(String sessionToken) {
      this.sessionToken = sessionToken;
      return this;
    }

    public Builder<T> setTypeReference(TypeReference<T> typeReference) {
      this.typeReference = typeReference;
      return this;
    }

    public Builder<T> setListener(Response.Listener<T> listener) {
      this.listener = listener;
      return this;
    }

    public Builder<T> setErrorListener(Response.ErrorListener errorListener) {
      this.errorListener = errorListener;
      return this;
    }

    public APIRequest<T> build() {
      APIRequest<T> request = new APIRequest<>(method, url, params, sessionToken, typeReference,
          listener,
          errorListener);
      // The policy is set after construction, so it replaces whatever policy the request started
      // with.
      request.setRetryPolicy(retryPolicy);
      return request;
    }
  }

  private String sessionToken;

  public APIRequest(int method, String url,
                    TypeReference<T> typeReference,
                    Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {
    super(method, url, typeReference, listener, errorListener);
    Crashlytics.log(Log.DEBUG, TAG, url);
  }

  public APIRequest(int method, String url, Map<String, Object> params,
                    TypeReference<T> typeReference,
                    Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {
    super(method, url, params, typeReference, listener, errorListener);
    Crashlytics.log(Log.DEBUG, TAG, url);
  }

  /**
   * Only this constructor stores a session token; requests made through the other two never send
   * the X-Session-Token header.
   */
  public APIRequest(int method, String url, Map<String, Object> params,
                    String sessionToken,
                    TypeReference<T> typeReference,
                    Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {
    super(method, url, params, typeReference, listener, errorListener);
    Crashlytics.log(Log.DEBUG, TAG, url);
    this.sessionToken = sessionToken;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // A fresh map is built on every call and the superclass headers are not merged in, so these
    // are the only headers that getHeaders supplies.
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "application/vnd.blackfriday.v3");
    if (sessionToken != null) {
      headers.put("X-Session-Token", sessionToken);
    }
    return headers;
  }

}
