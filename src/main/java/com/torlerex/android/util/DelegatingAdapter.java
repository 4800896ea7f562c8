package com.torlerex.android.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter that takes its rows from a DataSource and has each row's view made by a
 * ViewFactory. Positions are passed to both unchanged.
 */
public class DelegatingAdapter extends BaseAdapter {

    /**
     * The rows of the list. A change is announced to the observers registered here.
     */
    public interface DataSource {
        void registerDataSetObserver(DataSetObserver observer);

        void unregisterDataSetObserver(DataSetObserver observer);

        void notifyDataSetChanged();

        boolean isEmpty();

        int getCount();

        Object getItem(int position);

        long getItemId(int position);

        boolean hasStableIds();
    }

    /**
     * Makes the view of a row. Item view types run from 0 to getViewTypeCount() - 1.
     */
    public interface ViewFactory {
        View getView(int position, Object item, View convertView, ViewGroup parent);

        int getItemViewType(int position);

        int getViewTypeCount();
    }

    private DataSource dataSource;
    private ViewFactory viewFactory;

    public DelegatingAdapter(DataSource dataSource, ViewFactory viewFactory) {
        this.dataSource = dataSource;
        this.viewFactory = viewFactory;

        // A change of the data source is passed on to the lists showing this adapter.
        dataSource.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return dataSource.getCount();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return dataSource.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return dataSource.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return dataSource.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewFactory.getView(position, dataSource.getItem(position), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return viewFactory.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return viewFactory.getViewTypeCount();
    }
}
