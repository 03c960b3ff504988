/*
 * Shows filter entries in a RecyclerView with at most one of them marked through its
 * FilterItem.selected flag. bindView turns that flag into the icon's selected state and a bold or
 * normal name, and records the row's position in selectedPosition. A tap runs selectItem, which
 * clears the previous entry in the data and on screen, marks the tapped one, and then calls the
 * optional OnItemClickListener. selectPosition makes the same change from code by updating flags
 * and asking for rebinds. The RecyclerView given to the constructor must be the one showing this
 * adapter, because the old row's holder is looked up in it.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.garbeto.FilterItem;
import com.uc.vadda.ui.ugc.garbeto.FilterViewHolder;
import com.uc.vadda.ui.ugc.garbeto.ItemViewHolder;
import com.uc.vadda.ui.ugc.garbeto.ListAdapter;
import com.uc.vadda.util.BitmapDrawableWrapper;

import java.util.List;

public class FilterAdapter extends ListAdapter {
    
    /**
     * Starts at 0, so if no bound row has set it yet, the first selection change clears item 0's
     * flag whatever its state.
     */
    private int selectedPosition = 0;
    private RecyclerView recyclerView = null;
    
	@Override
    public void onBindItem(ItemViewHolder holder, int position) {
        bindView((FilterViewHolder) holder, position);
    }
    
    @Override
    public ItemViewHolder onCreateItem(ViewGroup parent, int viewType){
        return createItemHolder(parent, viewType);
    }

	/**
	 * The RecyclerView is kept only so that findViewHolderForAdapterPosition can reach the
	 * previously selected row when the selection changes.
	 */
	public FilterAdapter(Context context, List<FilterItem> list, RecyclerView recyclerView) {
		super(context, list);
        this.recyclerView = recyclerView;
	}
    
	public FilterViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(parent, R.layout.lf_ugc_publish_record_filter_item);
	}

	public void bindView(final FilterViewHolder holder, final int position) {
        final FilterItem item = (FilterItem)getItem(position);
        if (item != null) {
            if (item.selected) {
                // The field is also updated while binding, not only on taps, so it follows
                // whichever row with a true flag was bound most recently.
                selectedPosition = position;
                holder.icon.setSelected(true);
                holder.name.setTypeface(null, Typeface.BOLD);
            } else {
                holder.icon.setSelected(false);
                holder.name.setTypeface(null, Typeface.NORMAL);
            }

            // The bitmap is decoded from the item.iconRes resource on every bind.
            BitmapDrawableWrapper bitmapDrawableWrapper = new BitmapDrawableWrapper(BitmapFactory.decodeResource(context.getResources(), item.iconRes));
            holder.icon.setImageDrawable(bitmapDrawableWrapper);
            holder.name.setText(item.name);

            // A fresh listener is set on each bind and captures the item and position from that
            // bind, so a reused holder always reports the row it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is updated before the listener runs, so the listener already
                    // sees item.selected as true.
                    selectItem(item, holder, position);
                    
                    if (null != listener) {
                        listener.onItemClick(holder.itemView, item, position);
                    }
                }
            });
        }
	}
    
    /**
     * Clears the previous selection's flag, and its icon state and bold name if its holder exists,
     * before marking the clicked row.
     */
    private void selectItem(FilterItem item, FilterViewHolder holder, int position) {
        // 重置之前选中项
        FilterItem preSelectItem = (FilterItem) getItem(selectedPosition);
        if (preSelectItem != null) {
            preSelectItem.selected = false;
        }
        // This returns null when the old row is not laid out, for example when it has scrolled off
        // screen. In that case notifyItemChanged asks for a later rebind, which reads the now
        // cleared flag. Example: with row 0 selected and off screen, tapping row 12 clears item
        // 0's flag, finds no holder, and calls notifyItemChanged(0).
        FilterViewHolder preSelectViewHolder = (FilterViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedPosition);
        if (preSelectViewHolder != null) {
            preSelectViewHolder.icon.setSelected(false);
            preSelectViewHolder.name.setTypeface(null, Typeface.NORMAL);
        } else {
            notifyItemChanged(selectedPosition);
        }
        // 设置下一个选中项
        holder.icon.setSelected(true);
        holder.name.setTypeface(null, Typeface.BOLD);
        item.selected = true;
        selectedPosition = position;
    }


    /**
     * Like selectItem, but for selection from code. The new row is not touched directly: only its
     * flag is set before notifyItemChanged(selectedPosition) is called.
     */
    public void selectPosition(int position) {
        // 重置之前选中项
        FilterItem preSelectItem = (FilterItem) getItem(selectedPosition);
        if (preSelectItem != null) {
            preSelectItem.selected = false;
        }
        FilterViewHolder preSelectViewHolder = (FilterViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedPosition);
        if (preSelectViewHolder != null) {
            preSelectViewHolder.icon.setSelected(false);
        } else {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        // The same variable is reused here to hold the newly selected item. A position with no
        // item leaves every flag cleared.
        preSelectItem = (FilterItem) getItem(position);
        if (preSelectItem != null) {
            preSelectItem.selected = true;
        }
        // Rebinding the new position lets bindView read its flag and apply the selected icon and
        // bold name.
        notifyItemChanged(selectedPosition);
    }
    
	@Override
	public int getItemType(int position) {
		// Every row uses the single filter layout, so there is only one view type.
		return 0;
	}
    
    public interface OnItemClickListener{
        public void onItemClick(View view, FilterItem item, int position);
    }
    
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }
}
