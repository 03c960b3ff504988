/*
 * Builds RecyclerView holders for chat rows. View type 0 gets a SendItemView, and type 1 gets a
 * ReceiveItemView.
 */
package com.uc.vadda.ui.ugc.im.ui.chat.item;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class ChatItemFactory {

    /**
     * Returns null when parent is null or when type is neither 0 nor 1. The parent only supplies
     * the Context; the new view is not attached to it.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {

        RecyclerView.ViewHolder viewHolder = null;
        if (parent != null) {
            switch (type) {
                case 0: {
                    viewHolder = new SendViewHolder(new SendItemView(parent.getContext()));
                    break;
                }
                case 1: {
                    viewHolder = new ReceiveViewHolder(new ReceiveItemView(parent.getContext()));
                    break;
                }
                default:
                    break;
            }
        }
        return viewHolder;
    }

    public static class SendViewHolder extends RecyclerView.ViewHolder {
        public SendViewHolder(SendItemView convertView) {
            super(convertView);
            // Rows span the full list width and wrap their content height; ReceiveViewHolder sets
            // the same params.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public static class ReceiveViewHolder extends RecyclerView.ViewHolder {
        public ReceiveViewHolder(ReceiveItemView convertView) {
            super(convertView);
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
