/*
 * Extends RecyclerView to turn scroll events into higher-level callbacks. After each scroll it
 * records the first and last visible adapter positions for linear, grid or staggered layouts. It
 * then reports reaching the top, reaching the bottom, or nearing the end after the item count
 * changed. While attached to a window it also listens for connectivity: when the network comes
 * back it rebinds all items and repeats the bottom callback if the list is near its end. The
 * OnScrollCallback must be set through setOnScrollCallback, which also installs the scroll
 * listener.
 */
package com.uc.vadda.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.uc.vadda.core.ugc.ConnectivityCallback;
import com.uc.vadda.core.ugc.ConnectivityReceiver;
import com.uc.vadda.core.ugc.NetworkType;

public class RecyclerViewWithHeaderAndFooter extends RecyclerView implements ConnectivityCallback {
    // for linear or grid layout
    private int firstVisible, lastVisible;
    // for staggered layout
    private int[] firstPositions, lastPositions;
    private OnScrollCallback scrollCallback;
    // item count when onItemCountChanged was last triggered
    private int lastItemCount = 0;

    public RecyclerViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public RecyclerViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollCallback(OnScrollCallback listener) {
        // Resetting the count makes the first check after a new callback report an item count
        // change.
        lastItemCount = 0;
        scrollCallback = listener;
        // This replaces any listener set earlier through the same single-listener method.
        setOnScrollListener(scrollListener);
    }

    /**
     * @return LayoutManager的第一个可见item position
     */
    public int getFirstVisibleItemPosition() {
        return firstVisible;
    }

    /**
     * @return LayoutManager的最后一个可见item position
     */
    public int getLastVisibleItemPosition() {
        return lastVisible;
    }

    /**
     * @return LayoutManager的可见item数量
     */
    public int getVisibleItemCount() {
        // Example: firstVisible 3 and lastVisible 7 give 5.
        return Math.max(lastVisible - firstVisible + 1, 0);
    }

    private int minPosition(int[] array) {
        // The array must hold at least one entry, which the span-count-sized arrays below do.
        int min = array[0];
        for (int pos : array) {
            if (pos < min) {
                min = pos;
            }
        }
        return min;
    }

    private int maxPosition(int[] array) {
        int max = array[0];
        for (int pos : array) {
            if (pos > max) {
                max = pos;
            }
        }
        return max;
    }

    private void checkLoadMore(RecyclerView recyclerView, int dy) {
        LayoutManager layoutManager = recyclerView.getLayoutManager();

        int spanNum = 1;
        if (layoutManager instanceof GridLayoutManager) {
            spanNum = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanNum = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }

        int itemCount = layoutManager.getItemCount();
        // The only caller passes 0, so this block runs after every scroll.
        if (dy == 0) {
            // Top is reported only when position 0 is visible and its top edge is exactly at 0.
            if (firstVisible == 0) {
                View firstChild = layoutManager.findViewByPosition(firstVisible);
                if (firstChild != null && firstChild.getTop() == 0)
                    scrollCallback.onReachTop();
            }

            // The threshold is the last index before the final row. Example: 2 spans and 10 items
            // give 2 * (5 - 1) - 1 = 7; 1 span and 10 items give 8. With fewer items than spans
            // the result is negative, so it falls back to the last index.
            int threshold = spanNum * (itemCount / spanNum - 1) - 1;
            if (threshold < 0) {
                threshold = itemCount - 1;
            }
            if (lastVisible >= threshold) {
                scrollCallback.onReachBottom();
            }

            if (itemCount != lastItemCount) {
                // Fires once for each new item count, and only when the last visible item is
                // within four of the threshold. Recording the count here stops repeats.
                if (lastVisible + 4 >= threshold) {
                    lastItemCount = itemCount;
                    // scrollCallback is used without a null check. This listener is installed only
                    // by setOnScrollCallback, which sets it.
                    scrollCallback.onItemCountChanged();
                }
            }
        }
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (scrollCallback != null)
                scrollCallback.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (scrollCallback != null) {
                scrollCallback.onScrolled(recyclerView, dx, dy);
                // A dy of 0, as in a horizontal scroll, is reported as scrolling up.
                if (dy > 0)
                    scrollCallback.onScrolledDown(recyclerView, dy);
                else
                    scrollCallback.onScrolledUp(recyclerView, dy);
            }

            LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) return;
            // GridLayoutManager is a LinearLayoutManager subclass, so both branches use the same
            // lookups.
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
                lastVisible = gridLayoutManager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                lastVisible = linearLayoutManager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // Allocated once, sized to the span count at first use, and reused on later
                // scrolls.
                if (firstPositions == null) {
                    firstPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                }
                staggeredGridLayoutManager.findFirstVisibleItemPositions(firstPositions);
                // The smallest first position across the spans and the largest last position stand
                // for the whole staggered list.
                firstVisible = minPosition(firstPositions);

                if (lastPositions == null) {
                    lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                }
                staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                lastVisible = maxPosition(lastPositions);
            }
            checkLoadMore(recyclerView, 0);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ConnectivityReceiver.getInstance().addListener(this);
    }

    @Override
    public void onConnectivityChanged(NetworkType oldState, NetworkType newState) {
        // Only a change from no network to any available network counts.
        if (oldState == NetworkType.NetworkUnavailable && newState != NetworkType.NetworkUnavailable) {
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
                // Example: with 20 items, lastVisible 18 or more (20 - 2) triggers the bottom
                // callback. lastVisible 0 never does.
                if (getAdapter().getItemCount() > 0 && lastVisible > 0
                        && lastVisible >= getAdapter().getItemCount() - 2) {
                    scrollCallback.onReachBottom();
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here pairs with the registration in onAttachedToWindow, so the receiver
        // holds this view only while it is attached.
        ConnectivityReceiver.getInstance().removeListener(this);
    }

    public interface OnScrollCallback {
        void onReachTop();

        void onReachBottom();

        void onItemCountChanged();

        void onScrollStateChanged(RecyclerView recyclerView, int newState);

        void onScrolled(RecyclerView recyclerView, int dx, int dy);

        void onScrolledDown(RecyclerView recyclerView, int dy);

        void onScrolledUp(RecyclerView recyclerView, int dy);
    }


}
