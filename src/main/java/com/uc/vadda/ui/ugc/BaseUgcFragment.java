/*
 * Abstract base for UGC video-list fragments that subscribe to the event bus. Subclasses supply a
 * page title, a feed key and exposure reporting, and share fields for the in-flight request, pause
 * status and scroll tracking. The pause flag is cleared when the view is created and set in
 * onPause, which also cancels any pending request. removeMatchedVideos removes from a newly loaded
 * page the videos that already appear near the end of the previous page.
 */
package com.uc.vadda.ui.ugc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.common.eventbus.BaseEventBusSupportFragment;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.topic.AbstractTopicFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * UGC相关视频列表基类
 *
 */
public abstract class BaseUgcFragment extends BaseEventBusSupportFragment {
    /**
     * Request currently in flight. onPause marks it cancelled but does not clear the field.
     */
    protected RequestTask request;
    protected AbstractTopicFragment.ScrollDirectionListener topicListener;
    /**
     * When 1, the next removeMatchedVideos call skips deduplication once and resets this to 0.
     */
    protected int skipNext = 0;
    protected boolean scrollingUp;
    protected boolean paused;
    /**
     * Stored as a double but initialised from a float literal, so it holds the float's nearest
     * value to 0.1, not the double 0.1.
     */
    protected double threshold = 0.1f;
    protected int scrollDistance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset here so a fragment whose view is recreated after onPause counts as active again.
        this.paused = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        if (this.request != null) {
            this.request.setCancelled(true);
        }
    }

    public abstract String getPageTitle();

    public abstract String getFeedKey();

    protected void setTopicListener(AbstractTopicFragment.ScrollDirectionListener listener) {
        this.topicListener = listener;
    }

    public abstract void reportExposure();

    /**
     * EventBus delivers this on the main thread. The base body is empty, so only subclasses that
     * override it react to a UgcVideoEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {

    }

    /**
     * Removes from currentVideos, in place, each entry whose non-empty id equals a "video"-typed
     * entry among the last up to 100 of lastVideos. Returns true only when that removal leaves
     * currentVideos empty. A null or empty list on either side, or a pending skipNext, returns
     * false and changes nothing.
     */
    protected boolean removeMatchedVideos(List<UgcVideo> lastVideos, List<UgcVideo> currentVideos) {
        boolean empty = false;
        if (this.skipNext == 1) {
            this.skipNext = 0;
        } else {
            // 计算上个视频最后100个视频的ID
            if (lastVideos != null && !lastVideos.isEmpty()) {
                if (currentVideos != null && !currentVideos.isEmpty()) {
                    List<Integer> matches = new ArrayList<>();
                    for (int newIndex = 0; newIndex < currentVideos.size(); newIndex++) {
                        // Scans backwards from the last element. The loop condition stops at index
                        // 1, so at most 100 entries, from size-1 down to 1, are compared.
                        int matchIndex = lastVideos.size() - 1;
                        for (int listIndex = 0; listIndex < 100 && matchIndex > 0; listIndex++, matchIndex--) {
                            if (matchIndex >= 0 && matchIndex <= lastVideos.size() - 1) {
                                if ("video".equals(lastVideos.get(matchIndex).type)) {
                                    if (!TextUtils.isEmpty(currentVideos.get(newIndex).getId())
                                            && currentVideos.get(newIndex).getId().equals(lastVideos.get(matchIndex).getId())) {
                                        // Records the index once and breaks, so each new video is
                                        // listed at most once and matches stays in ascending
                                        // order.
                                        matches.add(newIndex);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    for (int newIndex = 0; newIndex < matches.size(); newIndex++) {
                        // Each earlier removal shifts later items left by one, so subtracting the
                        // count already removed gives the current position. For example, matches
                        // [1, 3] remove index 1 and then index 3-1=2, which is the item that was
                        // at 3.
                        int matchedIndex = matches.get(newIndex) - newIndex;
                        if (matchedIndex >= 0 && matchedIndex < currentVideos.size()) {
                            currentVideos.remove(matchedIndex);
                        }
                    }

                    if (currentVideos.size() == 0) {
                        empty = true;
                    }
                }
            }
        }
        return empty;
    }

}
