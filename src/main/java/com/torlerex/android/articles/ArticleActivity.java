/*
 * Shows one article passed in through the launching intent. It draws the title, date and body from
 * that copy at once, then fetches a fuller copy from the server and redraws with it. The swipe
 * layout serves only as a progress spinner, and it stops whether the request succeeds, returns an
 * unusable article or fails. Links tapped in the body go first to the app's URL handler and then
 * to any external activity that can view them. The menu offers Up navigation back to the news
 * section and sharing the article's link.
 */
package com.torlerex.android.articles;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.Analytics;
import com.torlerex.android.AppConfiguration;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.URLHandler;
import com.torlerex.android.ads.BannerAd;
import com.torlerex.android.ads.BannerAdFactory;
import com.torlerex.android.model.Article;
import com.torlerex.android.model.Session;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

import org.apache.commons.io.IOUtils;

public class ArticleActivity extends AppCompatActivity {

	private static final String TAG = "ArticleActivity";
	public static final String EXTRA_ARTICLE = "article";

	/**
	 * Starts as the intent's copy; replaced only by a server response that is non-null and has a
	 * URL.
	 */
	private Article article;
	/**
	 * Set in performRequest and cleared to null in each of its callbacks.
	 */
	private APIRequest<Article> currentRequest;

	private SwipeRefreshLayout swipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_article);

		swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
		// The spinner shows while the full article loads, and gestures are disabled so the user
		// cannot start a refresh by pulling.
		swipeLayout.setRefreshing(true);
		swipeLayout.setEnabled(false);

		// setupViews dereferences this, so the intent must carry the article.
		article = getIntent().getParcelableExtra(EXTRA_ARTICLE);

		setTitle(R.string.title_activity_article);

		BannerAd bannerAd = BannerAdFactory.createFromAppConfig(BannerAdFactory.Placement.Article, this, null);
		FrameLayout adViewContainer = (FrameLayout) findViewById(R.id.ad_view_container);
		// The ad view is added in every case; when the flag is off, its container is hidden and
		// the ad is never loaded. The flag defaults to true when the configuration lacks the key.
		adViewContainer.addView(bannerAd.view());

		if (AppConfiguration.getBoolean("enable_article_banner_ad", true)) {
			bannerAd.load(null);
		} else {
			adViewContainer.setVisibility(View.GONE);
		}

		setupActionBar();
		setupViews();

		performRequest();
	}

	/**
	 * Runs twice: from onCreate with the intent's copy, and again after a valid server response.
	 * Each run rebinds every view and installs a new WebViewClient.
	 */
	private void setupViews() {
		TextView titleTextView = (TextView)findViewById(android.R.id.text1);
		titleTextView.setText(article.getTitle());

		TextView dateTextView = (TextView)findViewById(android.R.id.text2);
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
		if (article.getPublishedAt() != null) {
			dateTextView.setText(dateFormat.format(article.getPublishedAt()));
		} else {
			dateTextView.setText(null);
		}

		WebView bodyWebView = (WebView)findViewById(R.id.body);
		// Falls back to the summary while the body is empty, so an article that arrives with only
		// a summary shows that until the full body replaces it.
		String body = article.getSummary();
		if (!TextUtils.isEmpty(article.getBody())) {
			body = article.getBody();
		}

		bodyWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Crashlytics.log(Log.DEBUG, TAG, "Loading url: " + url);
				if (!URLHandler.handleURL(ArticleActivity.this, url)) {
					Uri uri = Uri.parse(url);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					if (getPackageManager() != null &&
							getPackageManager().queryIntentActivities(browserIntent, 0).size() > 0) {
						startActivity(browserIntent);
					}
				}
				return true;
			}
		});

		// When both body and summary are empty, the WebView keeps whatever it showed before.
		if (!TextUtils.isEmpty(body)) {
			String baseUrl = "https://www.site.example";

			try (InputStream template = getAssets().open("article.html")) {
				String html = IOUtils.toString(template);
				// Every literal "{body}" in the asset template is replaced by the body text, which
				// is inserted as HTML without escaping.
				html = html.replace("{body}", body);
				// Relative links and resources in the body resolve against this fixed base URL.
				bodyWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
			} catch (IOException e) {
				Log.e(TAG, "Error loading html", e);
			}
		}
	}

	private void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setLogo(R.drawable.ic_menu_logo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.article, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
			{
				Intent intent = NavUtils.getParentActivityIntent(this);
				// The parent intent carries the news item id so that the navigation drawer reopens
				// on that section.
				intent.putExtra("selectedItemId", NavigationDrawer.NEWS_ID);
				// This is called when the Home (Up) button is pressed
				// in the action bar.
				// Create a simple intent that starts the hierarchical parent
				// activity and use NavUtils in the Support Package to ensure
				// proper handling of Up.

				// This activity is part of the application's task, so simply
				// navigate up to the hierarchical parent activity.
				NavUtils.navigateUpTo(this, intent);
				return true;
			}
			case R.id.action_article_share:
			{
				shareArticle(article);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void shareArticle(Article article) {
		Analytics.trackEvent("ui_action", "button_press", "article_share");

		// The share URL is parsed and rebuilt so that a query parameter can be appended.
		Uri.Builder uriBuilder = Uri.parse(article.getShareURL().toString()).buildUpon();

		Session session = BlackFridayApplication.getInstance().getSession();
		// The token is added only for a signed-in session whose profile has a share token. For
		// example, a share URL with no query gains "?user=" followed by the token; otherwise the
		// URL is shared unchanged.
		if (session.isSignedIn() && session.getProfile() != null &&
				session.getProfile().getShareToken() != null) {
			uriBuilder.appendQueryParameter("user", session.getProfile().getShareToken());
		}

		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
		builder.setSubject(article.getTitle());
		builder.setText(uriBuilder.build().toString());
		builder.setType("text/plain");
		builder.setChooserTitle(getString(R.string.title_share_chooser));
		builder.startChooser();
	}

	private void performRequest() {
		currentRequest = API.articleRequest(article, new Response.Listener<Article>() {
			@Override
			public void onResponse(Article response) {
				// A response with no URL is treated as invalid, and the intent's copy stays on
				// screen.
				if (response != null && response.getUrl() != null) {
					article = response;
					setupViews();
					swipeLayout.setRefreshing(false);
					currentRequest = null;
				} else {
					Log.e(TAG, "Got invalid article from server");
					swipeLayout.setRefreshing(false);
					currentRequest = null;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				API.handleError(ArticleActivity.this, error);
				Log.e(TAG, "Failed to get article body");
				swipeLayout.setRefreshing(false);
				currentRequest = null;
			}
		});

		// Queued through the application's request queue; Volley delivers both callbacks on the
		// main thread, which is why they can touch views directly.
		BlackFridayApplication.addRequest(currentRequest);
	}
}
