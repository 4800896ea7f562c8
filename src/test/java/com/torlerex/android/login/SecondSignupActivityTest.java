/*
 * Checks the second sign-up step for an account that the session has just created. The name field
 * must be filled before anything is sent. A complete form opens the main screen and finishes this
 * one. The test then reads back the push-notification tag and a freshly fetched profile,
 * confirming that the checkbox choices and the name reached them.
 */
package com.torlerex.android.login;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.onesignal.OneSignal;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecondSignupActivityTest extends AppTest {

    @Test
    public void nameIsRequiredThenWelcomeAndTheMainScreen() {
        final Session session = BlackFridayApplication.getInstance().getSession();
        session.signUpWithEmail("new@example.com", "secret", null, null);
        Backend.idleUntil(() -> session.getProfile() != null);
        // The alerts tag starts at 1, so unchecking the alerts box at submit shows up later as a
        // change to 0.
        OneSignal.sendTag("alerts", "1");
        Intent intent = new Intent(BlackFridayApplication.getInstance(), SecondSignupActivity.class);
        final SecondSignupActivity second = Robolectric.buildActivity(SecondSignupActivity.class, intent).setup().get();
        EditText name = (EditText) second.findViewById(R.id.username);

        second.findViewById(R.id.second_sign_up_button).performClick();
        assertEquals("This field is required", name.getError().toString());
        // The condition is already true, so this only idles the backend before checking that the
        // rejected submit started no screen.
        Backend.idleUntil(() -> true);
        assertNull(shadowOf(second).getNextStartedActivity());

        name.setText("Nina New");
        ((CheckBox) second.findViewById(R.id.email_subscribe)).setChecked(true);
        ((CheckBox) second.findViewById(R.id.alerts_subscribe)).setChecked(false);
        second.findViewById(R.id.second_sign_up_button).performClick();
        // A one-element array lets the lambda store its result. The intent is kept in the same
        // poll because getNextStartedActivity removes it, and a second call would return null.
        final Intent[] next = new Intent[1];
        Backend.idleUntil(() -> (next[0] = shadowOf(second).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // back from the main screen does not come back to this one
        assertTrue(second.isFinishing());

        final String[] alerts = new String[1];
        OneSignal.getTags(tags -> alerts[0] = tags.optString("alerts"));
        final Profile[] profile = new Profile[1];
        // The profile is fetched again rather than read from the session, so the asserts check
        // what the submit stored. Both callbacks are asynchronous, which is why the wait covers
        // both.
        session.fetchProfile(p -> profile[0] = p, null);
        Backend.idleUntil(() -> profile[0] != null && alerts[0] != null);
        assertEquals("0", alerts[0]);
        assertEquals("Nina New", profile[0].getName());
        assertTrue(profile[0].isSubscribed());
    }
}
