/*
 * Tests the tour screen that holds the sign-in and sign-up forms. Each test starts from a fresh
 * main screen and reaches the tour through a drawer button. Helpers fill and submit the form, and
 * wait for the next screen the tour starts. The tests cover sign-in closing the tour and filling
 * the drawer, and sign-up or first Facebook use leading to the second step. They also cover server
 * errors shown on the matching field, local checks that block sending, the terms and privacy
 * links, and how API.parseError picks text out of an error body.
 */
package com.torlerex.android.login;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.about.PageActivity;
import com.torlerex.android.model.Page;
import com.torlerex.android.net.API;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TourActivityTest extends AppTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the drawer's sign-in or sign-up button and starts the tour it asks for. */
    private TourActivity openTour(int drawerButton) {
        main.findViewById(drawerButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the drawer button started some other screen.
        assertEquals(TourActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TourActivity.class, intent).setup().get();
    }

    /**
     * Presses the sign_in_button id whether the tour shows the sign-in or the sign-up form; the
     * sign-up test relies on this.
     */
    private static void submit(TourActivity tour, String email, String password) {
        ((EditText) tour.findViewById(R.id.email)).setText(email);
        ((EditText) tour.findViewById(R.id.password)).setText(password);
        tour.findViewById(R.id.sign_in_button).performClick();
    }

    private static Intent nextStarted(final TourActivity tour) {
        final Intent[] next = new Intent[1];
        // The intent is captured inside the polled condition because getNextStartedActivity
        // removes it; polling again afterwards would return null.
        Backend.idleUntil(() -> (next[0] = shadowOf(tour).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void signInClosesTheTourAndTheDrawerShowsTheProfile() {
        TourActivity tour = openTour(R.id.sign_in_button);
        tour.findViewById(R.id.sign_in).performClick();
        submit(tour, "shopper@example.com", "shop1234");

        // A successful sign-in finishes the tour. The main screen, still alive beneath it, then
        // shows the profile in its drawer and hides the sign-in entry.
        Backend.idleUntil(tour::isFinishing);
        final View profile = main.findViewById(R.id.drawer_item_profile);
        Backend.idleUntil(() -> profile.getVisibility() == View.VISIBLE);
        assertEquals("Sam Shopper", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_item_signin).getVisibility());
    }

    @Test
    public void signUpGoesOnToTheSecondSignUp() {
        TourActivity tour = openTour(R.id.sign_up_button);
        tour.findViewById(R.id.sign_up).performClick();
        submit(tour, "new@example.com", "secret");

        assertEquals(SecondSignupActivity.class.getName(), nextStarted(tour).getComponent().getClassName());
    }

    @Test
    public void facebookFirstUseIsANewUserAndLaterUsesAreNot() {
        TourActivity tour = openTour(R.id.sign_in_button);
        // The first Facebook use counts as a new user and leads to the second sign-up step.
        tour.findViewById(R.id.facebook).performClick();
        assertEquals(SecondSignupActivity.class.getName(), nextStarted(tour).getComponent().getClassName());

        BlackFridayApplication.getInstance().getSession().signOut();
        final TourActivity again = openTour(R.id.sign_in_button);
        again.findViewById(R.id.sign_in).performClick();
        // The form's own Facebook button.
        ((SignUpInView) again.findViewById(R.id.email).getParent().getParent()).facebookButton.performClick();
        // The user is now known, so the tour only finishes and starts no further screen.
        Backend.idleUntil(again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void serverMessagesShowOnTheirField() {
        TourActivity tour = openTour(R.id.sign_in_button);
        tour.findViewById(R.id.sign_in).performClick();
        final EditText email = (EditText) tour.findViewById(R.id.email);
        final EditText password = (EditText) tour.findViewById(R.id.password);

        // A wrong password is reported on the password field alone, which takes the focus.
        submit(tour, "shopper@example.com", "wrong-password");
        Backend.idleUntil(() -> password.getError() != null);
        assertEquals("Invalid password", password.getError().toString());
        assertTrue(password.hasFocus());
        assertNull(email.getError());

        tour.findViewById(R.id.sign_up_redirect).performClick();
        // The redirect switches to the sign-up form. The same email in upper case is still
        // reported as taken.
        submit(tour, "SHOPPER@example.com", "secret");
        Backend.idleUntil(() -> email.getError() != null);
        assertEquals("Email has already been taken", email.getError().toString());
        assertTrue(email.hasFocus());
        // Errors the server ties to a field are shown without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void formChecksMarkTheFieldAndSendNothing() {
        TourActivity tour = openTour(R.id.sign_in_button);
        tour.findViewById(R.id.sign_in).performClick();
        SignUpInView form = (SignUpInView) tour.findViewById(R.id.email).getParent().getParent();

        // Empty fields fail the local checks: both get the required message, and the email field
        // takes the focus.
        submit(tour, "", "");
        assertEquals("This field is required", form.emailEditText.getError().toString());
        assertEquals("This field is required", form.passwordEditText.getError().toString());
        assertTrue(form.emailEditText.hasFocus());
        final int[] posts = {0};
        // cancelAll is used only to walk the queue. The filter counts POST requests but always
        // returns false, because the count's old value is never below 0. Nothing is cancelled, and
        // a count of 0 shows that no request was sent.
        BlackFridayApplication.getInstance().getRequestQueue().cancelAll(r -> r.getMethod() == Request.Method.POST && posts[0]++ < 0);
        assertEquals(0, posts[0]);

        form.emailEditText.setText("shopper@example.com");
        form.passwordEditText.setText("abc");
        // validate runs the checks without sending. A three-character password fails the
        // four-character minimum, while the email passes.
        assertFalse(form.validate());
        assertNull(form.emailEditText.getError());
        assertEquals("The password must have at least 4 characters", form.passwordEditText.getError().toString());
        assertTrue(form.passwordEditText.hasFocus());

        form.emailEditText.setText("shopper.example.com");
        form.passwordEditText.setText("shop");
        // shopper.example.com fails the email check, the four-character password passes, and the
        // earlier password error is cleared.
        assertFalse(form.validate());
        assertEquals("This email address is invalid", form.emailEditText.getError().toString());
        assertNull(form.passwordEditText.getError());
    }

    @Test
    public void termsAndPrivacyOpenPagesTwoAndThree() {
        TourActivity tour = openTour(R.id.sign_in_button);
        WebView links = (WebView) tour.findViewById(R.id.agree_links);
        WebViewClient client = shadowOf(links).getWebViewClient();

        // Links in the agreement web view use a custom scheme. The client turns terms and privacy
        // into a PageActivity for pages 2 and 3.
        client.shouldOverrideUrlLoading(links, "blackfriday-app:terms");
        Page terms = shadowOf(tour).getNextStartedActivity().getParcelableExtra(PageActivity.EXTRA_PAGE);
        assertTrue(terms.getUrl().toString().endsWith("/pages/2"));
        client.shouldOverrideUrlLoading(links, "blackfriday-app:privacy");
        Page privacy = shadowOf(tour).getNextStartedActivity().getParcelableExtra(PageActivity.EXTRA_PAGE);
        assertTrue(privacy.getUrl().toString().endsWith("/pages/3"));
    }

    /**
     * Builds an error whose response body is the given text and whose getMessage is fixed. This
     * lets a test tell when parseError falls back to the error's own message.
     */
    private static VolleyError error(String body) {
        return new VolleyError(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8))) {
            @Override
            public String getMessage() {
                return "Volley says 422";
            }
        };
    }

    @Test
    public void parseErrorReadsTheErrorOfAJsonObjectBody() {
        assertEquals("Invalid password", API.parseError(error("{\"error\":\"Invalid password\",\"code\":7}")));
        // Without an error text the error's own message stands.
        assertEquals("Volley says 422", API.parseError(error("{\"errors\":{\"email\":[\"is taken\"]}}")));
        // An empty error string counts as no error text.
        assertEquals("Volley says 422", API.parseError(error("{\"error\":\"\"}")));
        // No JSON object, no body, no response: nothing to show from the server.
        assertNull(API.parseError(error("<html>Bad gateway</html>")));
        assertNull(API.parseError(error("")));
        // An error with no response and a null error both give null.
        assertNull(API.parseError(new VolleyError("timeout")));
        assertNull(API.parseError(null));
    }
}
