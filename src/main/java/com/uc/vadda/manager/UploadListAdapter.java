/*
 * Shows upload share channels in a RecyclerView as icon-only cells, one ImageView per
 * ShareChannel. The Adapter overrides delegate to the public create and bind methods. A listener
 * set through setItemClickListener receives the clicked view and its position.
 */
package com.uc.vadda.manager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uc.vadda.R;

import java.util.List;

public class UploadListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ShareChannel> items;
    /**
     * Must be set before binding; views bound while it is null get no click handler until they are
     * bound again.
     */
    private UploadItemClickListener listener = null;

    public UploadListAdapter(Context context, List<ShareChannel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUploadViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds since onCreateViewHolder builds only UploadViewHolder.
        bindViewHolder((UploadViewHolder) holder, position);
    }

    public UploadViewHolder createUploadViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ugc_share_upload_recycleview_item, parent, false);
        return new UploadViewHolder(view);
    }

    public void bindViewHolder(UploadViewHolder holder, final int position) {
        holder.iconView.setImageResource(items.get(position).getIconRes());
        if (null != listener) {
            // A new handler per bind overwrites the recycled view's old one, so a click reports
            // the position of the latest bind.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view){
                    listener.onItemClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // items is the caller's list, kept by reference, so the count tracks changes to it.
        return items.size();
    }

    public void setItemClickListener(UploadItemClickListener listener) {
        this.listener = listener;
    }

    class UploadViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;

        public UploadViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.ivIcon);
        }
    }

    public interface UploadItemClickListener {
        void onItemClick(View view, int position);
    }
}
