/*
 * Fills one list row for a Flyer with its title, a tag, a page-count line and a thumbnail loaded
 * through the app's shared Volley image loader. Rows are reused, so each branch sets every view's
 * state instead of relying on layout defaults.
 */
package com.torlerex.android.flyers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Flyer;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.views.BaseViewFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class FlyersListViewFactory extends BaseViewFactory {
    /**
     * One day in milliseconds, used for the five-day window of the new tag.
     */
    private final static long DAY_IN_MS = 1000 * 60 * 60 * 24;

    public FlyersListViewFactory(final Context context) {
        super(context, R.layout.item_list_flyer);
    }

    @Override
    public void populateView(final View view, final int position, final Object model) {
        final Resources res = getContext().getResources();

        // The model must be a Flyer; any other type throws ClassCastException.
        final Flyer flyer = (Flyer)model;

        final TextView titleTextView = (TextView)view.findViewById(android.R.id.title);
        titleTextView.setText(flyer.getTitle());

        final TextView tagTextView = (TextView)view.findViewById(R.id.flyer_tag);

        Date date = new Date();
        Date dateMinus5 = new Date(System.currentTimeMillis() - (5 * DAY_IN_MS));
        Date releasedOn = flyer.getReleasedOn();
        int releaseYear = flyer.getYear();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        // New means released after now minus five days and not after now: two days ago gets the
        // green tag, while six days ago or a future date falls through to the year check.
        if (releasedOn != null && (releasedOn.compareTo(dateMinus5) > 0 && releasedOn.compareTo(date) <= 0)) {
            tagTextView.setVisibility(View.VISIBLE);
            tagTextView.setText(R.string.tag_new);
            tagTextView.setBackgroundResource(R.color.green_tag);
        } else if(releaseYear < thisYear) {
            tagTextView.setVisibility(View.VISIBLE);
            tagTextView.setBackgroundResource(R.color.orange_tag);
            tagTextView.setText(Integer.toString(releaseYear));
        } else {
            tagTextView.setVisibility(View.GONE);
        }

        final TextView pageCountTextView = (TextView)view.findViewById(R.id.flyer_page_count);
        // The page count both picks the plural form and fills its format argument.
        final String textForPageCount = res.getQuantityString(R.plurals.flyer_number_of_pages_text,
                flyer.getPageCount(), flyer.getPageCount());
        pageCountTextView.setText(textForPageCount);


        final NetworkImageView icon = (NetworkImageView)view.findViewById(android.R.id.icon);
        final Map<Integer, String> pictures = flyer.getPictureURLs();
        if (pictures != null) {
            // Picks from the size-keyed map the URL that suits flyers_image_size in pixels.
            String pictureURL = ImageUtils.getPictureURLForSize(pictures,
                    res.getDimensionPixelSize(R.dimen.flyers_image_size));
            final ImageLoader imageLoader = BlackFridayApplication.getInstance().getImageLoader();
            icon.setImageUrl(pictureURL, imageLoader);
        } else {
            // Clears the image and cancels its load, so a reused view does not show the previous
            // flyer's picture.
            icon.setImageUrl(null, BlackFridayApplication.getInstance().getImageLoader());
        }

    }
}
