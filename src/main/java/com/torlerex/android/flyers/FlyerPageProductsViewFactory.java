/*
 * Extends the product row factory so that rows whose position is in a list of highlight indexes
 * show as selected. FlyerPageProductsActivity sets this list after each load.
 */
package com.torlerex.android.flyers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlerex.android.products.ProductFavoriteHandler;
import com.torlerex.android.products.ProductsViewFactory;

import java.util.List;

public class FlyerPageProductsViewFactory extends ProductsViewFactory {

    /**
     * Adapter positions to highlight; this must be set before rows are requested, since getView
     * reads it.
     */
    private List<Integer> highlightIndexes;

    public FlyerPageProductsViewFactory(Context context, ProductFavoriteHandler favoriteHandler) {
        super(context, favoriteHandler);
    }

    public List<Integer> getHighlightIndexes() {
        return highlightIndexes;
    }

    public void setHighlightIndexes(List<Integer> highlightIndexes) {
        this.highlightIndexes = highlightIndexes;
    }

    @Override
    public View getView(int position, Object object, View view, ViewGroup parent) {
        view = super.getView(position, object, view, parent);
        // Each row sets the flag both ways, because a recycled view may still carry the state of
        // another position.
        if (highlightIndexes.contains(position)) {
            setCellSelected(view, true);
        } else {
            setCellSelected(view, false);
        }
        return view;
    }
}
