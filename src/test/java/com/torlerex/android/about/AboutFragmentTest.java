/*
 * Tests the About section, opened from drawer row 5. It checks the page list and version line,
 * then opens a page whose body came with the list. It follows an in-page link to another page,
 * which fetches its own body. It also checks that a page destroyed before its body arrives loads
 * nothing, and that a page the server sends without a body shows the error dialog.
 */
package com.torlerex.android.about;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Page;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutFragmentTest extends AppTest {

    private static ListView openAbout(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        shadowOf(drawer).performItemClick(5);
        // Waits both for the About fragment and for at least one page row, since the list fills
        // after the request returns.
        Backend.idleUntil(() -> activity.getCurrentFragment() instanceof AboutFragment
                && ((ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list)).getCount() > 0);
        return (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
    }

    /** Taps the page's row and starts the page screen the app asked for. */
    private static PageActivity openPage(MainActivity activity, ListView pages, int position) {
        shadowOf(pages).performItemClick(position);
        // Builds the PageActivity from the intent that the row tap made MainActivity start.
        return Robolectric.buildActivity(PageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static String html(PageActivity page) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        // Returns "" when nothing has been loaded yet, so tests can poll with startsWith or
        // compare directly with "".
        return data == null ? "" : data.data;
    }

    @Test
    public void aboutListsThePagesAndTheVersionAndOpensPagesAndTheirLinks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView pages = openAbout(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) {
            titles.add(((Page) pages.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(Arrays.asList("About Us", "Terms of Service", "Privacy Policy", "Questions and Answers", "Press"), titles);
        TextView version = (TextView) activity.getCurrentFragment().getView().findViewById(android.R.id.text1);
        // The version line includes both the version name and, in parentheses, the version code.
        assertEquals("Version 1.0 (1)", version.getText().toString());

        PageActivity about = openPage(activity, pages, 0);
        assertTrue(html(about).startsWith("<h1>About Us</h1>"));
        // the body came with the list, so nothing is loading
        assertFalse(((SwipeRefreshLayout) about.findViewById(R.id.swipe_container)).isRefreshing());

        WebView body = (WebView) about.findViewById(R.id.webview);
        // Returning true means the app handles the link itself and starts another PageActivity for
        // the "terms" slug, instead of letting the WebView navigate.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://127.0.0.1/terms"));
        Intent linked = shadowOf(about).getNextStartedActivity();
        PageActivity terms = Robolectric.buildActivity(PageActivity.class, linked).setup().get();
        assertEquals("Terms of Service", terms.getTitle().toString());
        // This page was opened from a link rather than from the list, so its body comes from a
        // separate request, which the test waits for.
        Backend.idleUntil(() -> html(terms).startsWith("<h1>Terms of Service</h1>"));

        // a page left before its body arrives loads nothing
        ActivityController<PageActivity> left = Robolectric.buildActivity(PageActivity.class, linked).create();
        // Destroyed right after create, before the body request can answer.
        left.destroy();
        Backend.idleUntil(() -> Backend.pendingRequests() == 0);
        // Running the main looper after the requests finish gives any late response the chance to
        // be delivered. The page must still show nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", html(left.get()));
    }

    @Test
    public void aPageWithoutABodyFromTheServerShowsTheErrorDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 4 is Press, which the backend serves without a body.
        PageActivity press = openPage(activity, openAbout(activity), 4);
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(press.getString(R.string.error_page), shadowOf(dialog).getMessage().toString());
        // When the body is missing, the WebView is never loaded.
        assertEquals("", html(press));
    }
}
