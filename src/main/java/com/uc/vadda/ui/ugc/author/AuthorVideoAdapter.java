/*
 * Adapter for an author's video grid that holds published videos and drafts in one list.
 * getDataItemViewType tags each item by its class, onCreateItemView builds a square cell of the
 * matching kind, and onBindItemView binds the item with one shared set of fade-in image options.
 */
package com.uc.vadda.ui.ugc.author;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCDraftVideoItem;
import com.uc.vadda.widgets.item.UGCVideoAuthorItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class AuthorVideoAdapter extends BaseRecyclerAdapter<UgcListItem> {

    private DisplayImageOptions imageOptions;

    private int itemWidth;

    private int itemHeight;

    /**
     * itemSize is used for both width and height, so the cells are square. The height is set when
     * a cell is created, and the width is passed at bind time.
     */
    public AuthorVideoAdapter(int itemSize) {
        itemWidth = itemSize;
        itemHeight = itemSize;
        // Built once and reused for every bind.
        imageOptions = ImageLoaderManager.buildFadeOptions(0);
    }

    @Override
    protected int getDataItemViewType(int position) {
        // Type 0 marks a UgcVideo and type 1 a DraftVideoInfo. Any other item falls back to the
        // base adapter's type.
        Object item = dataList.get(position);
        if (item != null && item instanceof UgcVideo) {
            return 0;
        } else if (item != null && item instanceof DraftVideoInfo) {
            return 1;
        } else {
            return super.getDataItemViewType(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Only type 1 gets a draft cell. Type 0 and any fallback type get a video cell.
        switch (viewType) {
            case 1: {
                UGCDraftVideoItem draftItem = new UGCDraftVideoItem(parent.getContext());
                draftItem.setHeight(itemHeight);
                viewHolder = new DraftViewHolder(draftItem);
                break;
            }
            default: {
                UGCVideoAuthorItem videoItem = new UGCVideoAuthorItem(parent.getContext());
                videoItem.setHeight(itemHeight);
                viewHolder = new VideoViewHolder(videoItem);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        if (dataList != null) {
            // Items that are neither videos nor drafts are left unbound. Each cast relies on the
            // holder's type having been chosen from the same item in getDataItemViewType.
            Object item = dataList.get(position);
            if (item != null && item instanceof UgcVideo) {
                UgcVideo video = (UgcVideo) item;
                ((VideoViewHolder) holder).videoItem.bind(video, itemWidth, position, imageOptions);
            } else if (item != null && item instanceof DraftVideoInfo) {
                DraftVideoInfo draftVideoInfo = (DraftVideoInfo) item;
                ((DraftViewHolder) holder).draftItem.bind(draftVideoInfo, imageOptions, false);
            }
        }
    }

    /**
     * Holder whose item view is the video cell itself, cast once when the holder is created.
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder {

        public UGCVideoAuthorItem videoItem;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoItem = (UGCVideoAuthorItem) itemView;
        }
    }

    /**
     * Holder whose item view is the draft cell itself, cast once when the holder is created.
     */
    private static class DraftViewHolder extends RecyclerView.ViewHolder {

        public UGCDraftVideoItem draftItem;

        public DraftViewHolder(View itemView) {
            super(itemView);
            draftItem = (UGCDraftVideoItem) itemView;
        }
    }
}
