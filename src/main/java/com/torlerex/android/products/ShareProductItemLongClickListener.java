/*
 * Handles a long press on a product row by building a share link from the product's share URL and
 * opening the system share chooser with the product title as the subject. When the user is signed
 * in and has a share token, that token is added to the link as a "user" query parameter.
 */
package com.torlerex.android.products;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.AdapterView;

import com.torlerex.android.Analytics;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Product;
import com.torlerex.android.model.Session;

/**
 * Long click listener for sharing products
 *
 */
public class ShareProductItemLongClickListener implements AdapterView.OnItemLongClickListener{

    protected Activity activity;


    public ShareProductItemLongClickListener(Activity activity) {
        this.activity = activity;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The event is tracked before the view type is checked, so it is also recorded for presses
        // that are then ignored.
        Analytics.trackEvent("ui_action", "button_press", "product_share");

        if (!(view instanceof ProductItemView)) {
            // Returning false leaves the long press unconsumed, so it is not treated as handled.
            return false;
        }

        ProductItemView productView = (ProductItemView)view;
        Product product = productView.getProduct();

        Uri.Builder shareUriBuilder = Uri.parse(product.getShareURL().toString()).buildUpon();
        Session session = BlackFridayApplication.getInstance().getSession();
        // All three checks must pass before the token is added; without a token the plain share
        // URL is used, and with token T the link gains "?user=T" or "&user=T".
        if (session.isSignedIn() && session.getProfile() != null && session.getProfile().getShareToken() != null) {
            shareUriBuilder.appendQueryParameter("user", session.getProfile().getShareToken());
        }

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setSubject(product.getTitle());
        builder.setText(shareUriBuilder.build().toString());
        builder.setType("text/plain");
        builder.setChooserTitle(activity.getString(R.string.title_share_chooser));
        builder.startChooser();

        // Returning true consumes the long press, so it is not also treated as a normal click.
        return true;
    }
}
