package com.torlerex.android.products;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.torlerex.android.Analytics;
import com.torlerex.android.model.Product;

/**
 * Click listener for buying products: opens the product's go URL, which already carries the
 * platform and device parameters.
 */
public class BuyProductItemClickListener implements AdapterView.OnItemClickListener {

    protected Activity activity;


    public BuyProductItemClickListener(Activity activity) {
        this.activity = activity;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is read through the list, so header and footer rows are accounted for. Rows
        // that are not products, such as ads, are ignored.
        Object item = adapterView.getItemAtPosition(position);
        if (!(item instanceof Product)) {
            return;
        }

        Product product = (Product) item;
        Analytics.trackEvent("ui_action", "button_press", "product_buy");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getGoURL().toString()));
        activity.startActivity(intent);
    }
}
