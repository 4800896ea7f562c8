/*
 * Binds one recycled item_thumb cell to a FlyerPage, giving it a network image sized for the
 * thumbnail and a page label. The item must be a FlyerPage, since it is cast without a check.
 */
package com.torlerex.android.flyers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.views.BaseViewFactory;

import java.util.Map;

public class FlyerThumbsViewFactory extends BaseViewFactory {

    public FlyerThumbsViewFactory(Context context) {
        super(context, R.layout.item_thumb);
    }

    @Override
    public void populateView(View view, int position, Object item) {

        Resources resources = getContext().getResources();
        FlyerPage flyerPage = (FlyerPage) item;

        TextView titleView = (TextView) view.findViewById(android.R.id.text1);
        NetworkImageView imageView = (NetworkImageView) view.findViewById(android.R.id.icon);
        Map<Integer, String> pictures = flyerPage.getPictureURLs();

        // Picks the picture URL for the thumbs_image_size width. With no pictures, the image is
        // cleared and any load cancelled, so a reused cell does not keep another page's picture.
        if (pictures != null) {
            // The thumbnail dimension is read in pixels. ImageUtils uses it to pick one URL from
            // the page's width-keyed picture map.
            int requestedWidth = resources.getDimensionPixelSize(R.dimen.thumbs_image_size);
            String pictureURL = ImageUtils.getPictureURLForSize(pictures, requestedWidth);
            imageView.setImageUrl(pictureURL, BlackFridayApplication.getInstance().getImageLoader());
        } else {
            imageView.setImageUrl(null, BlackFridayApplication.getInstance().getImageLoader());
        }

        // The layout may lack a text view, in which case no label is set.
        if (titleView != null) {
            // The label is the label_page string, a space, then the number. Page 3 gives that
            // string followed by " 3".
            titleView.setText(getContext().getString(R.string.label_page) + " " + flyerPage.getPageNumber());
        }
    }
}
