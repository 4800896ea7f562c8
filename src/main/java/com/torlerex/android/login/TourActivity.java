package com.torlerex.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.CallbackManager;

/**
 * Shows the tour with its sign-in and sign-up forms. It holds the Facebook callback manager the
 * forms sign in with and hands it the activity results.
 */
public class TourActivity extends AppCompatActivity {

    private TourViewController tourViewController;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();

        tourViewController = new TourViewController(this);
        setContentView(tourViewController.getView());
    }

    @Override
    protected void onDestroy() {
        // The controller listens to the application's session, which outlives this activity.
        tourViewController.removeSessionListener();
        super.onDestroy();
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes an open sign-in or sign-up form.
     */
    @Override
    public void onBackPressed() {
        if (!tourViewController.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
