/*
 * ListView adapter for the popup menu that shows each string of an array as a centered, bold
 * 44dp-tall TextView row. setItems swaps the array and calls notifyDataSetChanged so the list
 * redraws.
 */
package com.uc.vadda.ui.ugc.im.ui.menu;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

public class MenuAdapter extends BaseAdapter {
    private String[] items;

    public MenuAdapter(String[] items) {
        super();

        this.items = items;
    }

    public void setItems(String[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array counts as an empty menu.
        return items != null ? items.length : 0;
    }

    @Override
    public Object getItem(int pos) {
        // Out-of-range positions or a null array yield an empty string instead of throwing, so
        // getView can always cast the result to String.
        if (items == null || pos < 0 || pos >= items.length) {
            return "";
        } else {
            return items[pos];
        }
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {
        TextView item;
        // Recycled rows are reused as they are; only a new row gets its layout, size and style,
        // and the text is set on every call.
        if (view == null) {
            item = new TextView(group.getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(group.getContext(), 44f));
            item.setLayoutParams(params);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(group.getResources().getColor(R.color.white));
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, group.getContext().getResources().getDimension(R.dimen.general_text_size_16sp));
            item.setTextColor(Color.parseColor("#FF2C2C2C"));
            item.getPaint().setFakeBoldText(true);
        } else {
            item = (TextView) view;
        }
        item.setText((String) getItem(pos));
        return item;
    }
}
