/*
 * Turns a list of FeedState entries into discover rows, using each entry's totalPages value as the
 * view type: 0 builds a DiscoverNewItem, 1 a DiscoverActivityItem, 3 a HashTagCreateItem, and any
 * other value falls back to an activity row. The listener, refer, scene, more-param and handler
 * given to the constructor are handed into every bind call unchanged, so the rows report clicks
 * straight to that listener.
 */
package com.uc.vadda.ui.ugc.discover;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class DiscoverAdapter extends BaseRecyclerAdapter<FeedState> {

    private DiscoverActionListener listener;
    private String referFrom;
    private String scene;
    private String moreParam;
    private Handler handler;


    public DiscoverAdapter(DiscoverActionListener action, String rf,
                           String sc, String moreP, Handler hd) {
        super();
        listener = action;
        referFrom = rf;
        scene = sc;
        moreParam = moreP;
        handler = hd;
    }

    @Override
    protected int getDataItemViewType(int position) {
        // DiscoverFeedRequest stores the row kind in totalPages (0 latest, 1 activity, 3 hashtag
        // header), so it doubles as the view type; a null entry yields -1, which onCreateItemView
        // turns into an activity row.
        FeedState fs = dataList.get(position);
        return null != fs ? fs.getTotalPages() : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        return viewType == 0 ? new NewViewHolder(new DiscoverNewItem(parent.getContext())) :
                viewType == 1 ? new ActivityViewHolder(new DiscoverActivityItem(parent.getContext())) :
                        viewType == 3 ? new HashTagViewHolder(new HashTagCreateItem(parent.getContext())) :
                                new ActivityViewHolder(new DiscoverActivityItem(parent.getContext()));
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        // Binds only when the holder class matches the entry's kind; a null list or null entry
        // leaves a recycled view showing its old content.
        if (null != dataList && (holder instanceof NewViewHolder || holder instanceof ActivityViewHolder || holder instanceof HashTagViewHolder)) {
            FeedState fs = dataList.get(position);
            if (null != fs) {
                int total = fs.getTotalPages();
                // DiscoverNewItem is the only row given scene; activity and hashtag rows get
                // moreParam in that slot instead.
                if (0 == total && holder instanceof NewViewHolder) {
                    ((NewViewHolder) holder).item.bind(fs, position, referFrom, scene, handler, listener);
                } else if (1 == total && holder instanceof ActivityViewHolder) {
                    ((ActivityViewHolder) holder).item.bind(fs, position, referFrom, moreParam, handler, listener);
                } else if (3 == total && holder instanceof HashTagViewHolder) {
                    ((HashTagViewHolder) holder).item.bind(fs, position, referFrom, moreParam, handler, listener);
                } else {
                    // Unknown kinds were created as activity rows, so they are bound as activity
                    // rows here; a holder of another class whose kind does not match stays
                    // unbound.
                    if (holder instanceof ActivityViewHolder) {
                        ((ActivityViewHolder) holder).item.bind(fs, position, referFrom, moreParam, handler, listener);
                    }
                }
            }
        }
    }


    /**
     * Each holder casts the view it wraps, so it must be built with the matching item class, as
     * onCreateItemView does.
     */
    private static class NewViewHolder extends RecyclerView.ViewHolder {
        public DiscoverNewItem item;

        public NewViewHolder(View view) {
            super(view);
            item = (DiscoverNewItem) view;
        }
    }


    private static class ActivityViewHolder extends RecyclerView.ViewHolder {
        public DiscoverActivityItem item;

        public ActivityViewHolder(View view) {
            super(view);
            item = (DiscoverActivityItem) view;
        }
    }

    private static class HashTagViewHolder extends RecyclerView.ViewHolder {
        public HashTagCreateItem item;

        public HashTagViewHolder(View view) {
            super(view);
            item = (HashTagCreateItem) view;
        }
    }

}
