/*
 * Keeps the row typed as BlockedItemView so the adapter can call bindUser without a cast.
 */
package com.uc.vadda.ui.me.blocked;

import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    BlockedItemView itemView;

    public ItemViewHolder(BlockedItemView itemView) {
        super(itemView);
        this.itemView = itemView;
    }
}
