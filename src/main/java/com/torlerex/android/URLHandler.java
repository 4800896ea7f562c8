/*
 * Routes an incoming URL to a screen: the path is split on "/" and offered to a static, ordered
 * list of delegates, and the first delegate whose canHandlePath accepts the pieces builds the
 * Intent that is then started. Built-in delegates are registered once in the static block;
 * addDelegate appends, so extra delegates are only consulted after every built-in declines. Three
 * delegates compute an API URL inside canHandlePath and keep it in a field that createIntent
 * reads, so the two calls must run in that order on the same instance.
 */
package com.torlerex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torlerex.android.articles.ArticleActivity;
import com.torlerex.android.flyers.FlyerActivity;
import com.torlerex.android.model.Article;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.model.Store;
import com.torlerex.android.navigation.NavigationDrawer;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.stores.StoreActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class URLHandler {

    /**
     * canHandlePath receives the raw split path, whose element 0 is the empty string before the
     * leading slash; createIntent is only called on the delegate that just accepted the path.
     */
    public interface Delegate {
        boolean canHandlePath(String[] components);
        Intent createIntent(Context context, Uri url);
    }

    /**
     * Shared by every caller and checked in insertion order; the built-in path shapes do not
     * overlap, since each pairs a distinct segment count with a distinct first segment.
     */
    private static List<Delegate> delegates = new ArrayList<>();

    static {
        delegates.add(new SignupDelegate());
        delegates.add(new FlyerDelegate());
        delegates.add(new PermalinkFlyerDelegate());
        delegates.add(new StoreDelegate());
        delegates.add(new ArticleDelegate());
        delegates.add(new AboutDelegate());
        delegates.add(new ArticlesDelegate());
        delegates.add(new FlyersDelegate());
        delegates.add(new StoresDelegate());
    }

    /**
     * Appended after the built-ins, so a new delegate can only claim paths they all reject.
     */
    public static void addDelegate(Delegate delegate) {
        delegates.add(delegate);
    }

    /**
     * Removal goes by equals, so the instance given to addDelegate is the one to pass here.
     */
    public static void removeDelegate(Delegate delegate) {
        delegates.remove(delegate);
    }

    /**
     * Returns true only when a delegate matched, produced a non-null Intent and startActivity was
     * called; urlString must not be null.
     */
    public static boolean handleURL(Context context, String urlString) {
        boolean handled = false;

        // An empty string skips parsing and returns false.
        if (!urlString.isEmpty()) {
            Uri uri = Uri.parse(urlString);

            if (uri.getPath() != null) {
                Intent intent = null;

                // Example: "/stores/abc/flyers/weekly/" splits into ["", "stores", "abc",
                // "flyers", "weekly"], length 5, because String.split drops trailing empty
                // strings; "/" splits into an empty array, which every delegate rejects because
                // each checks the length before indexing.
                String[] pathComponents = uri.getPath().split("/");

                for (Delegate d : delegates) {
                    // The first match wins and the loop stops even if its createIntent returns
                    // null, so later delegates are not tried.
                    if (d.canHandlePath(pathComponents)) {
                        intent = d.createIntent(context, uri);
                        break;
                    }
                }

                if (intent != null) {
                    context.startActivity(intent);

                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Matches a single segment, /signup or /signin, case-insensitively.
     */
    private static class SignupDelegate implements Delegate {

        private static final String SIGNUP_PATH = "signup";
        private static final String SIGNIN_PATH = "signin";

        @Override
        public boolean canHandlePath(String[] components) {
            return (components.length == 2) && (components[1].equalsIgnoreCase(SIGNUP_PATH) || components[1].equalsIgnoreCase(SIGNIN_PATH));
        }

        @Override
        public Intent createIntent(Context context, Uri url) {
            // CLEAR_TOP brings an existing MainActivity to the front and finishes activities above
            // it; the showSignIn extra is set to true.
            Intent intent = new Intent(context, MainActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("showSignIn", true);

            return intent;
        }
    }

    private static class FlyerDelegate implements Delegate {
        private static final String STORES_PATH = "stores";
        private static final String FLYERS_PATH = "flyers";
        private static final String ADS_PATH = "ads";
        /**
         * Set by canHandlePath on a match and read by the following createIntent; the last value
         * stays between calls.
         */
        private URL url;

        @Override
        public boolean canHandlePath(String[] components) {
            // Length 6 admits one extra segment after the flyer type, which is ignored; the third
            // segment may be "flyers" or "ads".
            boolean canHandle = false;
            // /stores/{store_id}/flyers/{flyer_type}/
            if ((components.length == 5 || components.length == 6) && components[1].equalsIgnoreCase(STORES_PATH) &&
                    (components[3].equalsIgnoreCase(FLYERS_PATH) || components[3].equalsIgnoreCase(ADS_PATH))) {
                // Example: /stores/abc/ads/weekly gives the API path flyers/current with query
                // store=abc&type=weekly, added to the base that getUriBuilderForPath supplies.
                Uri u = APIRequest.getUriBuilderForPath(FLYERS_PATH)
                        .appendPath("current")
                        .appendQueryParameter("store", components[2])
                        .appendQueryParameter("type", components[4])
                        .build();
                try {
                    url = new URL(u.toString());
                    canHandle = true;
                } catch (MalformedURLException e) {
                    canHandle = false;
                }
            }

            return canHandle;
        }

        @Override
        public Intent createIntent(Context context, Uri destinationUrl) {
            Flyer flyer = new Flyer();
            // The Flyer carries only the API URL from canHandlePath; destinationUrl is not read.
            flyer.setUrl(url);

            Intent intent = new Intent(context, FlyerActivity.class);
            intent.putExtra("flyer", flyer);

            return intent;
        }
    }

    private static class PermalinkFlyerDelegate implements Delegate {
        private static final String FLYERS_PATH = "flyers";
        private static final String ADS_PATH = "ads";
        /**
         * Written by canHandlePath on a match and read by the next createIntent on this shared
         * instance.
         */
        private URL url;

        @Override
        public boolean canHandlePath(String[] components) {
            boolean canHandle = false;

            // permalink: /flyers/{flyer_id}/ size == 3 components[1] == "flyers"
            // permalink: /flyers/{flyer_id}/{...}/ size == 4 components[1] == "flyers"
            if ((components.length == 3 || components.length == 4) &&
                    (components[1].equalsIgnoreCase(FLYERS_PATH) || components[1].equalsIgnoreCase(ADS_PATH))) {
                Uri u = APIRequest.getUriBuilderForPath(FLYERS_PATH)
                        .appendPath(components[2])
                        .build();
                try {
                    url = new URL(u.toString());
                    canHandle = true;
                } catch (MalformedURLException e) {
                    canHandle = false;
                }
            }

            return canHandle;
        }

        @Override
        public Intent createIntent(Context context, Uri destinationUrl) {
            Flyer flyer = new Flyer();
            flyer.setUrl(url);

            Intent intent = new Intent(context, FlyerActivity.class);
            intent.putExtra("flyer", flyer);

            return intent;
        }
    }

    private static class StoreDelegate implements Delegate {
        private static final String STORES_PATH = "stores";

        @Override
        public boolean canHandlePath(String[] components) {
            // /stores/{store_id}/
            return (components.length == 3) && components[1].equalsIgnoreCase(STORES_PATH);
        }

        @Override
        public Intent createIntent(Context context, Uri url) {

            // Permalinks look like /stores/{store_id}/
            Store store = new Store();
            // For /stores/abc the last segment, abc, becomes the store slug; the slug is the only
            // field set on the Store.
            store.setSlug(url.getLastPathSegment());


            Intent intent = new Intent(context, StoreActivity.class);
            intent.putExtra("store", store);

            return intent;
        }
    }

    private static class StoresDelegate implements Delegate {
        private static final String STORES_PATH = "stores";

        @Override
        public boolean canHandlePath(String[] components) {
            // /stores/
            return (components.length == 2) && components[1].equalsIgnoreCase(STORES_PATH);
        }

        @Override
        public Intent createIntent(Context context, Uri url) {
            // Brings MainActivity to the front with the stores drawer item id to select, clearing
            // activities above it.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("selectedItemId", NavigationDrawer.STORES_ID);

            return intent;
        }
    }


    private static class FlyersDelegate implements Delegate {
        private static final String FLYERS_PATH = "flyers";
        private static final String ADS_PATH = "ads";

        @Override
        public boolean canHandlePath(String[] components) {
            // /flyers/
            // /ads/
            return (components.length == 2) &&
                    (components[1].equalsIgnoreCase(FLYERS_PATH) || components[1].equalsIgnoreCase(ADS_PATH));
        }

        @Override
        public Intent createIntent(Context context, Uri url) {
            // Both /flyers and /ads land on the same drawer item.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("selectedItemId", NavigationDrawer.ADS_ID);

            return intent;
        }
    }

    private static class ArticleDelegate implements Delegate {
        private static final String ARTICLES_PATH = "articles";
        private URL url;

        @Override
        public boolean canHandlePath(String[] components) {
            boolean canHandle = false;
            // /articles/{article_slug}
            if (components.length == 3 && components[1].equalsIgnoreCase(ARTICLES_PATH)) {
                Uri u = APIRequest.getUriBuilderForPath(ARTICLES_PATH)
                        .appendPath(components[2])
                        .build();
                try {
                    url = new URL(u.toString());
                    canHandle = true;
                } catch (MalformedURLException e) {
                    canHandle = false;
                }
            }

            return canHandle;
        }

        @Override
        public Intent createIntent(Context context, Uri destinationUrl) {
            Article article = new Article();
            // The Article holds only the API URL from canHandlePath; destinationUrl is not read.
            article.setUrl(url);

            Intent intent = new Intent(context, ArticleActivity.class);
            intent.putExtra("article", article);

            return intent;
        }
    }

    private static class ArticlesDelegate implements Delegate {
        private static final String ARTICLES_PATH = "articles";

        @Override
        public boolean canHandlePath(String[] components) {
            // /articles/
            return (components.length == 2) && components[1].equalsIgnoreCase(ARTICLES_PATH);
        }

        @Override
        public Intent createIntent(Context context, Uri url) {
            // Selects the news drawer item for the /articles listing path.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("selectedItemId", NavigationDrawer.NEWS_ID);

            return intent;
        }
    }


    private static class AboutDelegate implements Delegate {
        private static final String ABOUT_PATH = "about";

        @Override
        public boolean canHandlePath(String[] components) {
            // /about/
            return (components.length == 2) && components[1].equalsIgnoreCase(ABOUT_PATH);
        }

        @Override
        public Intent createIntent(Context context, Uri url) {
            // Selects the about drawer item, clearing activities above MainActivity.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("selectedItemId", NavigationDrawer.ABOUT_ID);

            return intent;
        }
    }
}
