/*
 * Lists the app's informational pages and shows the installed app version, opening a PageActivity
 * when a row is tapped. The inherited request cycle calls createRequest. Its success listener
 * hands the same page list both to the list's data source and to a PageDelegate registered with
 * URLHandler, so links to a page slug open the same Page objects the list shows. The delegate is
 * added in onCreate and removed in onDestroy, so it outlives the view. Until the first response
 * arrives its slug map is empty and it handles no paths. finishRequest and cancelRequest stop the
 * spinner whether the request succeeds or fails.
 */
package com.torlerex.android.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.URLHandler;
import com.torlerex.android.model.Page;
import com.torlerex.android.model.PagesList;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.ListDataSource;

import java.util.HashMap;
import java.util.Map;

public class AboutFragment extends NavigationFragment {

    /* Private constants
     * ------------------------------------------------------------------------------------------ */

    private static final String TAG = "AboutFragment";

    /* Member Variables
     * ------------------------------------------------------------------------------------------ */

    private SwipeRefreshLayout swipeLayout;
    /**
     * Set to null in onDestroyView so the fragment keeps no reference to a destroyed view tree.
     */
    private ListView listview;

    /**
     * Backs the list adapter; it starts empty and its list is replaced whole on each successful
     * response.
     */
    private ListDataSource<Page> dataSource = new ListDataSource<Page>();
    
    /**
     * One delegate per fragment, so the object removed from URLHandler in onDestroy is the same
     * one added in onCreate.
     */
    private PageDelegate urlHandlerDelegate = new PageDelegate();

    /* Configuration
     * ------------------------------------------------------------------------------------------ */

    @Override
    public void configureInActivity(MainActivity activity) {
        activity.getSupportActionBar().setTitle(R.string.title_fragment_about);
    }

    /* Activity Callbacks
     * ------------------------------------------------------------------------------------------ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        URLHandler.addDelegate(urlHandlerDelegate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        URLHandler.removeDelegate(urlHandlerDelegate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_about, container, false);
        if (contentView == null) {
            return null;
        }

        swipeLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(
                R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
        // This class sets loaded only on a successful response, so a view rebuilt after a load
        // shows no spinner, while a view built before the first load does.
        if (!loaded) {
            swipeLayout.setRefreshing(true);
        }
        // Pull-to-refresh is turned off; the layout serves only as a progress indicator.
        swipeLayout.setEnabled(false);

        //set up listview
        listview = (ListView) contentView.findViewById(android.R.id.list);
        AboutViewFactory viewFactory = new AboutViewFactory(getActivity());
        DelegatingAdapter adapter = new DelegatingAdapter(dataSource, viewFactory);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the item count are ignored rather than passed to getItem.
                if (position < dataSource.getCount()) {
                    Page page = dataSource.getItem(position);

                    Intent intent = new Intent(getActivity(), PageActivity.class);
                    intent.putExtra(PageActivity.EXTRA_PAGE, page);
                    startActivityForResult(intent, 0);
                }

            }
        });

        TextView appVersion = (TextView) contentView.findViewById(android.R.id.text1);
        // getVersionString can return null, in which case the label shows no text.
        appVersion.setText(getVersionString());

        return contentView;
    }

    @Override
    public void onDestroyView() {
        listview = null;
        super.onDestroyView();
    }


    /* API Request
     * ------------------------------------------------------------------------------------------ */

    @Override
    protected APIRequest createRequest(boolean reload) {
        return API.pagesRequest(new Response.Listener<PagesList>() {
            @Override
            public void onResponse(PagesList response) {
                loaded = true;

                dataSource.setList(response.getPages());
                
                // setPages rebuilds the slug map from scratch, so a page missing from the new list
                // stops being handled as a link.
                urlHandlerDelegate.setPages(response.getPages());

                finishRequest();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure leaves the previous list and slug map as they were; only the spinner
                // is stopped.
                API.handleError(getActivity(), error);
                finishRequest();
            }
        });
    }

    @Override
    public void finishRequest() {
        swipeLayout.setRefreshing(false);
        super.finishRequest();
    }

    @Override
    public void cancelRequest() {
        swipeLayout.setRefreshing(false);
        super.cancelRequest();
    }


    /* Get Version String
     * ------------------------------------------------------------------------------------------ */

    private CharSequence getVersionString() {
        // Stays null when there is no package manager or the package lookup fails. For versionName
        // 2.1 and versionCode 42 the result is the version label followed by " 2.1 (42)".
        CharSequence versionString = null;

        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();

        if (packageManager != null){
            try {
                PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
                versionString = getString(R.string.label_version) + " "
                        + pInfo.versionName + " (" + pInfo.versionCode + ")";
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to determine app version.", e);
            }
        }

        return versionString;
    }
    
    /**
     * Maps page slugs to pages so that URLHandler can open a PageActivity for a link inside the
     * app.
     */
    private static class PageDelegate implements URLHandler.Delegate {
    
        private Map<String, Page> pagesBySlug = new HashMap<String, Page>();
        
        public PageDelegate() {
        }
        
        /**
         * Clears the map before refilling it, so each call reflects only the latest list. Pages
         * without a slug are skipped, and when two pages share a slug the later one wins.
         */
        public void setPages(Iterable<Page> pages) {
            pagesBySlug.clear();
            
            for (Page page : pages) {
                if (page.getSlug() != null) {
                    pagesBySlug.put(page.getSlug(), page);
                }
            }
        }

        @Override
        public boolean canHandlePath(String[] pathComponents) {
            // Accepts only paths of exactly two components whose second component is a known slug.
            return (pathComponents.length == 2) && pagesBySlug.containsKey(pathComponents[1]);
        }

        @Override
        public Intent createIntent(Context context, Uri uri) {
            // Looks the page up by the URI's first path segment; if no page has that slug, the
            // extra is null.
            String slug = uri.getPathSegments().get(0);
            Page page = pagesBySlug.get(slug);
            
            Intent intent = new Intent(context, PageActivity.class);
            intent.putExtra(PageActivity.EXTRA_PAGE, page);
            return intent;
        }
    }

}
