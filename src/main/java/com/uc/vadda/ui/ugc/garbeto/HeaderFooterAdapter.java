/*
 * Base RecyclerView adapter that can show one optional header view and one optional footer view
 * around items made by a subclass. onCreateViewHolder and onBindViewHolder send the reserved view
 * types to plain ItemViewHolder wrappers around headerView and footerView, and every other type to
 * the subclass's onCreateItem and onBindItem. Subclasses such as ListAdapter supply the view type
 * for each position and the total count.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderFooterAdapter<M, VH extends ItemViewHolder> extends
        RecyclerView.Adapter {

    protected Context context;
    protected View headerView;
    protected View footerView;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    public HeaderFooterAdapter(Context context) {
        this.context = context;
    }

    public abstract void onBindItem(VH holder, int position);

    public abstract VH onCreateItem(ViewGroup parent, int viewType);

    // 1001: header view type, 1002: footer view type
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1001:
                return new ItemViewHolder(headerView);
            case 1002:
                return new ItemViewHolder(footerView);
            default:
                return onCreateItem(parent, viewType);
        }
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1001:
            case 1002:
                break;

            default:
                // The position passed on still counts the header, so with a header the first data
                // item arrives as 1; subclasses must subtract getHeaderCount() or use
                // ListAdapter.getItem to reach their data.
                onBindItem((VH) holder, position);
                break;
        }
    }

    /**
     * Counts the rows shown besides the data list: 0, 1 or 2, one each for a non-null headerView
     * and footerView.
     */
    public int getExtraItemCount() {
        int res = 0;
        if(headerView != null){
            res += 1;
        }
        if(footerView != null){
            res += 1;
        }
        return res;
    }

    public int getHeaderCount() {
        return headerView == null ? 0 : 1;
    }

    public int getFooterCount() {
        return footerView == null ? 0 : 1;
    }
}
