/*
 * Keeps a list of VideoEditInfo items that only grows through addItem, and binds each cell by
 * decoding the image file at the item's path. Every cell is an ImageView created in code with the
 * width and height given at construction and cropped to fill it.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame strip of the cover picker: one fixed-size cell per saved frame image, in arrival order.
 */
public class CoverFrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int itemWidth;
    private final int itemHeight;
    private final List<VideoEditInfo> items = new ArrayList<>();

    public CoverFrameAdapter(Context context, int itemWidth, int itemHeight) {
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public void addItem(VideoEditInfo info) {
        items.add(info);
        // Only the new last position is announced, so existing cells are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageBitmap(BitmapFactory.decodeFile(items.get(position).path));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
