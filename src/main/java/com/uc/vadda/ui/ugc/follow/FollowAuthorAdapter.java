/*
 * Recycler adapter that renders UGCFollow entries as UGCFanAuthorItem rows. Each row is bound with
 * its position, the scene, the refer value and one shared set of placeholder image options.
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

public class FollowAuthorAdapter extends BaseRecyclerAdapter<UGCFollow> {
    private String scene;
    private DisplayImageOptions imageOptions;
    private String refer;

    public FollowAuthorAdapter(String scene,String refer) {
        this.scene = scene;
        this.refer = refer;
        // Placeholder options are created once here and reused for each bind.
        imageOptions = ImageLoaderManager.buildPlaceholderOptions(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(final ViewGroup parent, int viewType) {
        return new FollowAuthorHolder(new UGCFanAuthorItem(parent.getContext()));
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        // Returns without binding when no data list is set or the holder did not come from
        // onCreateItemView.
        if (dataList == null || !(holder instanceof FollowAuthorHolder)) {
            return;
        }

        final UGCFollow author = dataList.get(position);
        ((FollowAuthorHolder) holder).item.bind(author, position, scene, refer, imageOptions);
    }

    /**
     * Keeps the row view as its item type so onBindItemView can call bind directly.
     */
    private static class FollowAuthorHolder extends RecyclerView.ViewHolder {
        public UGCFanAuthorItem item;

        public FollowAuthorHolder(View itemView) {
            super(itemView);
            item = (UGCFanAuthorItem) itemView;
        }
    }
}
