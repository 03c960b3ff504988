/*
 * RecyclerView for a card's horizontal video strip that creates its own VideoListAdapter. Callers
 * set the listener, item size and visible count first; the first setData builds the adapter from
 * those values, and later calls only replace the items.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview.videolist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.List;

/**
 * 视频列表，会自带adapter，处理layout等
 */
public class ItemVideoListView extends RecyclerView {

    private CardVideoItem.ItemClickListener itemClickListener;
    private VideoListAdapter adapter;

    private int itemWidth;
    private int itemHeight;

    /**
     * Default of 4 only applies when setVisibleCount is not called; it becomes the adapter's item
     * cap.
     */
    private int visibleCount = 4;

    public ItemVideoListView(Context context) {
        super(context);
    }

    public ItemVideoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemVideoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(CardVideoItem.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    public void setVisibleCount(int count) {
        this.visibleCount = count;
    }

    public void setData(List<UgcVideo> items) {
        // The adapter is built once, so listener, size or count changes made after the first
        // setData do not reach it.
        if (adapter == null) {
            adapter = new VideoListAdapter(this.itemWidth, this.itemHeight, this.visibleCount, itemClickListener);
            setAdapter(adapter);
        }
        adapter.setItems(items);
    }

    /**
     * 从不拦截触摸事件，交给外层处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With false, the list itself never takes over a gesture from its children, so touches
        // reach the thumbnails first.
        return false;
    }

}
