/*
 * Holds FrameData in a list fed by addFrame and emptied by clear, and binds each cell to its
 * frame's bitmap as held in memory. Cells are ImageViews made in code, as tall as the strip, as
 * wide as the constructor says and cropped to fill.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnail strip under the cut and crop timelines: one cell of a fixed width per frame, in
 * the order the frames arrive.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int itemWidth;
    private final List<FrameData> frames = new ArrayList<>();

    public ThumbnailAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    public void addFrame(FrameData frame) {
        frames.add(frame);
        // Announces only the appended position, so earlier cells keep their images.
        notifyItemInserted(frames.size() - 1);
    }

    public void clear() {
        frames.clear();
        // Every position goes at once, so the whole set is reported changed.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // An empty anonymous subclass, as RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageBitmap(frames.get(position).bitmap);
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }
}
