/*
 * Shows share channels in a RecyclerView as text labels, one per ShareChannel, with the channel
 * icon drawn above its name. The Adapter overrides delegate to the public create and bind methods.
 * When a ShareItemClickListener has been set, it receives the clicked view and the list position.
 */
package com.uc.vadda.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uc.vadda.R;

import java.util.List;

public class ShareListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ShareChannel> items;
    /**
     * Null until setItemClickListener; it must be set before items are bound, because
     * bindViewHolder attaches click handlers only while it is non-null.
     */
    private ShareItemClickListener listener = null;

    public ShareListAdapter(Context context, List<ShareChannel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShareViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only ShareViewHolder.
        bindViewHolder((ShareViewHolder) holder, position);
    }

    public ShareViewHolder createShareViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ugc_share_recycleview_item, parent, false);
        return new ShareViewHolder(view);
    }

    public void bindViewHolder(ShareViewHolder holder, final int position) {
        holder.nameView.setText(items.get(position).getName());
        Drawable drawable = context.getResources().getDrawable(items.get(position).getIconRes());
        // Using the top slot puts the icon above the label text.
        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        if (null != listener) {
            // Each bind replaces the label's previous handler, so a recycled view reports the
            // position of its latest bind.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view){
                    listener.onItemClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // items is the caller's list, kept by reference, so the count follows changes made to it.
        return items.size();
    }

    public void setItemClickListener(ShareItemClickListener listener) {
        this.listener = listener;
    }


    class ShareViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        public ShareViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tvShareName);
        }
    }

    public interface ShareItemClickListener {
        void onItemClick(View view, int position);
    }
}
