/*
 * Tracks scroll direction for a discover screen, logs its request analytics and reports the rows
 * on screen, each row kind under its own refer. Scroll deltas accumulate in scrollingUp and
 * scrollDistance and reach the listener through the two handlers, or directly through
 * dispatchScrollDirection. The only lifecycle work is adding and removing the presenter in
 * ActivityPresentTracker; onLoaded, onInit and onDestroyed do nothing.
 */
package com.ucweb.vmate.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.discover.DiscoverActivityItem;
import com.uc.vadda.ui.ugc.discover.DiscoverNewItem;
import com.uc.vadda.ui.ugc.topic.AbstractTopicFragment;
import com.ucweb.vmate.task.Task;
import com.ucweb.vmate.task.UgcFeedLoader;

import java.util.List;

public class MainDiscoverPresenter extends LifecycleComponent implements UgcFeedLoader.LoadListener {

    /**
     * Passed to each row's report, so work those rows post runs on the looper of the thread that
     * built the presenter.
     */
    private Handler handler = new Handler();
    private Context context;
    private MainDiscoverView discoverView;
    private boolean scrollingUp;
    private int scrollDistance;
    private AbstractTopicFragment.ScrollDirectionListener scrollListener;

    public void setScrollListener(AbstractTopicFragment.ScrollDirectionListener listener) {
        this.scrollListener = listener;
    }

    /**
     * The first call after a downward scroll only arms and drops dy; later calls add dy and report
     * true on each call once the total passes 20. For calls of 10, 15, 10 only the third reports.
     */
    public void handleScrollUp(int dy) {
        if (this.scrollingUp) {
            this.scrollDistance += dy;
            if (Math.abs(this.scrollDistance) > 20 && this.scrollListener != null) {
                this.scrollListener.onScrollDirectionChanged(true);
                return;
            }
            return;
        }
        this.scrollingUp = true;
        this.scrollDistance = 0;
    }

    /**
     * A call while scrollingUp is set only disarms and drops dy. Otherwise dy accumulates and false
     * is reported once the total passes 20.
     */
    public void handleScrollDown(int dy) {
        if (this.scrollingUp) {
            this.scrollingUp = false;
            this.scrollDistance = 0;
            return;
        }
        this.scrollDistance += dy;
        if (Math.abs(this.scrollDistance) > 20 && this.scrollListener != null) {
            this.scrollListener.onScrollDirectionChanged(false);
        }
    }

    /**
     * Sends the direction to the listener at once, without the 20-pixel total.
     */
    public void dispatchScrollDirection(boolean scrollUp) {
        if (this.scrollListener != null) {
            this.scrollListener.onScrollDirectionChanged(scrollUp);
        }
    }

    /**
     * Only stores its arguments; nothing here registers with a loader or an event bus.
     */
    public MainDiscoverPresenter(Context context, MainDiscoverView discoverView) {
        this.context = context;
        this.discoverView = discoverView;
    }

    @Override
    public void onLoaded(List<UgcVideo> list, Task task) {
    }

    /**
     * Refer that reportVisibleItems passes to DiscoverActivityItem rows.
     */
    public String getActivityRefer() {
        return "UGCVideoDiscover_Activity";
    }

    public String getRefer() {
        return "UGCVideoDiscover";
    }

    /**
     * Refer that reportVisibleItems passes to DiscoverNewItem rows.
     */
    public String getNewItemRefer() {
        return "UGCVideoDiscover_New";
    }

    /**
     * Types 0, 1 and 3 log the first, refresh and more events; other types or an empty way log
     * nothing. The page name goes under scene, refer is sent empty, and next_page_num is read from
     * the view when the event is logged.
     */
    public void reportRequest(int loadAction, String way) {
        if (!TextUtils.isEmpty(way)) {
            String refer = getRefer();
            switch (loadAction) {
                case 0:
                    Analytics.getInstance().logEvent("ugc_request_list_first", "uid", UgcUtils.getLocalUid(), "refer", "", "scene", refer, "next_page_num", discoverView.getNextPageNum(), "way", way);
                    return;
                case 1:
                    Analytics.getInstance().logEvent("ugc_request_list_refresh", "uid", UgcUtils.getLocalUid(), "refer", "", "scene", refer, "next_page_num", discoverView.getNextPageNum(), "way", way);
                    return;
                case 3:
                    Analytics.getInstance().logEvent("ugc_request_list_more", "uid", UgcUtils.getLocalUid(), "refer", "", "scene", refer, "next_page_num", discoverView.getNextPageNum(), "way", way);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onInit(Bundle bundle) {
    }

    /**
     * Adds this presenter's name to ActivityPresentTracker, and onStopped removes it.
     */
    @Override
    public void onStarted() {
        ActivityPresentTracker.getInstance().addPresent("MainDiscoverPresenter");
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("MainDiscoverPresenter");
    }

    @Override
    public void onDestroyed() {
    }

    /**
     * Reports only the child views currently attached to the recycler view; rows off screen are
     * not touched. Each row kind reports with its own refer and this presenter's handler.
     */
    public void reportVisibleItems() {
        if (discoverView.getRecyclerView() != null) {
            int childCount = discoverView.getRecyclerView().getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = discoverView.getRecyclerView().getChildAt(i);
                if (childAt != null) {
                    if (childAt instanceof DiscoverActivityItem) {
                        ((DiscoverActivityItem) childAt).reportVisibleItems("", getActivityRefer(), handler);
                    } else if (childAt instanceof DiscoverNewItem) {
                        ((DiscoverNewItem) childAt).reportVisibleItems("", getNewItemRefer(), handler);
                    }
                }
            }
        }
    }
}
