/*
 * Adapts a list to DelegatingAdapter.DataSource, counting a null list as empty and using each
 * position as its item id. Observers are kept in one DataSetObservable and hear of a change only
 * through setList or an explicit notifyDataSetChanged, so in-place edits stay unseen until one of
 * these is called.
 */
package com.torlerex.android.util;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source over a list. Changing the list in place does not notify the observers; call
 * notifyDataSetChanged afterwards, or hand the list over with setList.
 */
public class ListDataSource<T> implements DelegatingAdapter.DataSource {

    /**
     * May be null; getCount then reports 0.
     */
    private List<T> list;

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    public ListDataSource() {
        this(new ArrayList<T>());
    }

    public ListDataSource(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    /**
     * The given list is held by reference, and the observers are notified after it is swapped in.
     */
    public void setList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public int getCount() {
        // A null list counts as 0, which also makes isEmpty true.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item that moves gets a new id; hasStableIds returning
        // false matches this.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
