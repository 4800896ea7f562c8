/*
 * Tests the news list, opened from drawer row 4. It covers the first page of 20 articles, row
 * images, paging when the list is scrolled to its end, pull-to-refresh going back to page one,
 * opening an article, following its links, and sharing it. The second test feeds pages to the
 * private buildPage by reflection, to check that out-of-order pages are dropped and that paging
 * stops. The third checks how ImageUtils picks a picture URL by size. The reflected names
 * (dataSource, currentRequest, buildPage, mOnScrollListener, mListener) must match the code they
 * reach.
 */
package com.torlerex.android.articles;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.flyers.FlyersFragment;
import com.torlerex.android.model.Article;
import com.torlerex.android.model.ArticlesPage;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.util.ListDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticlesFragmentTest extends AppTest {

    private static ArticlesFragment openNews(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        shadowOf(drawer).performItemClick(4);
        Backend.idleUntil(() -> activity.getCurrentFragment() instanceof ArticlesFragment
                && articles(activity.getCurrentFragment().getView()).getCount() > 1);
        return (ArticlesFragment) activity.getCurrentFragment();
    }

    private static ListView articles(View screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /** Scrolls to the end of the list and lets it come to rest, as a fling does. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        Backend.idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        // The fragment's paging check hangs off the list's scroll listener. The test fetches the
        // listener and reports the scroll as come to rest so that the check runs.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String html(ArticleActivity activity) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(R.id.body)).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    @Test
    public void newsPagesOpensAnArticleFollowsItsLinksAndShares() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ArticlesFragment fragment = openNews(activity);
        ListView list = articles(fragment.getView());
        // 20 articles plus one extra row.
        assertEquals(20 + 1, list.getCount());
        list.setSelection(0);
        Backend.idleUntil(() -> list.getFirstVisiblePosition() == 0);
        View row = list.getChildAt(0);
        assertEquals("Holiday Ads Are Here", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertFalse(((TextView) row.findViewById(android.R.id.summary)).getText().toString().isEmpty());
        ImageView picture = (ImageView) row.findViewById(android.R.id.icon);
        // The image loader hands its answers on 100 ms (of the looper's clock) after they arrive.
        Backend.idleUntil(() -> {
            // Each poll moves the looper clock on by 100 ms, so the delayed image answer gets
            // handed over.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return picture.getDrawable() != null;
        });

        scrollToEnd(list);
        // The second page adds 4 articles, giving 24 plus the extra row.
        Backend.idleUntil(() -> list.getAdapter().getCount() == 24 + 1);
        // pull to refresh starts again from the first page
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(
                fragment.getView().findViewById(R.id.swipe_container), "mListener");
        refresh.onRefresh();
        // Refresh replaces the list with the first page again: 20 plus the extra row.
        Backend.idleUntil(() -> list.getAdapter().getCount() == 20 + 1);

        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, opened).setup().get();
        // The loaded HTML wraps the article in a page with a body element and an h2 heading.
        // "More:" marks that the full body has arrived.
        Backend.idleUntil(() -> html(article).contains("More:"));
        assertTrue(html(article).contains("<h2>Holiday Ads Are Here</h2>"));
        assertTrue(html(article).contains("<body>"));

        WebView body = (WebView) article.findViewById(R.id.body);
        // The greedy leading .* makes the regex capture the last href value in the HTML. Uri.parse
        // then normalises it into the link to be tapped.
        String link = Uri.parse(html(article).replaceAll("(?s).*href=\"([^\"]*)\".*", "$1")).toString();
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link));
        // The app handles the link by starting MainActivity. The test delivers that intent to the
        // running instance, which switches to the flyers list.
        main.newIntent(shadowOf(article).getNextStartedActivity());
        Backend.idleUntil(() -> activity.getCurrentFragment() instanceof FlyersFragment);

        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/shops"));
        ResolveInfo browserInfo = new ResolveInfo();
        browserInfo.activityInfo = new ActivityInfo();
        browserInfo.activityInfo.packageName = "browser.example";
        browserInfo.activityInfo.name = "Browser";
        // Registers an activity that can open the outside address, so the app can start an
        // ACTION_VIEW intent for it.
        shadowOf(article.getPackageManager()).addResolveInfoForIntent(browser, browserInfo);
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://maps.example/shops");
        Intent started = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://maps.example/shops", started.getDataString());

        article.onOptionsItemSelected(new RoboMenuItem(R.id.action_article_share));
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the article's web path, built from its slug.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/articles/holiday-ads-are-here"));
    }

    @Test
    public void pagesOutOfOrderAreDroppedAndPagingStopsAtThePageCountOrTheCap() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArticlesFragment fragment = openNews(activity);
        ListView list = articles(fragment.getView());
        ListDataSource<Article> dataSource = ReflectionHelpers.getField(fragment, "dataSource");
        ObjectMapper mapper = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

        ArticlesPage third = mapper.readValue("{\"articles\":[{\"id\":99,\"title\":\"Late\"}],"
                + "\"pagination\":{\"current_page\":3,\"page_count\":3}}", ArticlesPage.class);
        ReflectionHelpers.callInstanceMethod(fragment, "buildPage",
                ClassParameter.from(ArticlesPage.class, third), ClassParameter.from(boolean.class, false));
        assertEquals(20, dataSource.getCount());

        // 500 rows put the list at or beyond the paging cap. Scrolling to the end must start no
        // request and leave no extra row.
        dataSource.setList(new ArrayList<>(Collections.nCopies(500, dataSource.getList().get(0))));
        scrollToEnd(list);
        assertNull(ReflectionHelpers.getField(fragment, "currentRequest"));
        assertEquals(0, list.getFooterViewsCount());

        ArticlesPage only = mapper.readValue("{\"articles\":[{\"id\":99,\"title\":\"Only\"}],"
                + "\"pagination\":{\"current_page\":1,\"page_count\":1}}", ArticlesPage.class);
        ReflectionHelpers.callInstanceMethod(fragment, "buildPage",
                ClassParameter.from(ArticlesPage.class, only), ClassParameter.from(boolean.class, true));
        assertEquals(1, dataSource.getCount());
        scrollToEnd(list);
        assertNull(ReflectionHelpers.getField(fragment, "currentRequest"));
    }

    @Test
    public void thePictureIsTheSmallestAtLeastTheSizeElseTheLargest() {
        // The available sizes are 100, 200 and 400. A request for 50 gets 100, 150 gets 200, an
        // exact 200 gets 200, and 1000 exceeds every size so it gets the largest, 400. An empty or
        // null map gives null.
        Map<Integer, String> urls = new HashMap<>();
        urls.put(400, "large");
        urls.put(100, "small");
        urls.put(200, "medium");
        assertEquals("small", ImageUtils.getPictureURLForSize(urls, 50));
        assertEquals("medium", ImageUtils.getPictureURLForSize(urls, 150));
        assertEquals("medium", ImageUtils.getPictureURLForSize(urls, 200));
        assertEquals("large", ImageUtils.getPictureURLForSize(urls, 1000));
        assertNull(ImageUtils.getPictureURLForSize(new HashMap<Integer, String>(), 100));
        assertNull(ImageUtils.getPictureURLForSize(null, 100));
    }
}
