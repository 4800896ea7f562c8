/*
 * Covers the main screen's flyers grid and what lies behind it: what the grid shows, the sort menu
 * and whether the sort survives a restart, and the sign-up notice and when it stays hidden. It
 * also checks pull to refresh, where FlyersDataSource places native ads among flyers, the
 * four-to-three cell, and FlyersFragment's two comparators. startGrid, item and text are helpers
 * shared with the other flyer tests. openFirstFlyer is how those tests reach a loaded
 * FlyerActivity: it fills the grid, applies configuration values, taps the first flyer and builds
 * the viewer from the intent that tap started.
 */
package com.torlerex.android.flyers;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.ads.NativeAd;
import com.torlerex.android.AppConfigurationTest;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.login.TourActivity;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.Store;
import com.torlerex.android.views.AspectRatioFrameLayout;
import com.torlerex.android.views.HeaderGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlyersTest extends AppTest {

    /** Starts the app and waits for the flyers grid to be filled. */
    static HeaderGridView startGrid(ActivityController<MainActivity> controller) {
        // The wait lasts until the grid counts more cells than one row and has more than three
        // child views, so some flyers follow the header row.
        final HeaderGridView grid = (HeaderGridView) controller.setup().get().findViewById(R.id.flyers_grid);
        Backend.idleUntil(() -> grid.getCount() > grid.getNumColumns() && grid.getChildCount() > 3);
        return grid;
    }

    static Object item(HeaderGridView grid, int index) {
        // Asks the wrapped adapter, so index 0 is the first flyer or ad and the header cells are
        // not counted; grid positions are ahead by numColumns for each header row.
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getItem(index);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Starts the app, taps the first flyer of the grid and opens the viewer it asks for, with the
     * given configuration values.
     */
    public static FlyerActivity openFirstFlyer(String... configuration) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        HeaderGridView grid = startGrid(main);
        // Configuration is applied after the grid has loaded and before the tap, so the viewer is
        // created under the given values, passed as key and value pairs.
        AppConfigurationTest.configure(configuration);
        // Position numColumns is the first cell after the header row, which holds the newest
        // flyer.
        shadowOf(grid).performItemClick(grid.getNumColumns());
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        final FlyerActivity viewer = Robolectric.buildActivity(FlyerActivity.class, intent).setup().get();
        Backend.idleUntil(() -> viewer.getFlyerFragment().isLoaded());
        return viewer;
    }

    @Test
    public void flyersGrid() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final HeaderGridView grid = startGrid(controller);
        MainActivity activity = controller.get();
        int columns = grid.getNumColumns();

        // the banner ad is the only header, the newest flyer comes first
        assertEquals(1, grid.getHeaderViewCount());
        // The header fills the whole first row, so the first flyer's view is the child at index
        // numColumns.
        final View first = grid.getChildAt(columns);
        assertEquals("Maple Mart Holiday Ad", text(first, R.id.flyer_title));
        assertEquals("5 pages", text(first, R.id.flyer_page_count));
        assertEquals("New", text(first, R.id.flyer_tag));
        Backend.idleUntil(() -> ((NetworkImageView) first.findViewById(R.id.flyer_preview)).getDrawable() != null);
        // The last item's view is built straight from the adapter because it may lie off screen; a
        // flyer from the previous year is tagged with that year.
        View older = grid.getAdapter().getView(grid.getCount() - 1, null, grid);
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(String.valueOf(lastYear), text(older, R.id.flyer_tag));
        // Wrapped index 5 is a native ad, and on the grid it sits at columns + 5 because of the
        // header row.
        assertTrue(item(grid, 5) instanceof NativeAd);
        View ad = grid.getAdapter().getView(columns + 5, null, grid);
        assertEquals("Sponsored 1", text(ad, R.id.title));
        // a reused ad cell holds one cover and one AdChoices mark, not one more each time
        grid.getAdapter().getView(columns + 5, ad, grid);
        // Handing the ad's view back as the view to reuse must not append another cover or
        // AdChoices view.
        assertEquals(1, ((ViewGroup) ad.findViewById(R.id.top_container)).getChildCount());
        assertEquals(1, ((ViewGroup) ad.findViewById(R.id.ad_choices_container)).getChildCount());

        // the sort choice reorders and survives a restart
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Choosing the alphabetical sort changes which store comes first. The activity is then
        // destroyed and a new one built, which must keep both the order and the checked menu item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menuSortAlphabetical));
        assertEquals("Brightline Electronics", ((Flyer) item(grid, 0)).getStore().getTitle());
        controller.pause().stop().destroy();
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class);
        HeaderGridView grid2 = startGrid(restarted);
        assertEquals("Brightline Electronics", ((Flyer) item(grid2, 0)).getStore().getTitle());
        assertTrue(shadowOf(restarted.get()).getOptionsMenu().findItem(R.id.menuSortAlphabetical).isChecked());

        // the sign-up notice opens sign-in when tapped signed out
        View notice = restarted.get().findViewById(R.id.noticeLayout);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(text(notice, R.id.signUpTextView).startsWith("Sign up to get alerts when Black Friday"));
        notice.performClick();
        assertEquals(TourActivity.class.getName(),
                shadowOf(restarted.get()).getNextStartedActivity().getComponent().getClassName());

        // pull to refresh fetches the flyers again
        Object before = item(grid2, 0);
        // The refresh listener is taken from SwipeRefreshLayout's private mListener and called
        // directly. The wait ends when the first item is a different object, showing that a new
        // fetch replaced the list; equals then shows it is the same flyer.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) restarted.get().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        Backend.idleUntil(() -> item(grid2, 0) != before);
        assertEquals(before, item(grid2, 0));
    }

    @Test
    public void signUpNoticeStaysClosedForADayAndIsHiddenFromSubscribers() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        startGrid(controller);
        // Closing the notice hides it at once, and the next start shows that it stays hidden
        // across a restart.
        controller.get().findViewById(R.id.closeNoticeButton).performClick();
        Backend.idleUntil(() -> true);
        assertEquals(View.GONE, controller.get().findViewById(R.id.noticeLayout).getVisibility());
        controller.pause().stop().destroy();
        assertEquals(View.GONE, noticeAfterStart());

        // A close time one day and one minute back: (24 * 60 + 1) minutes is 1441 minutes, or
        // 86,460,000 ms. Written under noticeCloseDate in the MainActivity preferences, it lets
        // the notice show again.
        long dayAndMinuteAgo = new Date().getTime() - (24 * 60 + 1) * 60 * 1000L;
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putLong("noticeCloseDate", dayAndMinuteAgo).commit();
        assertEquals(View.VISIBLE, noticeAfterStart());

        // the seed account is subscribed
        Backend.signIn();
        // Signed in with that subscribed account, the notice stays hidden even though no recent
        // close time is stored.
        assertEquals(View.GONE, noticeAfterStart());
    }

    /**
     * Builds and fills a new main screen, reads the notice's visibility and destroys the screen,
     * so each check starts from a fresh activity.
     */
    private static int noticeAfterStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        startGrid(controller);
        int visibility = controller.get().findViewById(R.id.noticeLayout).getVisibility();
        controller.pause().stop().destroy();
        return visibility;
    }

    @Test
    public void nativeAdsSitAtFiveThenEveryElevenButNeverAfterTheLastFlyer() {
        FlyersDataSource dataSource = new FlyersDataSource(RuntimeEnvironment.getApplication());
        // Right after setFlyers, the count is the bare 30 flyers; the ads appear only after the
        // main looper has run, which brings it to 33.
        dataSource.setFlyers(flyers(30));
        assertEquals(30, dataSource.getCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(33, dataSource.getCount());
        for (int i = 0; i < 33; i++) {
            // Ads sit at 5, 16 and 27: the first at 5, then every 11 positions, after each further
            // 10 flyers.
            assertEquals("position " + i, i == 5 || i == 16 || i == 27, dataSource.getItem(i) instanceof NativeAd);
        }
        // Flyer ids start at 0, so position 6 holds flyer 5, pushed back one by the ad at 5, and
        // an ad's item id is AD_ITEM_ID.
        assertEquals(new Flyer(5L), dataSource.getItem(6));
        assertEquals(FlyersDataSource.AD_ITEM_ID, dataSource.getItemId(16));

        // These later lists get their ads with no further idle. 12 flyers get only the ad at 5. 5
        // flyers get none, since position 5 would follow the last flyer. 15 flyers end with a
        // flyer at 15, because an ad at 16 would come after it.
        dataSource.setFlyers(flyers(12));
        assertEquals(13, dataSource.getCount());
        dataSource.setFlyers(flyers(5));
        assertEquals(5, dataSource.getCount());
        dataSource.setFlyers(flyers(15));
        assertEquals(16, dataSource.getCount());
        assertTrue(dataSource.getItem(15) instanceof Flyer);

        // the grid hears of an emptied list too
        final int[] changes = {0};
        dataSource.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Setting null empties the source and notifies observers once, so a grid would clear too.
        dataSource.setFlyers(null);
        assertEquals(0, dataSource.getCount());
        assertEquals(1, changes[0]);
    }

    @Test
    public void aCellMadeInCodeKeepsFourToThree() {
        AspectRatioFrameLayout cell = new AspectRatioFrameLayout(RuntimeEnvironment.getApplication());
        // 400 px wide with unrestricted height measures to 400 * 3 / 4 = 300.
        cell.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(300, cell.getMeasuredHeight());
    }

    @Test
    public void sortComparatorsPlaceMissingTitlesFirstAndMissingDatesLast() throws Exception {
        Flyer a = flyer(1, "apple", new Date(1000));
        Flyer b = flyer(2, "Banana", null);
        Flyer c = flyer(3, null, new Date(3000));
        Flyer d = flyer(4, "cherry", new Date(2000));
        Flyer e = flyer(5, null, null);

        // Null store titles come first, c then e as they stood, since Collections.sort is stable;
        // then apple, Banana, cherry, whatever their case.
        List<Flyer> list = new ArrayList<>(Arrays.asList(a, b, c, d, e));
        Collections.sort(list, comparator("AlphabeticalComparator"));
        assertEquals(Arrays.asList(c, e, a, b, d), list);

        // Newest first: 3000, 2000, 1000, then the undated flyers, e before b as the previous sort
        // left them.
        Collections.sort(list, comparator("NewestComparator"));
        assertEquals(Arrays.asList(c, d, a, e, b), list);
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Flyer> comparator(String name) throws Exception {
        Constructor<?> constructor = Class.forName(FlyersFragment.class.getName() + "$" + name)
                .getDeclaredConstructor(FlyersFragment.class);
        constructor.setAccessible(true);
        return (Comparator<Flyer>) constructor.newInstance(new FlyersFragment());
    }

    /**
     * The store gets only a title, which may be null, so the comparators meet both missing titles
     * and missing dates.
     */
    private static Flyer flyer(long id, String storeTitle, Date releasedOn) {
        Flyer flyer = new Flyer(id);
        Store store = new Store();
        store.setTitle(storeTitle);
        flyer.setStore(store);
        flyer.setReleasedOn(releasedOn);
        return flyer;
    }

    /**
     * Ids run from 0 to count - 1.
     */
    private static List<Flyer> flyers(int count) {
        List<Flyer> list = new ArrayList<>();
        for (long id = 0; id < count; id++) {
            list.add(new Flyer(id));
        }
        return list;
    }
}
