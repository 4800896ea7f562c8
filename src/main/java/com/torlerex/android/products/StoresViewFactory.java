/*
 * Fills each row of the store selection list with the store title, a summary built from the
 * released flyer and deal counts, and a button image sized for the list width. It also holds the
 * currently selected store, which StoreSelectionActivity sets when it starts and when a row is
 * tapped.
 */
package com.torlerex.android.products;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Store;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.views.BaseViewFactory;

import java.util.Map;

/**
 * View factory for list view items in the store selection list
 *
 */
public class StoresViewFactory extends BaseViewFactory {


    private Store selectedStore;

    public StoresViewFactory(Context context) {
        super(context, R.layout.item_store_selection);
    }


    public Store getSelectedStore() {
        return selectedStore;
    }


    public void setSelectedStore(Store selectedStore) {
        this.selectedStore = selectedStore;
    }


    @Override
    public void populateView(View view, int position, Object item) {
        // Every item this factory receives is cast to Store, so the adapter must only pass stores
        // to it.
        Store store = (Store) item;

        Resources resources = getContext().getResources();

        // setup title with font size
        TextView titleView = (TextView) view.findViewById(R.id.list_item_entry_title);
        titleView.setText(store.getTitle());
        // getDimension already returns pixels, so the pixel unit keeps the size from being scaled
        // a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.item_title_size));

        TextView summaryView = (TextView) view.findViewById(R.id.list_item_entry_count);
        String numberOfFlyers = null;
        String numberOfDeals = null;

        // setup summary
        if (store.getReleasedFlyerCount() > 0) {
            // The count is passed twice: once to choose the plural form, and once as the format
            // argument that prints the number.
            numberOfFlyers = resources.getQuantityString(R.plurals.number_of_ads_text, store.getReleasedFlyerCount(), store.getReleasedFlyerCount());
        }
        if (store.getProductCount() > 0) {
            numberOfDeals = resources.getQuantityString(R.plurals.number_of_deals_text, store.getProductCount(), store.getProductCount());
        }

        // For example, 3 flyers and 12 deals give the two plural strings joined by a bullet. Only
        // deals gives the deals text alone, and zero of both sets empty text so a reused row does
        // not keep an earlier summary.
        if (numberOfFlyers != null && numberOfDeals != null) {
            summaryView.setText(numberOfFlyers + " \u2022 " + numberOfDeals);
        } else if (numberOfFlyers != null) {
            summaryView.setText(numberOfFlyers);
        } else if (numberOfDeals != null) {
            summaryView.setText(numberOfDeals);
        } else {
            summaryView.setText("");
        }

        // load the store's button image sized for the list
        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.list_item_entry_drawable);
        Map<Integer, String> imageURLs = store.getPictureButtonURLs();
        if (imageURLs != null) {
            int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.store_list_image_width);
            // Picks, from the map of picture URLs, the one that fits the list image width in
            // pixels.
            String pictureURL = ImageUtils.getPictureURLForSize(imageURLs, maxWidth);
            imageView.setImageUrl(pictureURL, BlackFridayApplication.getInstance().getImageLoader());
        } else {
            // Clearing the bitmap keeps a reused row from showing the previous store's image when
            // this store has no picture URLs.
            imageView.setImageBitmap(null);
        }
    }
}
