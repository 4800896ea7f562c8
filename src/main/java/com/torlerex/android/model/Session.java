/*
 * Keeps the session token, persisted in private SharedPreferences, along with the cached Profile,
 * and tells registered EventListeners about sign-in, sign-out and new profiles. Email sign-up,
 * email sign-in and Facebook login each queue an API request through
 * BlackFridayApplication.addRequest. On success, the response goes to API.handleSessionToken and a
 * profile fetch follows. A successful fetch caches the profile, calls the caller's listener, then
 * notifies the event listeners with whether the user is new.
 */
package com.torlerex.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Session {
    private static final String TAG = "Session";
    private static final String TOKEN_KEY = "session_token";
    private static final String PREFERENCES_NAME = "com.torlerex.android.Sesion";

    private String token;
    private Context context;
    private Profile profile;
    private List<EventListener> eventListenerList;

    public Session(@NonNull Context context) {
        this.context = context;
        eventListenerList = new ArrayList<>();
        // Restores a token saved by an earlier signIn, so isSignedIn can be true right after
        // construction; the token is null when none was saved.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token = prefs.getString(TOKEN_KEY, null);
    }

    public void addEventListener(@NonNull EventListener l) {
        eventListenerList.add(l);
    }

    public void removeEventListener(@NonNull EventListener l) {
        eventListenerList.remove(l);
    }

    //
    // Token
    //

    @Nullable
    public String getToken() {
        return token;
    }

    //
    // Authentication
    //

    public void signUpWithEmail(String email, final String password, final Response.Listener<Profile> listener, final Response.ErrorListener errorListener) {
        // The response is handed to API.handleSessionToken before the profile request is built,
        // and this fetch reports the user as new.
        APIRequest<Map> request = API.signupRequest(email, password, new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                API.handleSessionToken(response);
                fetchProfile(listener, errorListener, true); // is new user
            }
        }, errorListener);
        BlackFridayApplication.addRequest(request);
    }

    public void signInWithEmail(String email, String password, final Response.Listener<Profile> listener, final Response.ErrorListener errorListener) {
        APIRequest<Map> request = API.signinRequest(email, password, new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                API.handleSessionToken(response);
                fetchProfile(listener, errorListener, false); // not new user
            }
        }, errorListener);
        BlackFridayApplication.addRequest(request);
    }

    public void signUpWithFacebook(Activity activity, CallbackManager callbackManager, final Response.ErrorListener errorListener) {
        List<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        // The callback is registered before logInWithReadPermissions starts the login, and
        // Facebook delivers the outcome through callbackManager. A cancel or a login error reaches
        // errorListener as a VolleyError.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                APIRequest<Map> request = API.facebookSigninRequest(loginResult.getAccessToken().getToken(),
                        new Response.Listener<Map>() {
                            @Override
                            public void onResponse(Map response) {
                                Log.d("BF", "Signed in with Facebook");
                                boolean isNewUser = false;

                                // The is_new_user field may arrive as boolean, string or number.
                                Object newUserObject = response.get("is_new_user");
                                // A missing key or any other type leaves false. Strings go through
                                // parseBoolean, so only "true" in any letter case counts. Numbers
                                // count only when intValue is 1, so 1.0 is true and 2 is false.
                                if (newUserObject instanceof Boolean) {
                                    isNewUser = (Boolean) newUserObject;
                                } else if (newUserObject instanceof String) {
                                    isNewUser = Boolean.parseBoolean((String) newUserObject);
                                } else if (newUserObject instanceof Number) {
                                    isNewUser = ((Number) newUserObject).intValue() == 1;
                                }
                                API.handleSessionToken(response);

                                // No caller listener is passed here, so the new profile reaches
                                // only the event listeners, along with the parsed new-user flag.
                                fetchProfile(null, errorListener, isNewUser);
                            }
                        }, errorListener);
                BlackFridayApplication.addRequest(request);
            }

            @Override
            public void onCancel() {
                errorListener.onErrorResponse(new VolleyError("Facebook login cancelled"));
            }

            @Override
            public void onError(FacebookException e) {
                errorListener.onErrorResponse(new VolleyError("Facebook login error"));
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public boolean isSignedIn() {
        return token != null && !TextUtils.isEmpty(token);
    }

    public void signIn(@NonNull String token) {
        this.token = token;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply saves asynchronously while the field is already set, so isSignedIn changes before
        // storage finishes.
        prefs.edit().putString(TOKEN_KEY, token).apply();
        Crashlytics.log(Log.INFO, TAG, "Signed in");
        // Listeners run synchronously in the order they were added. They must not add or remove
        // listeners from inside the callback, because this for-each over the ArrayList would then
        // throw ConcurrentModificationException.
        for (EventListener l : eventListenerList) {
            l.onSignIn();
        }
    }

    public void signOut() {
        token = null;
        // The profile is cleared along with the token, so getProfile cannot return the previous
        // user's data after a later signIn that precedes a fetch.
        profile = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(TOKEN_KEY).apply();
        LoginManager.getInstance().logOut();
        Crashlytics.log(Log.INFO, TAG, "Signed out");
        for (EventListener l : eventListenerList) {
            l.onSignOut();
        }
    }

    //
    // Profile
    //

    @Nullable
    public Profile getProfile() {
        // A cached profile stays hidden while no token is held, so callers get null when signed
        // out even if setProfile was called.
        if (!isSignedIn()) {
            return null;
        }
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void fetchProfile(final Response.Listener<Profile> listener, final Response.ErrorListener errorListener) {
        // Public callers always get the not-new-user flag.
        fetchProfile(listener, errorListener, false); // not a new user
    }

    // Fetch profile and notify listeners about new Profile and if user is new
    private void fetchProfile(final Response.Listener<Profile> listener,
                              final Response.ErrorListener errorListener,
                              final boolean isNewUser) {
        Crashlytics.log(Log.DEBUG, TAG, "Fetch profile");
        APIRequest<Profile> request = API.profileRequest(new Response.Listener<Profile>() {
            @Override
            public void onResponse(Profile response) {
                // The profile is cached before the caller's listener runs, so that listener can
                // already read it through getProfile while signed in; event listeners are told
                // last.
                setProfile(response);
                if (listener != null) {
                    listener.onResponse(response);
                }
                notifyNewProfile(response, isNewUser);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the cached profile is left unchanged and event listeners are not
                // notified.
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });
        BlackFridayApplication.addRequest(request);
    }

    public void notifyNewProfile(@Nullable Profile p, boolean isNewUser) {
        Crashlytics.log(Log.DEBUG, TAG, "New profile");
        for (EventListener l : eventListenerList) {
            l.onNewProfile(p, isNewUser);
        }
    }

    /**
     * onSignIn is fired from signIn and onSignOut from signOut. onNewProfile is fired after each
     * successful fetch and on direct notifyNewProfile calls.
     */
    public interface EventListener {
        void onSignIn();
        void onSignOut();
        void onNewProfile(Profile p, boolean isNewUser);
    }
}
