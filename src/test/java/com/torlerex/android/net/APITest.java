/*
 * Tests how API requests fail and succeed as the user sees them. The first test drives three
 * failures through real screens: an unreachable article address, an article the server lacks, and
 * a session the server has forgotten. Each ends in an alert dialog, and the first also sends an
 * analytics event. Other tests call API.handleError directly with built Volley errors, fixing
 * which message wins, which buttons an auth failure offers, and that a finishing activity gets no
 * dialog. One test checks that categories arrive in the server's order.
 */
package com.torlerex.android.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlerex.android.AppTest;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.URLHandler;
import com.torlerex.android.articles.ArticleActivity;
import com.torlerex.android.login.TourActivity;
import com.torlerex.android.model.Article;
import com.torlerex.android.model.CategoriesList;
import com.torlerex.android.model.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.torlerex.android.AnalyticsTest.lastHit;
import static com.torlerex.android.URLHandlerTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class APITest extends AppTest {
    private static final String NO_INTERNET = "No internet connection. Please check your connection and try again.";

    /**
     * Waits for a dialog to appear. Callers reset ShadowAlertDialog between steps so an earlier
     * dialog cannot satisfy the wait.
     */
    private static AlertDialog dialogOnceShown() {
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void failedRequestsEndInADialog() throws Exception {
        // the stand-in out of reach: an article whose address names a port nothing listens on
        int closedPort;
        // Binding port 0 lets the system pick a free port. Closing the socket at once leaves a
        // port with nothing listening, so the request is refused and reported as having no
        // internet connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Article article = new Article();
        article.setUrl(new URL("http://127.0.0.1:" + closedPort + "/api/articles/best-tv-deals"));
        Intent intent = new Intent().putExtra(ArticleActivity.EXTRA_ARTICLE, article);
        Robolectric.buildActivity(ArticleActivity.class, intent).setup();
        assertEquals(NO_INTERNET, message(dialogOnceShown()));
        // The failure also goes to analytics as an api error event whose label is the message
        // shown.
        assertEquals("{type=event, category=api, action=error, label=" + NO_INTERNET + "}", lastHit());
        ShadowAlertDialog.reset();

        // the server's own words
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A web link to an unknown article opens the article screen, and the server answers its
        // request with its own error text.
        URLHandler.handleURL(main, "https://shop.example/articles/no-such-article");
        screen(main, ArticleActivity.class);
        AlertDialog dialog = dialogOnceShown();
        assertEquals("Article not found", message(dialog));
        // An ordinary error closes with OK in the negative button slot.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        ShadowAlertDialog.reset();

        // signed in, but the server no longer knows the session: Sign in opens the tour
        Backend.signIn();
        // Lets the sign-in work settle before the server state is cleared.
        Backend.idleUntil(() -> true);
        // The test server forgets its sessions, so the saved token is rejected on the next
        // request.
        server.reset();
        main.findViewById(R.id.drawer_item_profile).performClick();
        dialog = dialogOnceShown();
        assertEquals("Your session has expired, please sign in again", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so screen can still check it.
        Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        screen(main, TourActivity.class);
    }

    @Test
    public void categoriesReachTheCallerInTheServersOrder() {
        final CategoriesList[] categories = {null};
        // categoriesRequest only builds the request; addRequest puts it on the application's
        // queue.
        BlackFridayApplication.addRequest(API.categoriesRequest(response -> categories[0] = response, null));
        Backend.idleUntil(() -> categories[0] != null);
        List<String> titles = new ArrayList<>();
        for (Category category : categories[0].getCategories()) {
            titles.add(category.getTitle());
        }
        assertEquals(Arrays.asList("Electronics", "Computers", "Toys", "Home & Garden", "Apparel", "Appliances"), titles);
    }

    /**
     * Builds a response with the chosen status, no headers and the not-modified flag false.
     */
    private static NetworkResponse answer(int status, String body) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8),
                Collections.<String, String>emptyMap(), false);
    }

    /**
     * Clearing dialogs first makes a null result mean handleError showed nothing.
     */
    private static AlertDialog shown(Activity activity, VolleyError error) {
        ShadowAlertDialog.reset();
        API.handleError(activity, error);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theServersMessageComesFirstThenTimeoutThenConnectionThenNetwork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String network = "A network error occurred. Please try again.";
        // A server error text wins over the generic message. An empty text or a non-JSON body
        // falls back to the generic network message.
        assertEquals("Email has already been taken",
                message(shown(activity, new ServerError(answer(422, "{\"error\":\"Email has already been taken\"}")))));
        assertEquals(network, message(shown(activity, new ServerError(answer(500, "{\"error\":\"\"}")))));
        assertEquals(network, message(shown(activity, new ServerError(answer(502, "<html>Bad gateway</html>")))));
        TimeoutError timeout = new TimeoutError();
        // A timeout whose cause is a refused connection still gets the timeout message, not the
        // no-internet one.
        timeout.initCause(new ConnectException());
        assertEquals("The server took too long to answer. Please try again.", message(shown(activity, timeout)));
        // No-connection errors read as no internet whether the host was unknown or the connection
        // was refused. A plain network error gets the generic text.
        assertEquals(NO_INTERNET, message(shown(activity, new NoConnectionError(new UnknownHostException("shop.example")))));
        assertEquals(NO_INTERNET, message(shown(activity, new NoConnectionError(new ConnectException()))));
        assertEquals(network, message(shown(activity, new NetworkError(new IOException()))));

        // an auth failure offers Sign in in place of OK
        AlertDialog dialog = shown(activity, new AuthFailureError(answer(401, "{\"error\":\"Please sign in first\"}")));
        assertEquals("Please sign in first", message(dialog));
        assertEquals("Sign in", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        Button ok = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The OK button is either absent or not visible.
        assertFalse(ok != null && ok.getVisibility() == android.view.View.VISIBLE);

        // a finishing screen shows and tracks nothing
        String before = lastHit();
        activity.finish();
        // Once the activity is finishing, handleError shows no dialog and the last analytics hit
        // stays the same.
        assertNull(shown(activity, new TimeoutError()));
        assertEquals(before, lastHit());
    }
}
