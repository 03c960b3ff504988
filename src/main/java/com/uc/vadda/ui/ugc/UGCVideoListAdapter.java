/*
 * Recycler adapter for a user's UGC list, which mixes published videos and saved drafts.
 * getDataItemViewType maps each item's class to a view type, and onCreateItemView builds the
 * matching item view inside a holder. onBindItemView then casts the holder back and binds the
 * data. The list mode and one shared set of fade-in image options are fixed at construction and
 * passed to every bind.
 */
package com.uc.vadda.ui.ugc;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCDraftVideoItem;
import com.uc.vadda.widgets.item.UGCVideoPesonalItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class UGCVideoListAdapter extends BaseRecyclerAdapter<UgcListItem> {
    private DisplayImageOptions displayOptions;
    private int mode;

    public UGCVideoListAdapter(int mode) {
        this.mode = mode;
        // Built once and reused for every row rather than built per bind.
        displayOptions = ImageLoaderManager.buildFadeOptions(0);
    }

    @Override
    public int getDataCount() {
        return super.getDataCount();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * UgcVideo maps to 0 and DraftVideoInfo to 1. Any other item, or null, falls back to the base
     * type, which onCreateItemView treats as a personal video view.
     */
    @Override
    protected int getDataItemViewType(int position) {
        Object item = dataList.get(position);
        if (item != null && item instanceof UgcVideo) return 0;
        if (item != null && item instanceof DraftVideoInfo) return 1;
        return super.getDataItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new UGCVideoListAdapter.UGCPersonalVideoHolder(new UGCVideoPesonalItem(parent.getContext()));
                break;
            case 1:
                holder = new UGCVideoListAdapter.UGCDraftVideoHolder(new UGCDraftVideoItem(parent.getContext()));
                break;
            default:
                // Unknown types still get a personal video view, so creation never yields null.
                return new UGCPersonalVideoHolder(new UGCVideoPesonalItem(parent.getContext()));
        }
        return holder;
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on getDataItemViewType having picked the holder by the same class
        // test. Items of other classes are left unbound.
        Object item = dataList.get(position);
        if (item != null && item instanceof UgcVideo) {
            UgcVideo video = (UgcVideo) item;
            ((UGCPersonalVideoHolder) holder).item.bindVideo(video, mode, position, displayOptions);
        } else if (item != null && item instanceof DraftVideoInfo) {
            DraftVideoInfo draft = (DraftVideoInfo) item;
            ((UGCDraftVideoHolder) holder).item.bind(draft, displayOptions, false);
        }
    }

    private static class UGCPersonalVideoHolder extends RecyclerView.ViewHolder {
        public UGCVideoPesonalItem item;

        public UGCPersonalVideoHolder(View itemView) {
            super(itemView);
            item = (UGCVideoPesonalItem) itemView;
        }
    }

    private static class UGCDraftVideoHolder extends RecyclerView.ViewHolder {
        public UGCDraftVideoItem item;

        public UGCDraftVideoHolder(View itemView) {
            super(itemView);
            item = (UGCDraftVideoItem) itemView;
        }
    }
}
