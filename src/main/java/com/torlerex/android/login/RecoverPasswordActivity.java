/*
 * Collects an email address, checks it locally, and sends a password-recovery request, fading the
 * form out for a progress status while the request runs. The email field can be prefilled from an
 * intent extra. The activity is both the success and the error listener for the request, so one of
 * onResponse or onErrorResponse ends the wait. Success shows a dialog whose button closes the
 * screen. An error whose message mentions an email is shown on the field, and any other error goes
 * to the shared API error handler.
 */
package com.torlerex.android.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;

import java.util.Map;

public class RecoverPasswordActivity extends AppCompatActivity implements Response.Listener<Map>, Response.ErrorListener {
    /**
     * Extra key read in onCreate; SignUpInViewController puts the typed email under this key when
     * it opens this screen.
     */
    public static final String EMAIL_EXTRA = "email";
    private TextView statusMessageView;
    private View statusView;
    private View formView;
    private EditText emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.ic_menu_logo);

        emailView = (EditText)findViewById(R.id.email);

        // When the extra is absent, getStringExtra gives null here instead of an address.
        if (getIntent() != null) {
            emailView.setText(getIntent().getStringExtra(EMAIL_EXTRA));
        }

        Button resetButton = (Button)findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resetPassword();
            }
        });

        // These views are looked up after the click listener is set but still inside onCreate,
        // before any click can run, so resetPassword and showProgress find them assigned.
        statusView = findViewById(R.id.status);
        formView = findViewById(R.id.form);
        statusMessageView = (TextView)findViewById(R.id.status_message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed here and reported as handled; any other item is passed to the
        // superclass and its result is returned.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = NavUtils.getParentActivityIntent(this);
                // The up intent carries showSignIn=true, and navigateUpTo goes back to the parent
                // activity that NavUtils resolves.
                intent.putExtra("showSignIn", true);
                NavUtils.navigateUpTo(this, intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Checks run in order: no text, empty string, then no "@" character. Each failure puts an
     * error on the field, focuses it, and sends nothing. Only an address containing "@" gets
     * through and starts a request; for example "a@b" passes and "ab" does not.
     */
    private void resetPassword() {
        if (emailView.getText() == null) {
            emailView.setError(getString(R.string.error_field_required));
            emailView.requestFocus();
        }
        else {
            String email = emailView.getText().toString();

            if (TextUtils.isEmpty(email)) {
                emailView.setError(getString(R.string.error_field_required));
                emailView.requestFocus();
            } else if (!email.contains("@")) {
                emailView.setError(getString(R.string.error_invalid_email));
                emailView.requestFocus();
            } else {
                statusMessageView.setText(R.string.sign_in_progress);
                showProgress(true);

                // The activity is passed as both listeners, so the reply arrives in onResponse or
                // onErrorResponse below.
                APIRequest<Map> request = API.recoverPasswordRequest(email, this, this);
                BlackFridayApplication.addRequest(request);
            }
        }
    }

    /**
     * Cross-fades the two views over the system's short animation time. With show=true the status
     * view goes to alpha 1 and the form to 0; when each fade ends, the faded-out view is set to
     * GONE. Both views are made VISIBLE first so that both fades can be seen.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            statusView.setVisibility(View.VISIBLE);
            statusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    statusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            formView.setVisibility(View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Progress is hidden on both branches so the form comes back for a retry; first, so the
        // field can take focus.
        showProgress(false);

        // parseError can return null; the null check sends that case to handleError. Both
        // capitalisations are matched, so a message such as "Email not found" is shown on the
        // field.
        String message = API.parseError(error);
        if (message != null && (message.contains("Email") || message.contains("email"))) {
            emailView.setError(message);
            emailView.requestFocus();
        } else {
            API.handleError(this, error);
        }
    }

    @Override
    public void onResponse(Map response) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(R.string.message_title_password_recovered);
        alertDialog.setMessage(getString(R.string.message_password_recovered));
        // The neutral button finishes the activity, so the user leaves this screen only after
        // acknowledging the message.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog.show();
        // Progress is hidden after the dialog appears, so the form fades back in beneath it.
        showProgress(false);
    }
}
