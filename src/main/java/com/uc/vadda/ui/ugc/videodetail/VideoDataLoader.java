/*
 * Fetches one video's details through VideoDetailRequest and hands the parsed UgcVideo to the
 * listener. A null payload is taken to mean the video was deleted, so the loader shows a toast and
 * finishes the activity. cancel clears the activity and the listener, and the success callback
 * checks both, so results that arrive after cancel change nothing.
 */
package com.uc.vadda.ui.ugc.videodetail;

import android.app.Activity;

import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.VideoDetailRequest;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.videodetail.comment.InputCallback;

/**
 * load fetches the video with the given id. cancel cancels the fetch and detaches the loader.
 */
public class VideoDataLoader implements InputCallback {
    public interface VideoDataListener {
        public void onVideoLoaded(UgcVideo video);
    }

    public VideoDataListener listener;

    private RequestTask request;
    private Activity activity;

    public VideoDataLoader(Activity activity, VideoDataListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void load(String videoId) {
        // Each load call replaces the stored request, so cancel reaches only the most recent one.
        request = VideoDetailRequest.create(videoId, new RequestTask.ResultListener() {

            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                // After cancel the activity is null, so late results are dropped.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (result != null && listener != null) {
                    try {
                        // Any exception from this cast or from onVideoLoaded is caught below and
                        // shown as a data-error toast.
                        UgcVideo video = (UgcVideo) result.data;
                        if (video != null) {
                            listener.onVideoLoaded(video);
                        } else {
                            ToastUtil.showShortToast(activity, R.string.video_detail_be_deleted);
                            activity.finish();
                        }
                    } catch (Exception e) {
                        ToastUtil.showShortToast(activity, R.string.g_data_error);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                // A network failure only shows a toast. The listener is not called.
                ToastUtil.showShortToast(activity, R.string.g_network_error);
            }

        }).execute();
    }

    @Override
    public void cancel() {
        if (null != request) {
            // Marking the request cancelled comes first, so the success check also sees the null
            // activity set below.
            request.setCancelled(true);
        }
        request = null;
        listener = null;
        activity = null;
    }
}
