/*
 * Drives a SignUpInView for the tour screen and keeps a mode that decides whether a submit signs
 * in or signs up. A submit comes from the button or from the password field's editor action. Both
 * validate through the view, show progress, and call the session with this controller as the error
 * listener. Forgot-password opens the recovery screen with the typed email. The social button
 * starts a session login through the activity's callback manager. Errors go to the field whose
 * name appears in the message, otherwise to the shared handler.
 */
package com.torlerex.android.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Session;
import com.torlerex.android.net.API;

/**
 * Responsible for drawing and handling events related to the sign-in view for the tour activity
 */

public class SignUpInViewController implements Response.ErrorListener {
  public enum Mode { SignInMode, SignUpMode }

  /**
   * Sign-in is the default until setViewMode or the toggle button changes it.
   */
  private Mode mode = Mode.SignInMode;
  private TourActivity activity;
  private SignUpInView signUpInView;

  public SignUpInViewController(TourActivity activity) {
    this.activity = activity;
    // Inflating with the activity satisfies the view's Activity cast. The null root leaves the
    // view detached until TourViewController adds it.
    signUpInView = (SignUpInView) View.inflate(activity, R.layout.view_signin, null);
    init();
  }

  public View getView() {
    return signUpInView;
  }

  /**
   * Stores the mode and relabels the view at once, so the texts always match the mode used by
   * signUpIn.
   */
  public void setViewMode(Mode mode) {
    this.mode = mode;
    updateView();
  }

  private void init() {
    signUpInView.passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
        boolean result = false;

        // Reacts to the custom action id R.id.login and to IME_NULL, which comes from the Enter
        // key. Any other action returns false so the default handling runs.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          signUpIn();
          result = true;
        }

        return result;
      }
    });

    signUpInView.signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        signUpIn();
      }
    });

    signUpInView.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, RecoverPasswordActivity.class);
        // NO_HISTORY keeps the recovery screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The current email text is passed along so the recovery form starts prefilled.
        intent.putExtra(RecoverPasswordActivity.EMAIL_EXTRA, signUpInView.emailEditText.getText().toString());
        activity.startActivity(intent);
      }
    });

    signUpInView.facebookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Session session = BlackFridayApplication.getInstance().getSession();
        // This controller receives any error from the social login.
        session.signUpWithFacebook(activity, activity.getCallbackManager(), SignUpInViewController.this);
      }
    });

    signUpInView.toggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleViewMode();
      }
    });
  }

  /**
   * Flips between the two modes, then relabels the view to match.
   */
  private void toggleViewMode() {
    switch (mode) {
      case SignInMode:
        mode = Mode.SignUpMode;
        break;
      case SignUpMode:
        mode = Mode.SignInMode;
        break;
    }

    updateView();
  }

  private void updateView() {
    switch (mode) {
      case SignInMode:
        signUpInView.showSignIn();
        break;
      case SignUpMode:
        signUpInView.showSignUp();
        break;
    }
  }

  /**
   * The mode chooses the request type; both paths validate first and do nothing if the form fails.
   */
  private void signUpIn() {
    switch (mode) {
      case SignInMode:
        signIn();
        break;
      case SignUpMode:
        signUp();
        break;
    }
  }

  private void signUp() {
    if (signUpInView.validate()) {
      signUpInView.showProgress(R.string.sign_up_progress);
      String email = signUpInView.emailEditText.getText().toString();
      String password = signUpInView.passwordEditText.getText().toString();
      // Only this controller's error listener is supplied to the session here.
      BlackFridayApplication.getInstance().getSession().signUpWithEmail(email, password, null, this);
    }
  }

  private void signIn() {
    if (signUpInView.validate()) {
      signUpInView.showProgress(R.string.sign_in_progress);
      String email = signUpInView.emailEditText.getText().toString();
      String password = signUpInView.passwordEditText.getText().toString();
      BlackFridayApplication.getInstance().getSession().signInWithEmail(email, password, null, this);
    }
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    Log.d("BF", "Request failed " + error.getMessage());

    // Progress is hidden on every error path, first, so the form is shown again and the field
    // with the message can take focus.
    signUpInView.hideProgress();

    // Routing rules: "Email already used" goes to the email field and "Password too short" to the
    // password field. A message naming both goes to the email field, because email is tested
    // first. A null or any other message goes to handleError.
    String message = API.parseError(error);
    if (message != null && (message.contains("Email") || message.contains("email"))) {
      signUpInView.setEmailError(message);
    } else if (message != null && (message.contains("Password") || message.contains("password"))) {
      signUpInView.setPasswordError(message);
    } else {
      // The view's context is the activity it was inflated with.
      Activity activity = (Activity)signUpInView.getContext();
      API.handleError(activity, error);
    }
  }
}
