/*
 * Fills product rows from the item layout and ties each row's favorite star to the shared
 * ProductFavoriteHandler. setCellSelected separately switches a row's selected look while keeping
 * any expanded state.
 */
package com.torlerex.android.products;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torlerex.android.R;
import com.torlerex.android.model.Product;
import com.torlerex.android.views.BaseViewFactory;

public class ProductsViewFactory extends BaseViewFactory
{
    /**
     * Shared with every row, so each star reads and changes the same favorites.
     */
    private ProductFavoriteHandler favoriteHandler;

    public ProductsViewFactory(Context context, ProductFavoriteHandler favoriteHandler)
    {
        super(context, R.layout.item_product);
        this.favoriteHandler = favoriteHandler;
    }

    @Override
    public void populateView(View view, int position, Object item)
    {
        // Rows for items that are not Product are left unchanged.
        if (item instanceof Product) {
            final ProductItemView productItemView = (ProductItemView) view;
            final Product product = (Product) item;
            // A new listener on every bind captures this row's product, so a recycled view acts on
            // the product it shows now.
            productItemView.getFavoriteIndicator().setOnClickListener(new View.OnClickListener() { //TODO prevent unnecessary reallocation
                @Override
                public void onClick(View v) {
                    favoriteHandler.toggleFavorite(product);
                    // The star reads the state back from the handler after the toggle.
                    productItemView.updateFavoriteStar(favoriteHandler.isFavorite(product));
                }
            });
            productItemView.setFavoriteHandler(favoriteHandler);
            productItemView.setProduct(product);
        }
    }

    public static void setCellSelected(View convertView, boolean selected)
    {
        View parent = convertView.findViewById(R.id.product_parent);

        if (parent != null) {
            parent.setSelected(selected);
            Drawable background = parent.getBackground();
            if (background != null) {
                boolean expanded = false;
                // Any expanded entry in the current state set counts, so the expanded look
                // survives a change in selection.
                for (int state : background.getState()) {
                    expanded = expanded || state == android.R.attr.state_expanded;
                }
                // For example, an expanded row being selected gets both states, while an
                // unexpanded, unselected row gets an empty state set.
                if (expanded && selected) {
                    background.setState(new int[]{android.R.attr.state_expanded, android.R.attr.state_selected});
                } else if (expanded) {
                    background.setState(new int[]{android.R.attr.state_expanded});
                } else if (selected) {
                    background.setState(new int[]{android.R.attr.state_selected});
                } else {
                    background.setState(new int[]{});
                }
            }
        }
    }
}
