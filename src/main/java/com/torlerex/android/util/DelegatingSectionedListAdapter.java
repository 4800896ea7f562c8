package com.torlerex.android.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of titled sections. Each section is a header row with its title, followed by a row for
 * each of its objects. The object rows are made by the view factory; header rows are not enabled.
 * Every change of the sections redraws the list.
 */
public class DelegatingSectionedListAdapter<T> extends BaseAdapter {

    /**
     * A titled group of objects. Sections added without a sort order have sort order 0.
     */
    public class Section {
        private String title;
        private int sortOrder;
        private List<T> objects = new ArrayList<>();

        Section(String title, int sortOrder) {
            this.title = title;
            this.sortOrder = sortOrder;
        }

        public String getTitle() {
            return title;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public List<T> getObjects() {
            return objects;
        }
    }

    private Context context;
    private DelegatingAdapter.ViewFactory viewFactory;
    private List<Section> sections = new ArrayList<>();

    private ListDataSource<T> dataSource;

    // Redraws the sections when the data source reports a change, for example a favorite star.
    private final DataSetObserver dataSourceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public DelegatingSectionedListAdapter(Context context, DelegatingAdapter.ViewFactory viewFactory) {
        this.context = context;
        this.viewFactory = viewFactory;
    }

    public DelegatingAdapter.ViewFactory getViewFactory() {
        return viewFactory;
    }

    /**
     * The objects of the sections are added by the caller; the data source is only watched for
     * changes.
     */
    public void setDataSource(ListDataSource<T> dataSource) {
        if (this.dataSource != null) {
            this.dataSource.unregisterDataSetObserver(dataSourceObserver);
        }
        this.dataSource = dataSource;
        if (dataSource != null) {
            dataSource.registerDataSetObserver(dataSourceObserver);
        }
    }

    /**
     * @return the index of the new section, the last one
     */
    public int addSection(String title) {
        return addSection(title, 0);
    }

    /**
     * Adds the section at the end; sortSections(null) puts it in place by its sort order.
     *
     * @return the index of the new section, the last one
     */
    public int addSection(String title, int sortOrder) {
        sections.add(new Section(title, sortOrder));
        notifyDataSetChanged();
        return sections.size() - 1;
    }

    public void insertSection(String title, int index) {
        sections.add(index, new Section(title, 0));
        notifyDataSetChanged();
    }

    public Section getSection(int index) {
        return sections.get(index);
    }

    /**
     * @return the index of the first section with this title, or -1 if there is none
     */
    public int getSectionIndex(String title) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    public void removeSection(int index) {
        sections.remove(index);
        notifyDataSetChanged();
    }

    public void clearSections() {
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * Sorts the sections with the comparator, or by ascending sort order when it is null. Sections
     * that compare equal keep their order.
     */
    public void sortSections(Comparator<Section> comparator) {
        if (comparator == null) {
            comparator = new Comparator<Section>() {
                @Override
                public int compare(Section lhs, Section rhs) {
                    return lhs.getSortOrder() < rhs.getSortOrder() ? -1 : (lhs.getSortOrder() == rhs.getSortOrder() ? 0 : 1);
                }
            };
        }
        Collections.sort(sections, comparator);
        notifyDataSetChanged();
    }

    public void add(int section, T object) {
        sections.get(section).getObjects().add(object);
        notifyDataSetChanged();
    }

    public void addAll(int section, List<T> objects) {
        sections.get(section).getObjects().addAll(objects);
        notifyDataSetChanged();
    }

    public void remove(int section, T object) {
        sections.get(section).getObjects().remove(object);
        notifyDataSetChanged();
    }

    public void clear(int section) {
        sections.get(section).getObjects().clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Section section : sections) {
            count += 1 + section.getObjects().size();
        }
        return count;
    }

    /**
     * @return the section title for a header row, the object for any other row
     */
    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return section.getTitle();
            }
            position--;
            if (position < section.getObjects().size()) {
                return section.getObjects().get(position);
            }
            position -= section.getObjects().size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private boolean isHeader(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return true;
            }
            position -= 1 + section.getObjects().size();
            if (position < 0) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    /**
     * Headers take the type after the view factory's own types.
     */
    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? viewFactory.getViewTypeCount() : viewFactory.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return viewFactory.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isHeader(position)) {
            TextView headerView = (TextView) convertView;
            if (headerView == null) {
                headerView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
                headerView.setTypeface(Typeface.DEFAULT_BOLD);
            }
            headerView.setText((String) getItem(position));
            return headerView;
        }
        return viewFactory.getView(position, getItem(position), convertView, parent);
    }
}
