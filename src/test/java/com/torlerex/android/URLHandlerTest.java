/*
 * Tests how web links are turned into screens. linksOpenTheirScreens sends real ACTION_VIEW
 * intents through one MainActivity and builds each screen it starts, so its steps must run in
 * order. The other two tests call URLHandler.handleURL directly on a bare Activity, then read the
 * intent it started or check that it declined the URL. The follow helper keeps the MainActivity
 * controller in the main field between calls, so the current fragment and any loaded data carry
 * over from one link to the next. For example, the About page slug only resolves after About has
 * loaded its pages.
 */
package com.torlerex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlerex.android.about.AboutFragment;
import com.torlerex.android.about.PageActivity;
import com.torlerex.android.articles.ArticleActivity;
import com.torlerex.android.articles.ArticlesFragment;
import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.flyers.FlyersFragment;
import com.torlerex.android.login.TourActivity;
import com.torlerex.android.model.Article;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.Store;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.stores.StoreActivity;
import com.torlerex.android.stores.StoresFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class URLHandlerTest extends AppTest {
    /**
     * Null until the first follow call builds MainActivity from the link. Later links go to the
     * same instance through newIntent.
     */
    private ActivityController<MainActivity> main;

    /**
     * Opens the link: the first starts the app with it, later ones reach the running MainActivity,
     * which is singleTop and so also receives the intents it starts for itself.
     */
    private void follow(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example" + path));
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, view).setup();
        } else {
            main.newIntent(view);
        }
        // Peeking leaves the started intent queued. If it targets MainActivity itself, for example
        // to switch the drawer section, it is taken off the queue and delivered with newIntent, as
        // a singleTop activity would receive it. Intents for any other screen stay queued for
        // screen() to consume.
        Intent next = shadowOf(main.get()).peekNextStartedActivity();
        if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            main.newIntent(shadowOf(main.get()).getNextStartedActivity());
            // The condition is already true, so no particular state is awaited beyond whatever
            // Backend.idleUntil does before its first check.
            Backend.idleUntil(() -> true);
        }
    }

    /**
     * Consumes the next activity that 'from' started and asserts it is the expected class. It then
     * builds that activity through setup with the same intent, so the new screen sees exactly the
     * extras the link produced. If nothing was started, getComponent fails on the null intent.
     */
    public static <T extends Activity> T screen(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits until the flyer fragment reports it has loaded, then joins the flyer title with the
     * page indicator text, giving for example "Maple Mart Holiday Ad, Page 1 of 5".
     */
    public static String pageOf(final FlyerActivity viewer) {
        Backend.idleUntil(() -> viewer.getFlyerFragment().isLoaded());
        return viewer.getFlyer().getTitle() + ", "
                + ((TextView) viewer.findViewById(R.id.page_indicator_arrows)).getText();
    }

    @Test
    public void linksOpenTheirScreens() {
        // Section links only swap the fragment inside MainActivity. Nothing is left on the
        // started-activity queue, so the next assertion reads the current fragment directly.
        follow("/stores/");
        assertTrue(main.get().getCurrentFragment() instanceof StoresFragment);
        follow("/flyers/");
        assertTrue(main.get().getCurrentFragment() instanceof FlyersFragment);
        follow("/articles/");
        assertTrue(main.get().getCurrentFragment() instanceof ArticlesFragment);

        follow("/signup");
        screen(main.get(), TourActivity.class);

        follow("/stores/toybox/");
        final StoreActivity store = screen(main.get(), StoreActivity.class);
        // The store's title arrives from the backend after the screen opens, so the test polls the
        // action bar until it shows the title.
        Backend.idleUntil(() -> "Toybox Central".equals(store.getSupportActionBar().getTitle()));

        // A store-and-type flyer link and a flyer-by-id link. Both must reach a loaded viewer on
        // page 1.
        follow("/stores/1/flyers/black-friday/");
        assertEquals("Maple Mart Holiday Ad, Page 1 of 5", pageOf(screen(main.get(), FlyerActivity.class)));
        follow("/flyers/2/");
        assertEquals("Brightline Holiday Ad, Page 1 of 4", pageOf(screen(main.get(), FlyerActivity.class)));

        follow("/articles/best-tv-deals");
        final ArticleActivity article = screen(main.get(), ArticleActivity.class);
        // The article body is loaded into the WebView asynchronously, so the checks below wait
        // until some HTML has been loaded.
        Backend.idleUntil(() -> shadowOf((WebView) article.findViewById(R.id.body)).getLastLoadDataWithBaseURL() != null);
        assertEquals("The Best TV Deals This Week", ((TextView) article.findViewById(android.R.id.text1)).getText());
        assertTrue(shadowOf((WebView) article.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data.contains("TV"));

        // a page slug, once About has loaded its pages
        follow("/about/");
        assertTrue(main.get().getCurrentFragment() instanceof AboutFragment);
        final ListView pages = (ListView) main.get().findViewById(android.R.id.list);
        // More than one row means the page list has arrived. The slug link below depends on that
        // list.
        Backend.idleUntil(() -> pages.getAdapter().getCount() > 1);
        follow("/terms");
        final PageActivity page = screen(main.get(), PageActivity.class);
        // The title comes from the page that the slug matched in the list About loaded.
        assertEquals("Terms of Service", page.getTitle());
        Backend.idleUntil(() -> shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
    }

    /**
     * A bare Activity that each handleURL test builds first. The intent the handler starts is read
     * back from this activity's shadow.
     */
    private Activity context;

    private Intent handled(String url) {
        // The URL is the assertion message, so a failure names the link that was declined.
        assertTrue(url, URLHandler.handleURL(context, url));
        return shadowOf(context).getNextStartedActivity();
    }

    private static String api(String path) {
        // The expected URLs are built by the same API builder the app uses, so they match whatever
        // base address it is configured with.
        return APIRequest.getUriBuilderForPath(path).build().toString();
    }

    @Test
    public void eachPathGoesToItsDelegateWhateverTheHostOrLetterCase() {
        context = Robolectric.buildActivity(Activity.class).setup().get();
        // The hosts and schemes differ from the real site, and the letter case is mixed, so only
        // the path decides the target. "/ads/" and "/Flyers" both lead to the ADS section.
        String[] drawerPaths = {"/stores/", "/Flyers", "/ads/", "/articles/", "/ABOUT/"};
        int[] drawerIds = {NavigationDrawer.STORES_ID, NavigationDrawer.ADS_ID, NavigationDrawer.ADS_ID,
                NavigationDrawer.NEWS_ID, NavigationDrawer.ABOUT_ID};
        for (int i = 0; i < drawerPaths.length; i++) {
            Intent intent = handled("http://elsewhere.example" + drawerPaths[i]);
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // assertEquals on the whole flags value means CLEAR_TOP must be the only flag set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
            // The default of -1 makes a missing extra fail rather than match a drawer id.
            assertEquals(drawerPaths[i], drawerIds[i], intent.getIntExtra("selectedItemId", -1));
        }
        // Both sign-up and sign-in links open the tour with the sign-in form requested.
        assertTrue(handled("https://shop.example/SignUp").getBooleanExtra("showSignIn", false));
        assertTrue(handled("https://shop.example/signin").getBooleanExtra("showSignIn", false));

        // Store flyer links become a flyers/current query with the store (numeric id or slug) and
        // the type. Extra trailing segments such as "print/" or "page-2/" are dropped. A flyer id
        // becomes flyers/<id>.
        String[][] flyerLinks = {
                {"/stores/4/flyers/weekly/", api("flyers/current") + "?store=4&type=weekly"},
                {"/stores/toybox/ads/black-friday/print/", api("flyers/current") + "?store=toybox&type=black-friday"},
                {"/flyers/7/", api("flyers/7")},
                {"/ads/7/page-2/", api("flyers/7")}};
        for (String[] link : flyerLinks) {
            Flyer flyer = handled("https://shop.example" + link[0]).getParcelableExtra(FlyerActivity.EXTRA_FLYER);
            assertEquals(link[0], link[1], flyer.getUrl().toString());
        }
        Store store = handled("https://shop.example/stores/toybox/").getParcelableExtra(StoreActivity.EXTRA_STORE);
        assertEquals("toybox", store.getSlug());
        Article article = handled("https://shop.example/articles/best-tv-deals").getParcelableExtra(ArticleActivity.EXTRA_ARTICLE);
        assertEquals(api("articles/best-tv-deals"), article.getUrl().toString());
    }

    @Test
    public void otherPathsAreLeftToTheCaller() {
        context = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty string, the bare root, paths with too many segments, and unknown sections must
        // all be declined.
        String[] urls = {"", "https://shop.example", "https://shop.example/", "https://shop.example/signup/now",
                "https://shop.example/stores/4/deals/weekly/", "https://shop.example/flyers/7/a/b/",
                "https://shop.example/articles/best-tv-deals/comments/", "https://shop.example/account/"};
        for (String url : urls) {
            assertFalse(url, URLHandler.handleURL(context, url));
        }
        // Declined URLs must not start anything, so the queue is still empty after the whole loop.
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
