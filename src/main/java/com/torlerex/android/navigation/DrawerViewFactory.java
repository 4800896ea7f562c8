/*
 * Binds navigation drawer rows, built from the item_drawer layout handed to BaseViewFactory, to
 * DrawerItem titles and selection state.
 */
package com.torlerex.android.navigation;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torlerex.android.R;
import com.torlerex.android.views.BaseViewFactory;

/**
 * Implements a ViewFactory for manufacturing views for the navigation drawer
 */
public class DrawerViewFactory extends BaseViewFactory {

    public DrawerViewFactory(Context context) {
        super(context, R.layout.item_drawer);
    }

    @Override
    public void populateView(View view, int position, Object itemObj) {
        // Throws ClassCastException if the data source holds anything but DrawerItem.
        NavigationDrawer.DrawerItem item = (NavigationDrawer.DrawerItem)itemObj;
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        // The color is set on every bind, so a recycled row picks up selection changes: the
        // selected item gets price_green and the others get dark_text.
        textView.setTextColor(item.isSelected() ? getContext().getResources().getColor(R.color.price_green)
                                                : getContext().getResources().getColor(R.color.dark_text));
        textView.setText(item.getTitle());
    }
}
