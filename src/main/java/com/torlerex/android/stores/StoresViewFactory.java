/*
 * Fills one store row: title, a summary of released ad and deal counts, a logo sized for the row,
 * and a favorite star. The star's look comes from FavoriteStoresDataStore. A tap goes to the
 * StoreFavoriteHandler passed in, which is how StoresFragment learns of the change. Rows are
 * recycled, so each call sets the title, summary, image and star whatever the store holds, leaving
 * nothing from a previous store.
 */
package com.torlerex.android.stores;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Store;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.util.IndicatorAreaIncreaser;
import com.torlerex.android.views.BaseViewFactory;

import java.util.Map;

public class StoresViewFactory extends BaseViewFactory {

    /**
     * Shared with the fragment that created this factory, which listens to it for favorite
     * changes.
     */
    private StoreFavoriteHandler favoriteHandler;

    public StoresViewFactory(Context context, StoreFavoriteHandler favoriteHandler) {
        super(context, R.layout.item_store);
        this.favoriteHandler = favoriteHandler;
    }

    @Override
    public void populateView(View view, int position, Object object) {
        final Store store = (Store) object;
        Resources res = getContext().getResources();

        TextView titleTextView = (TextView) view.findViewById(R.id.list_item_entry_title);
        titleTextView.setText(store.getTitle());
        // The title size is reapplied in pixels from the dimension resource on each call.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.item_title_size));

        String adsText = null, dealsText = null;

        TextView summaryTextView = (TextView) view.findViewById(R.id.list_item_entry_count);

        // Zero or negative counts leave their text null, so that part is omitted from the summary.
        if (store.getReleasedFlyerCount() > 0) {
            adsText = res.getQuantityString(
                    R.plurals.number_of_ads_text,
                    store.getReleasedFlyerCount(),
                    store.getReleasedFlyerCount()
            );
        }

        if (store.getProductCount() > 0) {
            dealsText = res.getQuantityString(
                    R.plurals.number_of_deals_text,
                    store.getProductCount(),
                    store.getProductCount()
            );
        }

        // Counts of 3 ads and 12 deals give both texts joined by a bullet. Counts of 3 and 0 give
        // only the ads text. Both zero give an empty string, so a recycled row shows no old
        // summary.
        if (adsText != null && dealsText != null) {
            summaryTextView.setText(adsText + " \u2022 " + dealsText);
        }
        else if (adsText != null) {
            summaryTextView.setText(adsText);
        }
        else if (dealsText != null) {
            summaryTextView.setText(dealsText);
        }
        else {
            summaryTextView.setText("");
        }

        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.list_item_entry_drawable);

        Map<Integer, String> pictureButtonURLs = store.getPictureButtonURLs();
        if (pictureButtonURLs != null) {
            // The pixel width of the list image is passed so a URL can be chosen from the
            // size-keyed map.
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.store_list_image_width);
            String url = ImageUtils.getPictureURLForSize(pictureButtonURLs, size);

            imageView.setImageUrl(url, BlackFridayApplication.getInstance().getImageLoader());
        }
        else {
            // Clears a recycled row's previous store image and cancels its load.
            imageView.setImageUrl(null, BlackFridayApplication.getInstance().getImageLoader());
        }

        ImageView favIndicator = (ImageView) view.findViewById(R.id.list_item_entry_favourite);
        toggleIndicator(favIndicator, FavoriteStoresDataStore.instance().isFavorite(store));
        // The listener is rebound on every call so it captures this row's store rather than a
        // recycled one.
        favIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteHandler.toggleFavorite(store);
            }
        });

        View indicatorParent = view.findViewById(R.id.list_item_indicator_parent);
        // Posted so it runs on the UI thread after populateView returns, rather than during
        // binding.
        indicatorParent.post(new IndicatorAreaIncreaser(favIndicator));
    }

    private void toggleIndicator(ImageView imageView, boolean isFavorite) {
        // The blue star marks a favorite and the plain star marks any other store.
        if (isFavorite) {
            imageView.setImageResource(R.drawable.ic_star_blue);
        }
        else {
            imageView.setImageResource(R.drawable.ic_star);
        }
    }
}
