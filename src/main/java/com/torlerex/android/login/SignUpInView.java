/*
 * Form view shared by sign-in and sign-up. Once inflated it finds its child widgets, it validates
 * email and password locally, and it switches its labels between the two modes. The widget fields
 * are public so a controller can read values and attach listeners. showSignIn and showSignUp
 * change only texts and the forgot-password visibility. The progress calls are passed to a
 * full-screen indicator built over this view.
 */
package com.torlerex.android.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlerex.android.FullscreenProgressIndicator;
import com.torlerex.android.R;

/**
 * Sign in/sign up form for the tour section of the main BF app
 */

public class SignUpInView extends ScrollView {
  /**
   * These public widget fields stay null until onFinishInflate runs, so callers can use them only
   * after inflation.
   */
  public EditText emailEditText;
  public EditText passwordEditText;
  public Button signInButton;
  public Button forgotPasswordButton;
  public Button facebookButton;
  public Button toggleButton;
  public TextView promptTextView;
  private FullscreenProgressIndicator progressIndicator;

  public SignUpInView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The context is cast to Activity, so the view must be inflated with an activity context, as
    // SignUpInViewController does.
    progressIndicator = new FullscreenProgressIndicator((Activity)this.getContext(), this);

    emailEditText = (EditText) findViewById(R.id.email);
    passwordEditText = (EditText) findViewById(R.id.password);
    forgotPasswordButton = (Button) findViewById(R.id.forgot_password);
    signInButton = (Button) findViewById(R.id.sign_in_button);
    facebookButton = (Button) findViewById(R.id.facebook);
    toggleButton = (Button) findViewById(R.id.sign_up_redirect);
    promptTextView = (TextView) findViewById(R.id.sign_up_redirect_prompt);
  }

  /**
   * Shows a message, such as one parsed from a server error, on the email field and moves focus
   * there.
   */
  public void setEmailError(String error) {
    emailEditText.setError(error);
    emailEditText.requestFocus();
  }

  public void setPasswordError(String error) {
    passwordEditText.setError(error);
    passwordEditText.requestFocus();
  }

  /**
   * Both fields are checked on every call, so both can show errors at once. The email is checked
   * after the password, so when both fail, focus ends on the email field. A password needs at
   * least 4 characters ("abc" fails, "abcd" passes), and an email needs only an "@". When the form
   * passes, the keyboard is hidden.
   */
  public boolean validate() {
    boolean pass = true;
    View focusView = null;

    // Clears errors left from an earlier call.
    emailEditText.setError(null);
    passwordEditText.setError(null);

    String email = emailEditText.getText().toString();
    String password = passwordEditText.getText().toString();

    if (TextUtils.isEmpty(password)) {
      passwordEditText.setError(getContext().getString(R.string.error_field_required));
      focusView = passwordEditText;
      pass = false;
    } else if (password.length() < 4) {
      passwordEditText.setError(getContext().getString(R.string.error_invalid_password));
      focusView = passwordEditText;
      pass = false;
    }

    if (TextUtils.isEmpty(email)) {
      emailEditText.setError(getContext().getString(R.string.error_field_required));
      focusView = emailEditText;
      pass = false;
    } else if (!email.contains("@")) {
      emailEditText.setError(getContext().getString(R.string.error_invalid_email));
      focusView = emailEditText;
      pass = false;
    }

    // focusView is non-null here whenever pass is false, because every failing branch sets both.
    if (!pass) {
      focusView.requestFocus();
    } else {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    return pass;
  }

  /**
   * Sign-up mode hides the forgot-password button and relabels the submit button, the toggle
   * button and the prompt.
   */
  public void showSignUp() {
    forgotPasswordButton.setVisibility(View.GONE);
    signInButton.setText(getContext().getString(R.string.sign_up_bold));
    toggleButton.setText(getContext().getString(R.string.sign_in));
    promptTextView.setText(getContext().getString(R.string.sign_up_already_signed_up));
  }

  public void showSignIn() {
    forgotPasswordButton.setVisibility(View.VISIBLE);
    signInButton.setText(getContext().getString(R.string.sign_in_bold));
    toggleButton.setText(getContext().getString(R.string.sign_up));
    promptTextView.setText(getContext().getString(R.string.sign_in_no_account));
  }

  public void showProgress(int stringId) {
    progressIndicator.showProgress(stringId);
  }

  public void hideProgress() {
    progressIndicator.hideProgress();
  }
}
