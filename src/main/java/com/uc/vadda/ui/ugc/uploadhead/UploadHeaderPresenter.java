/*
 * Holds the list of draft upload videos behind the upload header and turns EventBus upload events
 * into list changes and view callbacks. The list is filled from UgcDraftService at construction,
 * but only when the codec is supported. The adapter is handed this same list object, so each
 * change here is followed by notifyDataSetChanged. register and unregister must be paired around
 * the host's attachment for events to arrive.
 */
package com.uc.vadda.ui.ugc.uploadhead;

import android.os.Handler;
import android.os.Looper;

import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.widgets.item.UGCVideoUploadItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadHeaderPresenter {

    private UploadVideoAdapter adapter;
    private List<UgcVideoInfo> videos = new ArrayList<>();
    private Callback2 callback;

    UploadHeaderPresenter(Callback2 callback) {
        if (UgcUtils.isCodecSupported()) {
            videos.addAll(ServiceLocator.getService(UgcDraftService.class).getUgcVideos());
        }
        this.callback = callback;
    }

    UploadVideoAdapter getAdapter() {
        if (adapter == null) {
            // Clicking an upload item removes that entry from the list.
            adapter = new UploadVideoAdapter(videos, new UGCVideoUploadItem.UploadItemListener() {
                @Override
                public void onItemClick(UgcVideoInfo ugcVideoInfo) {
                    if (ugcVideoInfo != null) {
                        removeVideo(ugcVideoInfo);
                    }
                }
            });
        }
        return adapter;
    }

    void register() {
        EventBus.getDefault().register(this);
    }

    void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * This method and removeVideo use adapter directly, so getAdapter must run before any event or
     * item click arrives. The list is cleared and refilled in place rather than replaced, so the
     * adapter keeps reading the same object.
     */
    private void replaceVideos(List<UgcVideoInfo> newVideos) {
        videos.clear();
        videos.addAll(newVideos);
        callback.onEmptyChanged(videos.isEmpty());
        adapter.notifyDataSetChanged();
    }

    private void removeVideo(UgcVideoInfo info) {
        // remove matches entries with UgcVideoInfo's equals. If no entry matches, the list is
        // unchanged, but the adapter is still notified and emptiness is still reported.
        videos.remove(info);
        adapter.notifyDataSetChanged();
        callback.onEmptyChanged(videos.isEmpty());
    }

    private void onVideoUpdated(final UgcVideoInfo info) {
        callback.onVideoChanged(info);
        // In state 3 the item is removed after a delay
        if (info.state == UgcVideoInfo.STATE_SUCCESS) {
            // A STATE_SUCCESS entry stays on screen for 2000 ms on the main looper before it is
            // removed, so the finished state is shown first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeVideo(info);
                }
            }, 2000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {
        if (event != null) {
            // Message 1 reloads the whole list from the draft service. Messages 2 to 4 refresh one
            // item, and 5 and 6 remove one. Any other value only reaches the callback.
            switch (event.getMsg()) {
                case 1:
                    UgcDraftService draftService = ServiceLocator.getService(UgcDraftService.class);
                    List<UgcVideoInfo> newVideos = draftService.getUgcVideos();
                    replaceVideos(newVideos);
                    break;
                case 2:
                    onVideoUpdated(event.getVideoInfo());
                    break;
                case 3:
                    onVideoUpdated(event.getVideoInfo());
                    break;
                case 4:
                    onVideoUpdated(event.getVideoInfo());
                    break;
                case 5:
                    removeVideo(event.getVideoInfo());
                    break;
                case 6:
                    removeVideo(event.getVideoInfo());
                    break;
                default:
                    break;
            }
            // Each non-null event is forwarded only after the list has been updated.
            if (callback != null) {
                callback.onVideoEvent(event);
            }
        }
    }

    interface Callback2 {
        void onVideoChanged(UgcVideoInfo info);

        void onEmptyChanged(boolean isEmpty);

        void onVideoEvent(UgcVideoEvent event);
    }
}
