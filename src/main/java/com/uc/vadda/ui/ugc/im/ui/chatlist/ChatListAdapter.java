/*
 * Renders the model's conversation list as two kinds of rows. The synthetic group row, whose user
 * id is "-1", gets a StrangerItem, and every other conversation gets a SimpleChatListItem. The
 * adapter keeps the list it is handed and rebinds every row on each setItems call. Each bound item
 * gets its conversation, its position, the shared panel listener and one shared set of image
 * options.
 */
package com.uc.vadda.ui.ugc.im.ui.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.ui.ImPanelListener;
import com.uc.vadda.ui.ugc.im.ui.chatlist.item.SimpleChatListItem;
import com.uc.vadda.ui.ugc.im.ui.chatlist.item.StrangerItem;
import com.uc.vadda.util.ImageLoaderManager;

import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Conversation> items;
    private DisplayImageOptions imageOptions = ImageLoaderManager.buildPlaceholderOptions(0);
    private ImPanelListener listener;

    /**
     * The list is stored by reference, so later in-place edits by the model appear only when
     * setItems is called again with that same list.
     */
    public void setItems(List<Conversation> itms) {
        items = itms;
        notifyDataSetChanged();
    }

    public void setListener(ImPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Type 2 marks the group row and type 1 any other conversation. onCreateViewHolder switches on
     * the same two values.
     */
    @Override
    public int getItemViewType(int position) {
        if ("-1".equals(items.get(position).getUserId())) {
            return 2;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                // Each holder casts its item view back to the concrete item class, so a view type
                // and its item class must stay paired.
                viewHolder = new ChatItemViewHolder(new SimpleChatListItem(parent.getContext()));
                break;
            case 2:
                viewHolder = new StrangerViewHolder(new StrangerItem(parent.getContext()));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChatItemViewHolder) {
            ((ChatItemViewHolder) holder).item.bind(items.get(position), position, listener, imageOptions);
        } else if (holder instanceof StrangerViewHolder) {
            ((StrangerViewHolder) holder).item.bind(items.get(position), position, listener, imageOptions);
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero before the first list arrives, so the RecyclerView can be attached before
        // any data exists.
        return items == null ? 0 : items.size();
    }

    private class ChatItemViewHolder extends RecyclerView.ViewHolder {

        SimpleChatListItem item;

        public ChatItemViewHolder(View itemView) {
            super(itemView);
            item = (SimpleChatListItem) itemView;
        }
    }

    private class StrangerViewHolder extends RecyclerView.ViewHolder {

        StrangerItem item;

        public StrangerViewHolder(View itemView) {
            super(itemView);
            item = (StrangerItem) itemView;
        }
    }
}
