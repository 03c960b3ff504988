/*
 * Recycler adapter that shows each UGCFollow as a UGCFanAuthorItem row. It passes along the scene,
 * the refer value and the placeholder image options fixed when it is built.
 */
package com.uc.vadda.ui.ugc.follow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCFanAuthorItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class FollowAdapter extends BaseRecyclerAdapter<UGCFollow> {
    private String scene;
    private DisplayImageOptions imageOptions;
    private String refer;

    public FollowAdapter(String scene,String refer) {
        this.scene = scene;
        this.refer = refer;
        // Built once and handed to every row this adapter binds.
        imageOptions = ImageLoaderManager.buildPlaceholderOptions(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(final ViewGroup parent, int viewType) {
        return new FollowListHolder(new UGCFanAuthorItem(parent.getContext()));
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        // Skips binding when there is no data list or the holder was not made by this adapter's
        // onCreateItemView.
        if (dataList == null || !(holder instanceof FollowListHolder)) {
            return;
        }

        final UGCFollow author = dataList.get(position);
        ((FollowListHolder) holder).item.bind(author, position, scene, refer, imageOptions);
    }

    /**
     * Holds the row view cast to its item type, so binding needs no view lookup.
     */
    private static class FollowListHolder extends RecyclerView.ViewHolder {
        public UGCFanAuthorItem item;

        public FollowListHolder(View itemView) {
            super(itemView);
            item = (UGCFanAuthorItem) itemView;
        }
    }
}
