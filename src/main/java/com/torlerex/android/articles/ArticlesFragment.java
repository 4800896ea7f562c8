/*
 * Shows a paged, endlessly scrolling list of articles. The instance is retained, so the data
 * source and page counters survive recreation of the view. Requests start in three ways: when the
 * view is created, when a scroll comes to rest near the end, and when the user pulls to refresh.
 * performRequest picks the page, the base class builds the request through createRequest, and
 * buildPage appends each page that arrives in order. The footer loading row is removed when paging
 * ends, when the cap is reached, or when a request fails or returns nothing.
 */
package com.torlerex.android.articles;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Article;
import com.torlerex.android.model.ArticlesPage;
import com.torlerex.android.model.Pagination;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.util.DelegatingAdapter;
import com.torlerex.android.util.ListDataSource;

import java.util.ArrayList;
import java.util.List;

public class ArticlesFragment extends NavigationFragment {
	private static final String TAG = "ArticlesFragment";

	private static final int PAGE_SIZE = 20;
	/**
	 * A scroll that comes to rest with the last visible row within this many rows of the end loads
	 * the next page.
	 */
	private static final int LOAD_MORE_THRESHOLD = 5;

	/**
	 * At 20 per page, this cap stops paging after 25 pages.
	 */
	private static final int MAX_ARTICLE_COUNT = 500;

	private ListView listview;

	private SwipeRefreshLayout swipeLayout;
	private View loadingView;

	private ListDataSource<Article> dataSource;

	/**
	 * 0 means no page has been loaded yet.
	 */
	private int lastPageLoaded = 0;
	/**
	 * -1 until the first page reports the total number of pages.
	 */
	private int pageCount = -1;
	/**
	 * -1 when no page request is in flight.
	 */
	private int loadingPage = -1;

	public ArticlesFragment() {
		dataSource = new ListDataSource<>();
		setRetainInstance(true);
	}

	@Override
	public void configureInActivity(MainActivity activity) {
		activity.getSupportActionBar().setTitle(R.string.title_fragment_articles);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_articles, container, false);
		if (view == null) {
			return null;
		}

		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
		// The spinner shows only before the first load, so a recreated view over data that is
		// already loaded does not show it.
		if (!loaded) {
			swipeLayout.setRefreshing(true);
		}
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				performRequest(true);
			}
		});

		listview = (ListView) view.findViewById(android.R.id.list);

		loadingView = inflater.inflate(R.layout.item_loading, null);
		// getCount includes this footer, so the click listener below ignores taps at positions
		// past the data source.
		listview.addFooterView(loadingView);

		ArticlesViewFactory viewFactory = new ArticlesViewFactory(getActivity());
		listview.setAdapter(new DelegatingAdapter(dataSource, viewFactory));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < dataSource.getCount()) {
					Article article = dataSource.getItem(position);

					Intent intent = new Intent(getActivity(), ArticleActivity.class);
					intent.putExtra(ArticleActivity.EXTRA_ARTICLE, article);
					startActivityForResult(intent, 0);
				}
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// For example, 20 articles plus the footer give a count of 21, so the next
					// page loads once the last visible position reaches 16.
					if (listview.getLastVisiblePosition() >= listview.getCount() - LOAD_MORE_THRESHOLD) {
						loadNextPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		performRequest(false);

		return view;
	}

	@Override
	public void onDestroyView() {
		listview = null;
		super.onDestroyView();
	}

	@Override
	public void performRequest(boolean reload) {
		if (currentRequest != null) {
			// An in-flight request is kept only when this is not a reload and that request is for
			// the very next page. For example, with page 2 loaded and page 3 loading, repeated
			// scroll triggers return here instead of sending duplicates. Any other in-flight
			// request is cancelled and replaced.
			if (reload || loadingPage != lastPageLoaded + 1) {
				currentRequest.cancel();
			} else {
				return;
			}
		}

		// The footer is added back if an earlier end of paging or a failure removed it.
		if (listview != null && listview.getFooterViewsCount() == 0) {
			listview.addFooterView(loadingView);
		}

		loadingPage = lastPageLoaded + 1;
		if (reload) {
			// A reload asks for page index 0 instead of the next page.
			loadingPage = 0;
		}

		super.performRequest(reload);
	}

	@Override
	protected APIRequest createRequest(final boolean reload) {
		// reload is captured so the callback knows whether to clear the list first.
		return API.articlesPageRequest(loadingPage, PAGE_SIZE, new Response.Listener<ArticlesPage>() {
			@Override
			public void onResponse(@Nullable ArticlesPage page) {
				// A null page is treated as the end of the data, so only the footer is removed.
				if (page == null) {
					listview.removeFooterView(loadingView);
				} else {
					buildPage(page, reload);
				}

				loadingPage = -1;

				// loaded is set only on success, so the spinner still shows for a new view after a
				// failed first load.
				loaded = true;
				finishRequest();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				API.handleError(getActivity(), error);
				Log.e(TAG, "Failed to get article body");
				listview.removeFooterView(loadingView);
				loadingPage = -1;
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
		// Stops the spinner and then clears through the base class's finishRequest.
		super.finishRequest();
	}

	private void loadNextPage() {
		// For example, with pageCount 3 and lastPageLoaded 3, or with 500 articles held, the
		// footer is removed and no request is sent.
		if ((pageCount != -1 && lastPageLoaded >= pageCount) ||
			dataSource.getList().size() >= MAX_ARTICLE_COUNT) {
			listview.removeFooterView(loadingView);
		} else {
			swipeLayout.setRefreshing(true);
			performRequest(false);
		}
	}

	/**
	 * Only the page numbered lastPageLoaded + 1 is accepted. Any other page is logged and dropped,
	 * and the counters are left unchanged.
	 */
	private void buildPage(@NonNull ArticlesPage page, boolean reload) {
		if (reload) {
			lastPageLoaded = 0;
			dataSource.getList().clear();
		}

		Pagination pagination = page.getPagination();
		int loadedPage = pagination.getCurrentPage();
		if (loadedPage != lastPageLoaded + 1) {
			Log.w("BF", "Got articles page out of order. Last loaded " + lastPageLoaded + ", got " + loadedPage);
		} else {
			lastPageLoaded = loadedPage;
			pageCount = pagination.getPageCount();

			List<Article> currentList = dataSource.getList();
			List<Article> pageList = page.getArticles();

			// Builds a new list of the exact combined size instead of changing the data source's
			// current list in place.
			ArrayList<Article> newList = new ArrayList<>(currentList.size() + pageList.size());
			newList.addAll(currentList);
			newList.addAll(pageList);

			dataSource.setList(newList);
		}
	}
}
