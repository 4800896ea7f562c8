// Stand-in for the Facebook SDK, used so the app runs without the Facebook service.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Logs in the stand-in account at once. Its token is the system property "facebook.token", which
 * the API stand-in takes as the Facebook identity.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The last registered callback receives the results.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final AccessToken token = new AccessToken(System.getProperty("facebook.token", "stand-in-facebook-user"));
        new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(new LoginResult(token)));
    }

    public void logOut() {
    }
}
