/*
 * Shows one Page as HTML in a WebView, starting from the Page passed in the intent. If that Page
 * has a body, it is rendered at once. Otherwise its URL is fetched, and onResponse or
 * onErrorResponse renders the result or reports the failure. currentRequest tracks the request in
 * flight: performRequest cancels any earlier one, both callbacks clear it, and onDestroy cancels
 * whatever remains. Every link tapped inside the page goes first to URLHandler and otherwise to an
 * external viewer, so the WebView itself never navigates away.
 */
package com.torlerex.android.about;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.URLHandler;
import com.torlerex.android.model.Page;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;

public class PageActivity extends AppCompatActivity
        implements Response.Listener<Page>, Response.ErrorListener {

    /**
     * Intent extra key under which callers put the Page to show, as AboutFragment and its
     * PageDelegate do.
     */
    public static final String EXTRA_PAGE = "page";


    private Page page;
    private WebView webView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Non-null only while a page request is outstanding.
     */
    private APIRequest<Page> currentRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(
                R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
        // The spinner shows from the start and is turned off once content loads or a request
        // fails; pull-to-refresh itself is disabled.
        swipeLayout.setRefreshing(true);
        swipeLayout.setEnabled(false);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Try finding a matching URL handler.
                if (!URLHandler.handleURL(PageActivity.this, url)) {
                    // Default to the web browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true for every URL stops the WebView from loading it; the tap is
                // handled entirely by URLHandler or by the ACTION_VIEW intent above.
                return true;
            }

        });

        // Grab page from intent
        Intent intent = getIntent();
        page = intent.getParcelableExtra(EXTRA_PAGE);
        setTitle();
        setupActionBar();

        // If we didn't get a page body instance, perform a request
        if (TextUtils.isEmpty(page.getBody())) {
            performRequest();
        } else {
            // Relative links and resources in the HTML resolve against the API root built from the
            // path "/".
            String baseURL = APIRequest.getUriBuilderForPath("/").build().toString();
            webView.loadDataWithBaseURL(baseURL, page.getBody(), "text/html", "UTF-8", null);
            swipeLayout.setRefreshing(false);
        }

    }

    @Override
    protected void onDestroy() {
        // A request still in flight would answer into the finished screen.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        super.onDestroy();
    }

    private void setTitle() {
        // Keeps the current title when there is no page or the page has no title; onResponse calls
        // this again after a fetch.
        if (page != null && page.getTitle() != null) {
            setTitle(page.getTitle());
        }
    }

    private void setupActionBar() {
        ActionBar actionbar = getSupportActionBar();

        // Shows the up arrow, which onOptionsItemSelected handles.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setLogo(R.drawable.ic_menu_logo);
    }

    private void performRequest() {
        // Cancelling first keeps at most one page request outstanding.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        currentRequest = API.pageRequest(page.getUrl(), this, this);
        BlackFridayApplication.addRequest(currentRequest);
    }


    /* Request Callbacks
     * ------------------------------------------------------------------------------------------ */

    @Override
    public void onErrorResponse(VolleyError error) {
        API.handleError(this, error);
        swipeLayout.setRefreshing(false);
        // Clearing the reference stops onDestroy from cancelling a request that has already
        // finished.
        currentRequest = null;
    }

    @Override
    public void onResponse(Page response) {
        // A response without a body counts as a failure: the current page and WebView content stay
        // as they were and an error dialog is shown.
        if (response != null && response.getBody() != null) {
            page = response;
            setTitle();

            String baseURL = APIRequest.getUriBuilderForPath("/").build().toString();
            webView.loadDataWithBaseURL(baseURL, page.getBody(), "text/html", "UTF-8", null);

            swipeLayout.setRefreshing(false);
            currentRequest = null;
        } else {
            showError();
            swipeLayout.setRefreshing(false);
            currentRequest = null;
        }
    }

    private void showError() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Error");
        alert.setMessage(getString(R.string.error_page));
        // The OK button does nothing beyond the dialog's own dismissal.
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No action to perform
                    }
                }
        );
        alert.show();
    }

    /* Navigation
     * ------------------------------------------------------------------------------------------ */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // The parent intent carries NavigationDrawer.ABOUT_ID under the key
                // "selectedItemId".
                upIntent.putExtra("selectedItemId", NavigationDrawer.ABOUT_ID);
                NavUtils.navigateUpTo(this, upIntent);
                result = true;
                break;
            }
            default: {
                // All other menu items fall through to the default handling.
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }
}
