/*
 * Runs the tour screen. Its buttons open a sign-in or sign-up overlay or start a social login, and
 * the agreement links open content pages. Overlays are child views of the tour view; currentView
 * holds the one shown, so setView can replace it and onBackPressed can remove it. The constructor
 * registers this controller with the session, and onNewProfile decides where a finished login
 * goes. removeSessionListener undoes that registration.
 */
package com.torlerex.android.login;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.about.PageActivity;
import com.torlerex.android.model.Page;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.net.APIRequest;

import java.net.URL;

/**
 * Responsible for the main tour view for the BlackFriday app
 */

public class TourViewController implements Response.ErrorListener, Session.EventListener {
  /**
   * Receives each URL clicked in the agreement web view.
   */
  public interface LinkListener {
    void linkClicked(String url);
  }
  /**
   * Custom-scheme markers written into the agreement HTML and compared in linkClicked; they are
   * never loaded.
   */
  static final String termsUrl = "blackfriday-app:terms";
  static final String privacyUrl = "blackfriday-app:privacy";

  private TourActivity activity;
  private TourView tourView;
  private SignUpInViewController signUpInViewController;
  private View currentView;

  public TourViewController(TourActivity activity) {
    this.activity = activity;
    tourView = (TourView) View.inflate(activity, R.layout.view_tour, null);
    initView();

    addSessionListener();
  }

  public View getView() {
    return tourView;
  }

  /**
   * Returns true when an overlay was removed, so the caller can treat the back press as handled.
   * Returns false when no overlay is shown.
   */
  public boolean onBackPressed() {
    boolean result = false;

    if (currentView != null) {
      tourView.removeView(currentView);
      currentView = null;
      result = true;
    }

    return result;
  }

  private void initView() {
    tourView.signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signInClicked();
      }
    });

    tourView.signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signUpClicked();
      }
    });

    tourView.facebookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        signInWithFacebook();
      }
    });

    // Define web view content for link to terms
    String baseContent = "<html><head><style>p,a {color:white; text-decoration:none;}p {text-align: center; vertical-align: middle;}a {font-weight: bold;}</style></head><body><p>By creating an account you agree to the <a href=%1$s>Terms of Service</a> and <a href=%2$s>Privacy Policy</a></p></body></html>";
    // The placeholders %1$s and %2$s take the two marker URLs, so the terms link becomes
    // href=blackfriday-app:terms.
    String content = String.format(baseContent, termsUrl, privacyUrl);
    tourView.setAgreeWebViewHTML(content);
    tourView.setAgreeWebViewListener(new LinkListener() {
      @Override
      public void linkClicked(String url) {
        String path;
        
        // The terms marker maps to "/pages/2" and the privacy marker to "/pages/3"; any other URL
        // throws.
        if (url.equals(termsUrl)) {
          path = "/pages/2";
        } 
        else if (url.equals(privacyUrl)) {
          path = "/pages/3";
        }
        else {
          throw new RuntimeException("Invalid URL" + url);
        }
        
        // Build a page pointing at the chosen path
        Page page = new Page();
        
        try {
          // The page URL is the API base with the chosen path; a malformed result is rethrown
          // unchecked.
          page.setUrl(new URL(APIRequest.getUriBuilderForPath(path).build().toString()));
        }
        catch(Exception ex) {
          throw new RuntimeException("Invalid URL", ex);
        }
        
        Intent intent = new Intent(activity, PageActivity.class);
        intent.putExtra("page", page);
        activity.startActivity(intent);
      }
    });
  }

  private void signInClicked() {
    // The controller is created once and then reused, so the form keeps what was typed between
    // openings.
    if (signUpInViewController == null) {
      signUpInViewController = new SignUpInViewController(activity);
    }

    signUpInViewController.setViewMode(SignUpInViewController.Mode.SignInMode);
    setView(signUpInViewController.getView());
  }

  private void signUpClicked() {
    if (signUpInViewController == null) {
      signUpInViewController = new SignUpInViewController(activity);
    }

    signUpInViewController.setViewMode(SignUpInViewController.Mode.SignUpMode);
    setView(signUpInViewController.getView());
  }

  private void signInWithFacebook() {
    Session session = BlackFridayApplication.getInstance().getSession();
    session.signUpWithFacebook(activity, activity.getCallbackManager(), this);
  }

  /**
   * The previous overlay is removed before the new one is added and remembered. Passing the
   * overlay already shown removes it and adds it back.
   */
  private void setView(View view) {
    tourView.removeView(currentView);
    tourView.addView(view);
    currentView = view;
  }

  /**
   * Public so the owner can register or remove this listener to match its own lifecycle.
   */
  public void addSessionListener() {
    BlackFridayApplication.getInstance().getSession().addEventListener(this);
  }

  public void removeSessionListener() {
    BlackFridayApplication.getInstance().getSession().removeEventListener(this);
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // Errors from the social login started here are only logged.
    Log.d("BF", "Request failed " + error.getMessage());
  }

  @Override
  public void onSignOut() {

  }

  @Override
  public void onSignIn() {

  }

  @Override
  public void onNewProfile(Profile profile, boolean isNewUser) {
    // A new user goes to the second signup screen, kept off the back stack. A returning user
    // simply finishes the tour activity.
    if (isNewUser) {
      Intent intent = new Intent(activity, SecondSignupActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      activity.startActivity(intent);
    } else {
      activity.finish();
    }
  }
}
