/*
 * Binds Page items to rows inflated from the item_page layout; AboutFragment hands it to its
 * DelegatingAdapter.
 */
package com.torlerex.android.about;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torlerex.android.R;
import com.torlerex.android.model.Page;
import com.torlerex.android.views.BaseViewFactory;

public class AboutViewFactory extends BaseViewFactory {

    /* Constructor
     * ------------------------------------------------------------------------------------------ */

    public AboutViewFactory(Context context) {
        super(context, R.layout.item_page);
    }


    /* Public Methods
     * ------------------------------------------------------------------------------------------ */

    @Override
    public void populateView(View view, int position, Object object) {
        // Every item the adapter passes must be a Page, or this cast throws ClassCastException.
        // Only the title is shown.
        Page page = (Page) object;

        TextView titleTextView = (TextView) view.findViewById(android.R.id.title);
        titleTextView.setText(page.getTitle());
    }
}
