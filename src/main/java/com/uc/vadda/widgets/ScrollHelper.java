/*
 * Reports whether a supplied scrollable view is at its top, and moves that view by a fling or a
 * smooth scroll. The view is fetched from the ScrollableProvider on every call rather than cached,
 * so the provider may return a different view over time. Both isAtTop and scroll branch on the
 * view's runtime type.
 */
package com.uc.vadda.widgets;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class ScrollHelper {

    public interface ScrollableProvider {
        View getScrollableView();
    }

    private ScrollableProvider scrollableProvider;

    public void setScrollableProvider(ScrollableProvider scrollableProvider) {
        this.scrollableProvider = scrollableProvider;
    }

    private View getScrollableView() {
        return scrollableProvider == null
                ? null
                : scrollableProvider.getScrollableView();
    }

    /**
     * A missing provider or a null view counts as at top. AdapterView is tested first, so a
     * ListView takes the adapter path. Any type outside the four handled ones throws
     * IllegalStateException.
     */
    public boolean isAtTop() {
        boolean atTop;
        View scrollableView = getScrollableView();
        if (scrollableView == null) {
            atTop = true;
        } else if (scrollableView instanceof AdapterView) {
            atTop = isAdapterViewAtTop((AdapterView) scrollableView);
        } else if (scrollableView instanceof ScrollView) {
            atTop = isScrollViewAtTop((ScrollView) scrollableView);
        } else if (scrollableView instanceof RecyclerView) {
            atTop = isRecyclerViewAtTop((RecyclerView) scrollableView);
        }  else if (scrollableView instanceof WebView) {
            atTop = isWebViewAtTop((WebView) scrollableView);
        } else {
            throw new IllegalStateException("scrollableView must be a instance of AdapterView|ScrollView|RecyclerView");
        }

        return atTop;
    }


    /**
     * An empty RecyclerView is at top. Otherwise it is at top when it cannot scroll further up
     * (direction -1).
     */
    private static boolean isRecyclerViewAtTop(RecyclerView view) {
        return view != null && (view.getChildCount() <= 0 || !view.canScrollVertically(-1));
    }

    /**
     * An AdapterView with no child views counts as at top. Otherwise the first visible position
     * must be 0 and the first child's top edge exactly 0, so a list scrolled by a single pixel
     * reports false.
     */
    private static boolean isAdapterViewAtTop(final AdapterView view) {
        boolean atTop = false;
        if (view != null) {
            int firstPosition = view.getFirstVisiblePosition();
            View child = view.getChildAt(0);
            if (child != null) {
                atTop = (firstPosition == 0) && (child.getTop() == 0);
            }
            else {
                atTop = true;
            }
        }
        return atTop;
    }

    private static boolean isScrollViewAtTop(final ScrollView view) {
        return view != null && view.getScrollY() <= 0;
    }

    private static boolean isWebViewAtTop(final WebView view) {
        return view != null && view.getScrollY() <= 0;
    }

    @SuppressLint("NewApi")
    public void scroll(int velocityY, int x, int y) {
        View scrollableView = getScrollableView();
        if (scrollableView instanceof AbsListView) {
            //noinspection NewApi
            ((AbsListView) scrollableView).smoothScrollBy(x, y);
        } else if (scrollableView instanceof ScrollView) {
            ((ScrollView) scrollableView).fling(velocityY);
        } else if (scrollableView instanceof RecyclerView) {
            ((RecyclerView) scrollableView).fling(0, velocityY);
        } else if (scrollableView instanceof WebView) {
            ((WebView) scrollableView).flingScroll(0, velocityY);
        }
    }
}
