/*
 * Scrollable form for editing one Filters object: keyword field, store button, category and price
 * spinners and two check boxes. Filters is the shared state: the check boxes and spinner listeners
 * write into it at once, while keywords are copied from the text field only when apply is pressed
 * or by the host. After inflation the spinners hold a disabled loading item until setSearchOptions
 * supplies lists; updateFilters pushes the filters into the widgets and does nothing while options
 * are null. Position 0 of each list is read as "any" and stored as null.
 */
package com.torlerex.android.products;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.torlerex.android.R;
import com.torlerex.android.model.Category;
import com.torlerex.android.model.PriceRange;
import com.torlerex.android.model.SearchOptions;
import com.torlerex.android.model.Store;

public class FiltersView extends ScrollView {

    /**
     * Receives the edited filters when apply is pressed, after the typed keywords have been copied
     * in.
     */
    public interface OnApplyListener {

        void applyFilters(Filters filters);

    }

    /**
     * Never null, as setFilters replaces null with a fresh Filters; a non-null argument is kept by
     * reference, so the caller's object receives the edits.
     */
    @NonNull
    private Filters filters = new Filters();

    private EditText keywordTextView;

    private Spinner categorySpinner;

    private Spinner priceSpinner;

    private CheckBox doorBusterCheckBox;

    private CheckBox availableNowCheckBox;

    private Button applyButton;

    private Button storeButton;

    /**
     * Null until setSearchOptions; it gates updateFilters, and the selection listeners index into
     * its lists.
     */
    private SearchOptions searchOptions;

    /**
     * Remembered so onFinishInflate can hide the button when the lock was set earlier.
     */
    private boolean storeLocked = false;

    public FiltersView(Context context) {
        super(context);
    }

