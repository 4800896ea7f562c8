/*
 * Binds one article to a row inflated from item_article for the list adapter, filling in the
 * title, the date in the device's medium format and a network thumbnail.
 */
package com.torlerex.android.articles;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Article;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.views.BaseViewFactory;

import java.text.DateFormat;
import java.util.Map;

public class ArticlesViewFactory extends BaseViewFactory {

	public ArticlesViewFactory(Context context) {
		super(context, R.layout.item_article);
	}

	@Override
	public void populateView(View view, int position, Object item) {
		Article article = (Article) item;

		TextView titleTextView = (TextView)view.findViewById(android.R.id.title);
		titleTextView.setText(article.getTitle());

		TextView dateTextView = (TextView)view.findViewById(android.R.id.summary);
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
		if (article.getPublishedAt() != null) {
			dateTextView.setText(dateFormat.format(article.getPublishedAt()));
		} else {
			// A missing date clears the text rather than leaving whatever the view held before.
			dateTextView.setText(null);
		}

		NetworkImageView imageView = (NetworkImageView)view.findViewById(android.R.id.icon);
		Map<Integer, String> urls = article.getPictureURLs();
		if (urls != null) {
			// ImageUtils picks a URL from the size-keyed map for the list_image_size dimension in
			// pixels.
			int targetSize = getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size);
			String url = ImageUtils.getPictureURLForSize(urls, targetSize);

			imageView.setImageUrl(url, BlackFridayApplication.getInstance().getImageLoader());
		} else {
			// Without picture URLs, the image is cleared.
			imageView.setImageDrawable(null);
		}
	}
}
