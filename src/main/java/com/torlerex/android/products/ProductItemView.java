/*
 * Renders one product row. setProduct fills the title, sale price line, regular price line, store
 * and category line, picture and favorite star from a Product. The favorite handler must be set
 * before setProduct, since setProduct asks it for the star state. After inflation the star's touch
 * area is enlarged by a runnable posted to the parent view.
 */
package com.torlerex.android.products;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Product;
import com.torlerex.android.util.ImageUtils;
import com.torlerex.android.util.IndicatorAreaIncreaser;

import java.util.Map;

public class ProductItemView extends FrameLayout {

    private Product product;

    protected ImageView favoriteIndicator;

    private ProductFavoriteHandler favoriteHandler;

    public ProductItemView(Context context) {
        super(context);
    }

    public ProductItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductFavoriteHandler getFavoriteHandler() {
        return favoriteHandler;
    }

    public void setFavoriteHandler(ProductFavoriteHandler favoriteHandler) {
        this.favoriteHandler = favoriteHandler;
    }

    public Product getProduct() {
        return product;
    }

    public ImageView getFavoriteIndicator() {
        return favoriteIndicator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        favoriteIndicator = (ImageView) findViewById(R.id.product_favourite);

        // Increase the indicator clickable area
        final View indicatorParent = findViewById(R.id.product_parent);
        // Posted so it runs on the UI thread after inflation completes, when the parent can have a
        // size.
        indicatorParent.post(new IndicatorAreaIncreaser(favoriteIndicator));
    }


    /**
     * Every update method reads from the product field, so it is assigned first; favoriteHandler
     * must already be set for the star call.
     */
    void setProduct(Product product) {
        this.product = product;

        updateTitle();
        updateSalePrice();
        updateRegularPrice();
        updateStore();
        updateImage();
        updateFavoriteStar(favoriteHandler.isFavorite(product));

    }
    private void updateTitle() {
        TextView titleTextView = (TextView) findViewById(android.R.id.title);
        titleTextView.setText(product.getTitle());
    }

    private void updateImage() {
        NetworkImageView imageView = (NetworkImageView) findViewById(android.R.id.icon);

        Map<Integer, String> urls = product.getPictureURLs();

        if (urls != null) {
            int targetSize = getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size);
            // ImageUtils picks one URL from the product's map for the list image size in pixels.
            String url = ImageUtils.getPictureURLForSize(urls, targetSize);

            imageView.setImageUrl(url, BlackFridayApplication.getInstance().getImageLoader());
        } else {
            // Clears any earlier image, and cancels its load, when the product has no picture URLs.
            imageView.setImageUrl(null, BlackFridayApplication.getInstance().getImageLoader());
        }
    }

    private void updateSalePrice() {
        TextView salePriceTextView = (TextView) findViewById(R.id.sale_price);
        // Priority: non-empty priceInfo text, else eventPrice with a prefix chosen by display
        // status. Status "active" gives the now label, "visible" the soon label, anything else a
        // bare "$"; eventPrice 1234.5 while active becomes now label + " $1,234.50". With neither
        // value the text is set to null, clearing the previous product's price.
        String salePriceString = null;

        if(product.getPriceInfo() != null && product.getPriceInfo().length() > 0) {
            salePriceString = product.getPriceInfo();
        } else if (product.getEventPrice() != null) {
            String priceTag = "$";

            if (product.getDisplayStatus().equals("active")) {
                priceTag = getContext().getString(R.string.label_now) + " $";
            } else if (product.getDisplayStatus().equals("visible")) {
                priceTag = getContext().getString(R.string.label_soon) + " $";
            }

            salePriceString = priceTag + String.format("%,.2f", product.getEventPrice());
        }

        salePriceTextView.setText(salePriceString);
    }

    private void updateRegularPrice() {
        TextView regularPriceTextView = (TextView) findViewById(R.id.regular_price);
        String regularPriceString = null;

        if (product.getSalePrice() != null) {
            regularPriceString = getContext().getString(R.string.label_sale) + " $" + String.format("%,.2f", product.getSalePrice());
            // Strike flag is cleared or set explicitly so a reused view does not keep the previous
            // product's styling; with neither price it is left as it was.
            regularPriceTextView.setPaintFlags(regularPriceTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (product.getRegularPrice() != null) {
            regularPriceString = getContext().getString(R.string.label_regular) + " $" + String.format("%,.2f", product.getRegularPrice());
            regularPriceTextView.setPaintFlags(regularPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        regularPriceTextView.setText(regularPriceString);
    }

    private void updateStore() {
        TextView storeTextView = (TextView) findViewById(R.id.store_name);
        // Store title, plus a separator and the category title when that title is non-empty; with
        // no store but a category the text starts with the separator, and with neither it is
        // empty.
        String storeText = "";
        if (product.getStore() != null) {
            storeText += product.getStore().getTitle();
        }
        if (product.getCategory() != null && !TextUtils.isEmpty(product.getCategory().getTitle())) {
            storeText += " \u2022 " + product.getCategory().getTitle();
        }
        storeTextView.setText(storeText);
    }

    /*
     *  If on is true sets the star on, otherwise sets it off
     */
    public void updateFavoriteStar(boolean on) {

        // Same view as the favoriteIndicator field, looked up again by id.
        ImageView favoriteIcon = (ImageView) findViewById(R.id.product_favourite);
        Drawable drawable;
        if(on) {
            drawable = getResources().getDrawable(R.drawable.ic_star_blue);
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_star);
        }
        favoriteIcon.setImageDrawable(drawable);
    }

}
