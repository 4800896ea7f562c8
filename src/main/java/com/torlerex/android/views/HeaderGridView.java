package com.torlerex.android.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView whose header views each take a full row above the items. Headers are added before
 * setAdapter, or while no adapter is set. Each header occupies numColumns positions, its own
 * followed by empty cells, so positions given to listeners count getHeaderViewCount() *
 * getNumColumns() header cells before the first item.
 */
public class HeaderGridView extends GridView {

    private static class FixedViewInfo {
        View view;
        ViewGroup viewContainer;
        Object data;
        boolean isSelectable;
    }

    private List<FixedViewInfo> headerViewInfos = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
        init();
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A header is laid out wider than its column.
        setClipChildren(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of columns is known only once measured.
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    /**
     * @param v            the header view
     * @param data         the item of the header's position
     * @param isSelectable whether the header can be clicked
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        FrameLayout container = new FullWidthFixedViewLayout(getContext());
        container.addView(v);
        info.view = v;
        info.viewContainer = container;
        info.data = data;
        info.isSelectable = isSelectable;
        headerViewInfos.add(info);

        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headerViewInfos.size();
    }

    /**
     * The view is taken out of its row, so it can be added again later.
     *
     * @return true if the view was a header
     */
    public boolean removeHeaderView(View v) {
        for (int i = 0; i < headerViewInfos.size(); i++) {
            FixedViewInfo info = headerViewInfos.get(i);
            if (info.view == v) {
                headerViewInfos.remove(i);
                info.viewContainer.removeView(v);

                ListAdapter adapter = getAdapter();
                if (adapter instanceof HeaderViewGridAdapter) {
                    ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With headers, the adapter is wrapped so the header rows come first.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerViewInfos.size() > 0 && adapter != null) {
            HeaderViewGridAdapter headerAdapter = new HeaderViewGridAdapter(headerViewInfos, adapter);
            int numColumns = getNumColumns();
            if (numColumns > 1) {
                headerAdapter.setNumColumns(numColumns);
            }
            super.setAdapter(headerAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * Measures its header as wide as the whole grid.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {
        public FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int gridWidth = HeaderGridView.this.getMeasuredWidth();
            if (gridWidth > 0) {
                int targetWidth = gridWidth - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.getMode(widthMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Puts a row per header before the wrapped adapter's items: the header in the first column
     * and empty, disabled cells in the others.
     */
    private static class HeaderViewGridAdapter implements WrapperListAdapter {

        private final DataSetObservable dataSetObservable = new DataSetObservable();
        private final ListAdapter adapter;
        private final List<FixedViewInfo> headerViewInfos;
        private int numColumns = 1;

        HeaderViewGridAdapter(List<FixedViewInfo> headerViewInfos, ListAdapter adapter) {
            this.headerViewInfos = headerViewInfos;
            this.adapter = adapter;
        }

        void setNumColumns(int numColumns) {
            if (numColumns > 0 && this.numColumns != numColumns) {
                this.numColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        void notifyDataSetChanged() {
            dataSetObservable.notifyChanged();
        }

        private int getHeaderCellCount() {
            return headerViewInfos.size() * numColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + adapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty() && headerViewInfos.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < getHeaderCellCount()) {
                return position % numColumns == 0 && headerViewInfos.get(position / numColumns).isSelectable;
            }
            return adapter.isEnabled(position - getHeaderCellCount());
        }

        @Override
        public Object getItem(int position) {
            if (position < getHeaderCellCount()) {
                return position % numColumns == 0 ? headerViewInfos.get(position / numColumns).data : null;
            }
            return adapter.getItem(position - getHeaderCellCount());
        }

        @Override
        public long getItemId(int position) {
            if (position < getHeaderCellCount()) {
                return -1;
            }
            return adapter.getItemId(position - getHeaderCellCount());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < getHeaderCellCount()) {
                View headerViewContainer = headerViewInfos.get(position / numColumns).viewContainer;
                if (position % numColumns == 0) {
                    return headerViewContainer;
                }
                // The grid takes a row's height from its last cell, so the empty cells are as tall
                // as the header, which is laid out before them.
                if (convertView == null) {
                    convertView = new View(parent.getContext());
                }
                convertView.setVisibility(View.INVISIBLE);
                convertView.setMinimumHeight(headerViewContainer.getHeight());
                return convertView;
            }
            return adapter.getView(position - getHeaderCellCount(), convertView, parent);
        }

        /**
         * Header cells are never recycled.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < getHeaderCellCount()) {
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return adapter.getItemViewType(position - getHeaderCellCount());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dataSetObservable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