    public FiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FiltersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The host attaches the click handler here; null until inflation finishes.
     */
    public Button getStoreButton() {
        return storeButton;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        keywordTextView = (EditText) findViewById(R.id.text_search);
        keywordTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Make the field focusable again when it is touched.
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                // Returning false lets the EditText handle the touch as usual, so it still takes
                // focus and opens the keyboard.
                return false;
            }
        });

        storeButton = (Button) findViewById(R.id.button_store);
        if (storeLocked) {
            storeButton.setVisibility(GONE);
        }

        categorySpinner = (Spinner) findViewById(R.id.spinner_category);
        categorySpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dismissKeyboard();
                // Returning false lets the spinner open its dropdown normally after the keyboard
                // is hidden.
                return false;
            }
        });

        priceSpinner = (Spinner) findViewById(R.id.spinner_price);
        priceSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dismissKeyboard();
                return false;
            }
        });

        doorBusterCheckBox = (CheckBox) findViewById(R.id.check_door_buster);
        doorBusterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in updateFilters also triggers this when the state changes, so
                // showing filters can drop the keyword field's focusability too.
                filters.doorBuster = isChecked;
                dismissKeyboard();
                keywordTextView.setFocusable(false);
            }
        });

        availableNowCheckBox = (CheckBox) findViewById(R.id.check_available_now);
        availableNowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filters.availableNow = isChecked;
                dismissKeyboard();
                keywordTextView.setFocusable(false);
            }
        });

        applyButton = (Button) findViewById(R.id.button_search);

        // Spinners start disabled with one loading item and no selection listener, so that item is
        // never written into filters.
        showSearchOptionsLoading();
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard of the window that holds the keyword field.
        imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
    }

    public void setFilters(Filters filters) {
        if (filters == null) {
            this.filters = new Filters();
        } else {
            this.filters = filters;
        }
        updateFilters();
    }

    @NonNull
    public Filters getFilters() {
        return filters;
    }

    public void updateFilters() {
        if (searchOptions != null) { // If the search options are not yet initialized then nothing to display yet.
            // Overwrites the typed text with filters.keywords, which is why callers copy the text
            // into filters before calling this.
            keywordTextView.setText(filters.keywords);

            if (storeButton != null) {
                if (filters.store != null) {
                    storeButton.setText(filters.store.getTitle());
                } else {
                    storeButton.setText("Any Store");
                }
            }

            if (categorySpinner != null && categorySpinner.getAdapter() != null) {
                if (filters.category != null) {
                    // Found with indexOf: options [any, A, B] and category B give index 2, which
                    // is selected. A category not in the list (-1) leaves the selection as it was.
                    int index = searchOptions.getCategories().indexOf(filters.category);
                    if (index >= 0 && index < categorySpinner.getAdapter().getCount()) {
                        categorySpinner.setSelection(index, true);
                    }
                } else {
                    // No category selects the placeholder at position 0.
                    categorySpinner.setSelection(0, true);
                }
            }

            if (priceSpinner != null && priceSpinner.getAdapter() != null) {
                if (filters.priceRange != null) {
                    int index = searchOptions.getPriceRanges().indexOf(filters.priceRange);
                    if (index >= 0 && index < priceSpinner.getAdapter().getCount()) {
                        priceSpinner.setSelection(index, true);
                    }
                } else {
                    priceSpinner.setSelection(0, true);
                }
            }

            if (doorBusterCheckBox != null) {
                doorBusterCheckBox.setChecked(filters.doorBuster);
            }
            if (availableNowCheckBox != null) {
                availableNowCheckBox.setChecked(filters.availableNow);
            }
        }
    }

    /**
     * Needs storeButton, so it must be called after inflation; FiltersFragment calls it from
     * onCreateView.
     */
    public void setStoreLocked(boolean storeLocked) {
        this.storeLocked = storeLocked;
        if(storeLocked) {
            storeButton.setVisibility(View.GONE);
        } else {
            storeButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean isStoreLocked() {
        return storeLocked;
    }

    public void setSearchOptions(SearchOptions searchOptions) {
        this.searchOptions = searchOptions;

        // Null clears the spinners; otherwise the adapters are built first so updateFilters finds
        // them when it selects positions.
        if (searchOptions == null) {
            clearSearchOptions();
        } else {
            updateCategories();
            updatePriceRanges();
            updateFilters();
        }
    }

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    private void updateCategories() {
        // The adapter wraps the options list itself, so spinner position and list index match,
        // placeholder included.
        ArrayAdapter<Category> categoriesAdapter = new ArrayAdapter<Category>(getContext(),
                android.R.layout.simple_spinner_item, searchOptions.getCategories());
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categorySpinner.setAdapter(categoriesAdapter);
        categorySpinner.setEnabled(true);
        categorySpinner.setOnItemSelectedListener(new CategoryItemSelectedListener());
    }

    private void updatePriceRanges() {
        ArrayAdapter<PriceRange> adapter = new ArrayAdapter<PriceRange>(getContext(),
                android.R.layout.simple_spinner_item, searchOptions.getPriceRanges());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        priceSpinner.setAdapter(adapter);
        priceSpinner.setEnabled(true);
        priceSpinner.setOnItemSelectedListener(new PriceRangeItemSelectedListener());
    }

    public void showSearchOptionsLoading() {
        ArrayAdapter<CharSequence> categoriesAdapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_spinner_item, new CharSequence[]{getContext().getString(R.string.label_loading)});
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Listeners are removed before the adapter is swapped so a selection of the loading item
        // is not mapped onto the option lists.
        categorySpinner.setOnItemSelectedListener(null);
        categorySpinner.setAdapter(categoriesAdapter);
        categorySpinner.setEnabled(false);

        ArrayAdapter<CharSequence> priceRangesAdapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_spinner_item, new CharSequence[]{getContext().getString(R.string.label_loading)});
        priceRangesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        priceSpinner.setOnItemSelectedListener(null);
        priceSpinner.setAdapter(priceRangesAdapter);
        priceSpinner.setEnabled(false);
    }

    public void clearSearchOptions() {
        // Only the widgets are emptied; the filters object keeps its values.
        storeButton.setText("Any Store");

        categorySpinner.setAdapter(null);
        categorySpinner.setEnabled(false);
        categorySpinner.setOnItemSelectedListener(null);

        priceSpinner.setAdapter(null);
        priceSpinner.setEnabled(false);
        priceSpinner.setOnItemSelectedListener(null);
    }

    public void setOnApplyListener(final OnApplyListener listener) {
        if (listener != null) {
            // A null listener removes the click handler instead.
            applyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text field has no change listener, so keywords are copied here at the
                    // moment apply is pressed.
                    filters.keywords = keywordTextView.getText().toString();
                    listener.applyFilters(filters);
                }
            });
        } else {
            applyButton.setOnClickListener(null);
        }
    }

    /**
     * Maps spinner position to the category list: 0 means any category (null), other positions
     * take the entry at that index. Touching a selection also makes the keyword field unfocusable.
     */
    private class CategoryItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            keywordTextView.setFocusable(false);
            if (position == 0) {
                filters.category = null;
            } else {
                filters.category = searchOptions.getCategories().get(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            filters.category = null;
        }
    }

    /**
     * Same mapping as the category listener, applied to the store list and filters.store.
     */
    private class StoreItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            keywordTextView.setFocusable(false);
            if (position == 0) {
                filters.store = null;
            } else {
                filters.store = searchOptions.getStores().get(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            filters.store = null;
        }
    }

    /**
     * Same mapping as the category listener, applied to the price range list and
     * filters.priceRange.
     */
    private class PriceRangeItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            keywordTextView.setFocusable(false);
            if (position == 0) {
                filters.priceRange = null;
            } else {
                filters.priceRange = searchOptions.getPriceRanges().get(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            filters.priceRange = null;
        }
    }

}
