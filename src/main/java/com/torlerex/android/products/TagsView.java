/*
 * A LinearLayout that shows filter tags, each inflated from a layout with a title and a close
 * button. Pressing the close button first tells the optional delegate, passing the tag view and
 * its data, and then removes the tag. The tagViews list tracks only the tags this view added, so
 * removeAllTags leaves any other children in place.
 */
package com.torlerex.android.products;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlerex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of filter tags and allows deletion of them
 *
 */
public class TagsView extends LinearLayout {

    /**
     * Delegate to listen for close events coming from clicking the close button on tags
     */
    public interface OnTagCloseDelegate {
        public void closeTag(View tagView, Object data);
    }

    /**
     * Holds the added tag views in insertion order; removeTag and removeAllTags keep it in step
     * with the view's children.
     */
    private List<View> tagViews = new ArrayList<View>();

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void addTag(CharSequence title, final Object data, final OnTagCloseDelegate closeDelegate) {
        // The tag is inflated with this view as parent but not attached, so it gets this layout's
        // params and is added explicitly at the end of addTag.
        final View tagView = LayoutInflater.from(getContext()).inflate(R.layout.filter_tag, this, false);
        tagViews.add(tagView);
        TextView titleTextView = (TextView) tagView.findViewById(android.R.id.title);
        // A title is shown unchanged only when its first two characters are both uppercase;
        // otherwise, including titles shorter than two characters, it is uppercased. For example,
        // "tv" becomes "TV", while "TVs" stays "TVs".
        if (title.length() < 2 || !Character.isUpperCase(title.charAt(0)) || !Character.isUpperCase(title.charAt(1))) {
            // shift to uppercase if not already
            titleTextView.setText(title.toString().toUpperCase());
        } else {
            titleTextView.setText(title);
        }


        ImageButton closeButton = (ImageButton) tagView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeDelegate != null) {
                    // The delegate runs before the tag is removed, so the tag view is still
                    // attached when the delegate receives it.
                    closeDelegate.closeTag(tagView, data);
                }
                removeTag(tagView);
            }
        });

        addView(tagView);
    }


    public void removeTag(View tagView) {
        tagViews.remove(tagView);
        removeView(tagView);
    }


    public void removeAllTags() {
        // Removes only the tracked tags and then empties the list, so a later addTag starts from
        // an empty list.
        for (View tagView : tagViews) {
            removeView(tagView);
        }
        tagViews.clear();
    }
}
