/*
 * Abstract adapter that supplies tag views, per-position item data, and selection and enabled
 * state to a layout. Every hook except getView has a default or no-op body. Item data lives in the
 * protected list that subclasses fill; getCount treats a null list as empty.
 */
package com.uc.vadda.widgets.flexbox;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class TagAdapter<T> {

    protected List<T> data;
    private DataChangeListener listener;

    public abstract View getView(ViewGroup parent, View convertView, int position, T data);

    public boolean isSelected(T data, int position) {
        return false;
    }

    public void onItemSelectionChanged(ViewGroup parent, View itemView, int position, boolean selected) {

    }

    public void onSelectedCountChanged(int count) {

    }

    public boolean isItemEnabled(int position) {
        return true;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public int getCount() {
        return data != null ? data.size() : 0;
    }

    public void setOnDataChangedListener(DataChangeListener listener) {
        this.listener = listener;
    }

    public interface DataChangeListener {
    }
}
