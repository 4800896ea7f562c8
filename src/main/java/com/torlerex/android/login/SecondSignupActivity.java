/*
 * Last signup step: it asks for a name and two subscription choices, records the alerts choice as
 * a push tag, and sends the name and the email choice to the server. At most one request is kept
 * pending in currentRequest. That field blocks repeat submits, and both callbacks clear it. On
 * success the main screen opens and this one finishes. On failure the error is reported and the
 * progress overlay is hidden so the user can retry.
 */
package com.torlerex.android.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.FullscreenProgressIndicator;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.onesignal.OneSignal;

import java.util.Map;

public class SecondSignupActivity extends AppCompatActivity {
    private static final String TAG = "SecondSignupActivity";

    private EditText nameField;
    private CheckBox emailSubscribeCheckbox;
    /**
     * Non-null only while a profile request is in flight; both callbacks reset it to null.
     */
    private APIRequest<Map> currentRequest;
    private FullscreenProgressIndicator progressIndicator;
    private CheckBox alertsSubscribeCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_signup);

        getSupportActionBar().setLogo(R.drawable.ic_menu_logo);

        nameField = (EditText) findViewById(R.id.username);
        emailSubscribeCheckbox = (CheckBox) findViewById(R.id.email_subscribe);

        Button startButton = (Button) findViewById(R.id.second_sign_up_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfileNameAndSubscribed();
            }
        });

        alertsSubscribeCheckbox = (CheckBox) findViewById(R.id.alerts_subscribe);

        // The progress indicator is built over the signup form view, with this activity as its
        // owner.
        progressIndicator = new FullscreenProgressIndicator(this, findViewById(R.id.second_signup_form));
    }

    /**
     * Because back presses are ignored, the only way forward from this screen is a successful
     * submit.
     */
    @Override
    public void onBackPressed() {
      // Back navigation is disabled on this screen
    }

    private void updateProfileNameAndSubscribed() {
        // A tap while a request is pending does nothing.
        if (currentRequest == null) {
            // Clears the error from an earlier attempt before checking again.
            nameField.setError(null);

            String username = nameField.getText().toString();

            // Only an empty name is rejected.
            if (TextUtils.isEmpty(username)) {
                nameField.setError(getString(R.string.error_field_required));
                nameField.requestFocus();
            }
            else {
                // The keyboard is hidden before the progress overlay is shown.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

                progressIndicator.showProgress(R.string.updating_profile);

                // The alerts choice is sent as tag value "1" or "0" before the profile request
                // starts, whatever that request's outcome.
                OneSignal.sendTag(MainActivity.PUSH_CATEGORY.alerts.toString(), alertsSubscribeCheckbox.isChecked() ? "1" : "0");

                final boolean subscribe = emailSubscribeCheckbox.isChecked();

                currentRequest = API.secondSignupRequest(username, subscribe, new Response.Listener<Map>() {
                    @Override
                    public void onResponse(Map response) {
                        Intent intent = new Intent(SecondSignupActivity.this, MainActivity.class);
                        // On success this screen closes behind the main screen, so back never returns
                        // to it.
                        startActivityForResult(intent, 0);
                        finish();
                        currentRequest = null;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error updating profile", error);
                        API.handleError(SecondSignupActivity.this, error);
                        progressIndicator.hideProgress();
                        // Clearing the pending request lets the next tap send a new one.
                        currentRequest = null;
                    }
                });

                BlackFridayApplication.addRequest(currentRequest);
            }
        }
    }
}
