/*
 * Binds users to rank rows with two layouts: the first three data positions use the large
 * top-three item and every later position uses the plain row item. Each bound item gets the user,
 * its position, the scene, the refer tag, shared image options and the click listener. Positions
 * here are data positions, so footers added through the base adapter do not shift the three top
 * slots.
 */
package com.uc.vadda.ui.ugc.rank;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.entity.User;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCRankTop3Item;
import com.uc.vadda.widgets.item.UGCRankTopItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class RankAdapter extends BaseRecyclerAdapter<User> {

    private DisplayImageOptions displayOptions;
    private String refer;
    private String scene;
    private OnItemClickListener<User> clickListener;

    /**
     * These are the view type values returned from getDataItemViewType and compared in
     * onCreateItemView.
     */
    private static int TYPE_TOP3 = 0;
    private static int TYPE_NORMAL = 1;

    public RankAdapter(String scene,
                            String refer, OnItemClickListener<User> clickListener) {
        this.scene = scene;
        this.refer = refer;
        this.clickListener = clickListener;
        // Image options are built once and shared by every row rather than rebuilt for each bind.
        this.displayOptions = ImageLoaderManager.buildPlaceholderOptions(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_TOP3 gets the plain row, so the data positions from 3
        // onward all share one holder type.
        if (viewType == TYPE_TOP3) {
            return new Top3ViewHolder(new UGCRankTop3Item(parent.getContext()));
        } else {
            return new TopViewHolder(new UGCRankTopItem(parent.getContext()));
        }
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        final User video = dataList.get(position);
        // The layout is picked by the holder's class rather than by position; this matches because
        // the holder was created from the type that position returned.
        if (holder instanceof Top3ViewHolder) {
            ((Top3ViewHolder) holder).item.bind(video, position, scene,
                    refer, displayOptions, clickListener);
        } else {
            ((TopViewHolder) holder).item.bind(video, position, scene,
                    refer, displayOptions, clickListener);
        }
    }

    private static class Top3ViewHolder extends RecyclerView.ViewHolder {

        public UGCRankTop3Item item;

        public Top3ViewHolder(View itemView) {
            super(itemView);
            this.item = (UGCRankTop3Item) itemView;
        }
    }

    private static class TopViewHolder extends RecyclerView.ViewHolder {

        public UGCRankTopItem item;

        public TopViewHolder(View itemView) {
            super(itemView);
            this.item = (UGCRankTopItem) itemView;
        }
    }

    @Override
    protected int getDataItemViewType(int position) {
        // For example, positions 0, 1 and 2 give TYPE_TOP3 and position 3 gives TYPE_NORMAL.
        return position < 3 ? TYPE_TOP3 : TYPE_NORMAL;
    }
}
