/*
 * RecyclerView adapter that shows UgcVideo items as UGCTopicItemNew views. Each item is bound with
 * a fixed size and shared image options.
 */
package com.uc.vadda.ui.ugc.topic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCTopicItemNew;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

class TopicListAdapter extends BaseRecyclerAdapter<UgcVideo> {
    private int itemWidth;
    private int itemHeight;
    private DisplayImageOptions imageOptions;

    /**
     * Width and height are passed to every item on bind. The fade options are built once and
     * shared by all items.
     */
    TopicListAdapter(int width, int height, int itemMargin) {
        itemWidth = width;
        itemHeight = height;
        imageOptions = ImageLoaderManager.buildFadeOptions(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup viewGroup, int viewType) {
        UGCTopicItemNew item = new UGCTopicItemNew(viewGroup.getContext());
        return new TopicItemHolder(item);
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, final int position) {
        // Null entries are not bound.
        UgcVideo video = dataList.get(position);
        if (video != null) {
            ((TopicItemHolder) holder).item.bind(video, itemWidth, itemHeight, position, imageOptions);
        }
    }

    private static class TopicItemHolder extends RecyclerView.ViewHolder {
        public UGCTopicItemNew item;

        /**
         * The item view must be a UGCTopicItemNew; onCreateItemView always creates one.
         */
        public TopicItemHolder(View itemView) {
            super(itemView);
            item = (UGCTopicItemNew) itemView;
        }
    }
}
