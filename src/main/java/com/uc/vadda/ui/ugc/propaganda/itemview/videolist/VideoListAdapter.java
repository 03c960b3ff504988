/*
 * Adapter that turns a list of UgcVideo into CardVideoItem thumbnails of one fixed size. It keeps
 * its own copy of the items, caps the visible count at maxCount and shares one set of image
 * display options and one click listener across all cards.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview.videolist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UgcVideo> items = new ArrayList<>();
    private CardVideoItem.ItemClickListener clickListener;
    /**
     * The constructor always overwrites this 100 with the count the caller passes.
     */
    private int maxCount = 100;
    private int cardWidth;
    private int cardHeight;
    private DisplayImageOptions displayOptions;

    public VideoListAdapter(int itemWidth, int itemHeight, int maxCount, CardVideoItem.ItemClickListener clickListener) {
        this.maxCount = maxCount;
        this.cardWidth = itemWidth;
        this.cardHeight = itemHeight;
        // Built once and shared by every bind, not rebuilt per thumbnail.
        displayOptions = ImageLoaderManager.buildOptions();
        this.clickListener = clickListener;
    }

    public void setItems(List<UgcVideo> items) {
        // A null list is ignored and the previous items stay; a non-null list replaces them with a
        // copy, so later changes to the caller's list do not show until setItems runs again.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardVideoItem card = new CardVideoItem(parent.getContext(), cardWidth, cardHeight, clickListener);
        return new CardViewHolder(card);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds only positions inside the capped count, so a video at an index of maxCount or more
        // is never shown.
        if (holder != null && holder.itemView != null && position >= 0 && position < getItemCount()) {
            CardVideoItem card = (CardVideoItem)holder.itemView;
            UgcVideo item = items.get(position);
            card.bind(item, position, displayOptions);
        }
    }

    @Override
    public int getItemCount() {
        // With 7 videos and maxCount 4 this returns 4; with 2 videos it returns 2.
        int size = items.size();
        if (size > maxCount) {
            size = maxCount;
        }
        return size;
    }

    private static class CardViewHolder extends RecyclerView.ViewHolder{

        public CardViewHolder(View itemView) {
            super(itemView);
        }
    }
}
