/*
 * Wrapping row flex layout that builds its children from a TagAdapter and tracks which positions
 * are selected. setAdapter registers the layout with the adapter and calls populateTags, which
 * reuses existing children as convert views, attaches a click listener to each enabled item, and
 * records the positions the adapter reports as selected. A click forwards to the
 * OnTagClickListener, re-reads the adapter's selection for that position, and reports the change
 * and the new count back to the adapter. selectedPositions is rebuilt on every populate and
 * otherwise changes only on clicks.
 */
package com.uc.vadda.widgets.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlexboxLayout implements TagAdapter.DataChangeListener {

    private TagAdapter adapter;
    private OnTagClickListener tagClickListener;
    /**
     * Positions for which adapter isSelected returned true at the last populate or click; its size
     * is the value passed to onSelectedCountChanged.
     */
    private Set<Integer> selectedPositions = new HashSet<>();

    public TagFlowLayout(Context context) {
        super(context);
        init();
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // row direction, wrapping
        setFlexDirection(0);
        setFlexWrap(1);
    }

    public void setAdapter(TagAdapter tagAdapter) {
        adapter = tagAdapter;
        bindAdapter();
    }

    private void removeAllTags() {
        removeAllViews();
    }

    private void bindAdapter() {
        if (adapter == null) {
            removeAllTags();
            selectedPositions.clear();
            return;
        }
        adapter.setOnDataChangedListener(this);

        populateTags();
    }

    private void populateTags() {
        TagAdapter adapter = this.adapter;
        selectedPositions.clear();
        if (adapter == null) {
            removeAllTags();
            return;
        }
        View viewCached = null;
        int childCount = getChildCount();
        int currentViewPosition = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            Object itemData = adapter.getItem(i);
            // Existing children are reused in index order as convert views; once they run out, the
            // adapter receives null and has to create a new view.
            if (currentViewPosition < childCount) {
                viewCached = getChildAt(currentViewPosition);
                currentViewPosition++;
            } else {
                viewCached = null;
            }
            View view = adapter.getView(this, viewCached, i, itemData);
            // A returned view that is not already a child is first detached from any other parent,
            // because a view can have only one, and is then appended at the end.
            if (view.getParent() != this) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                addView(view);
            }
            setItemClickListener(view, i);
            if (adapter.isSelected(itemData, i))
                selectedPositions.add(i);
        }

        // Surplus old children are dropped by removing at the same index repeatedly; for example,
        // 5 children and 3 items leave currentViewPosition at 3, so index 3 is removed twice.
        int needRemove = childCount - currentViewPosition;
        for (int i = 0; i < needRemove; i++) {
            removeViewAt(currentViewPosition);
        }

        this.adapter.onSelectedCountChanged(selectedPositions.size());
    }

    private void setItemClickListener(final View item, final int position) {
        if (adapter.isItemEnabled(position)) {
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a tag listener a click does nothing here; with one, the listener
                    // runs first, so the isSelected checks below see any selection change it made.
                    if (tagClickListener != null) {
                        Object itemData = adapter.getItem(position);
                        tagClickListener.onTagClick(TagFlowLayout.this, v, itemData, position);
                        if (adapter.isSelected(itemData, position))
                            selectedPositions.add(position);
                        else
                            selectedPositions.remove(position);
                        adapter.onItemSelectionChanged(TagFlowLayout.this, item, position, adapter.isSelected(itemData, position));
                        adapter.onSelectedCountChanged(selectedPositions.size());
                    }
                }
            });
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        tagClickListener = listener;
    }

    public interface OnTagClickListener<T> {
        void onTagClick(ViewGroup parent, View view, T data, int position);
    }
}
