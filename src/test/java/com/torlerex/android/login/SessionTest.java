/*
 * Exercises the session that the application owns. It covers restoring a saved token after a
 * restart, and the order in which registered listeners and the caller's callback hear about
 * sign-up, sign-out and sign-in. It checks that the token is stored and cleared, and how the
 * is_new_user value of a Facebook sign-up reply is read. The last test swaps the application's
 * request queue for one whose network answers in-process, so each reply form can be tried in turn.
 */
package com.torlerex.android.login;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.facebook.CallbackManager;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionTest extends AppTest {
    private BlackFridayApplication app;

    @Before
    public void setUp() {
        app = BlackFridayApplication.getInstance();
    }

    @Test
    public void theAppRestartedWithASavedSessionStartsSignedIn() {
        Backend.signIn();

        // The process starts again: only the saved token is left.
        app.onCreate();
        // Calling onCreate again rebuilds the session from storage. The session counts as signed
        // in from the token alone, and its profile stays null until something fetches it.
        final Session session = app.getSession();
        assertTrue(session.isSignedIn());
        assertNull(session.getProfile());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View header = main.findViewById(R.id.drawer_item_profile);
        // The drawer header becomes visible only after the main screen has fetched the profile,
        // which also fills the session's profile.
        Backend.idleUntil(() -> header.getVisibility() == View.VISIBLE);
        assertEquals("Sam Shopper", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("Sam Shopper", session.getProfile().getName());
    }

    @Test
    public void listenersRunInOrderAndTheTokenIsSavedAndRemoved() {
        final Session session = app.getSession();
        final List<String> events = new ArrayList<>();
        // Two listeners that differ only by name make their relative call order visible in the
        // event list.
        for (final String name : new String[] {"first", "second"}) {
            session.addEventListener(new Session.EventListener() {
                @Override
                public void onSignIn() {
                    events.add(name + " in " + session.getToken());
                }

                @Override
                public void onSignOut() {
                    // Sign-out listeners are expected to see the session already signed out, with
                    // no profile.
                    events.add(name + " out " + session.isSignedIn() + " " + session.getProfile());
                }

                @Override
                public void onNewProfile(Profile p, boolean isNewUser) {
                    // The last field records whether the profile passed in is already the one the
                    // session holds.
                    events.add(name + " " + p.getEmail() + " new " + isNewUser + " " + (session.getProfile() == p));
                }
            });
        }

        session.signUpWithEmail("new@example.com", "secret", p -> events.add("caller " + p.getEmail()), null);
        // Sign-up yields five events: two onSignIn calls, then the caller's callback, then two
        // onNewProfile calls with isNewUser true.
        Backend.idleUntil(() -> events.size() == 5);
        String token = session.getToken();
        assertEquals(Arrays.asList("first in " + token, "second in " + token, "caller new@example.com",
                "first new@example.com new true true", "second new@example.com new true true"), events);
        // A new Session on the same application reads the stored token. Equality here shows the
        // token was saved, and after signOut the same read returns null.
        assertEquals(token, new Session(app).getToken());

        events.clear();
        session.signOut();
        assertEquals(Arrays.asList("first out false null", "second out false null"), events);
        assertNull(new Session(app).getToken());

        events.clear();
        session.signInWithEmail("shopper@example.com", "shop1234", null, null);
        // Email sign-in without a caller callback gives four events. The fourth is the second
        // listener's profile event, with isNewUser false.
        Backend.idleUntil(() -> events.size() == 4);
        assertEquals("second shopper@example.com new false true", events.get(3));
    }

    @Test
    public void facebookIsNewUserForms() throws Exception {
        // The API answers sessions/facebook with the form under test.
        final String[] isNewUser = new String[1];
        // The lambda serves as the queue's network and answers each request with a 200 response.
        // The Facebook session URL gets the current is_new_user form, and any other URL gets a
        // fixed profile.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> new NetworkResponse((
                request.getUrl().endsWith("sessions/facebook")
                        ? "{\"session_token\":\"t\"" + isNewUser[0] + "}"
                        : "{\"id\":1,\"email\":\"fb@example.com\"}").getBytes(StandardCharsets.UTF_8)));
        queue.start();
        // Reflection replaces the application's private requestQueue field, so the session's
        // requests go through this queue.
        Field field = BlackFridayApplication.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        field.set(app, queue);

        final Boolean[] heard = new Boolean[1];
        Session session = app.getSession();
        session.addEventListener(new Session.EventListener() {
            @Override
            public void onSignIn() {
            }

            @Override
            public void onSignOut() {
            }

            @Override
            public void onNewProfile(Profile p, boolean isNew) {
                heard[0] = isNew;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Forms pair with the expected flags by index. Literal true, the string TRUE, 1 and 1.5
        // count as new. The values 2, the string 1, false, null and an absent key do not.
        String[] forms = {"true", "\"TRUE\"", "1", "1.5", "2", "\"1\"", "false", "null", null};
        boolean[] expected = {true, true, true, true, false, false, false, false, false};
        for (int i = 0; i < forms.length; i++) {
            // A null form leaves the key out, so the body is just the session token "t".
            isNewUser[0] = forms[i] == null ? "" : ",\"is_new_user\":" + forms[i];
            // Clearing heard before each round makes the wait see only this round's callback.
            heard[0] = null;
            session.signUpWithFacebook(activity, CallbackManager.Factory.create(), null);
            Backend.idleUntil(() -> heard[0] != null);
            assertEquals(forms[i], expected[i], heard[0]);
            assertEquals("t", session.getToken());
        }
        // Stops the dispatcher threads started by queue.start above.
        queue.stop();
    }
}
