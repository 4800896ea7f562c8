/*
 * Inflates one layout resource per row for a delegating adapter and leaves the binding to
 * subclasses through populateView. getView calls populateView on every new or reused view.
 */
package com.torlerex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlerex.android.util.DelegatingAdapter;

public abstract class BaseViewFactory implements DelegatingAdapter.ViewFactory {

    private Context context;
    private int viewResourceId;
    private LayoutInflater inflater;

    public BaseViewFactory(Context context, int viewResourceId) {
        this.context = context;
        this.viewResourceId = viewResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Context getContext() {
        return context;
    }

    public int getViewResourceId() {
        return viewResourceId;
    }

    @Override
    public View getView(int position, Object item, View convertView, ViewGroup parent) {
        View view;
        // Each view is tagged with its layout id, so a recycled view is reused only when it came
        // from this same layout; otherwise a fresh one is inflated without attaching it to the
        // parent.
        if (convertView == null || !convertView.getTag().equals(viewResourceId)) {
            view = inflater.inflate(viewResourceId, parent, false);
            view.setTag(viewResourceId);
        } else {
            view = convertView;
        }
        populateView(view, position, item);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type, numbered 0, since every row uses the same layout.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public abstract void populateView(View view, int position, Object item);
}
