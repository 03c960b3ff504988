/*
 * Sends UGC video requests to the server: a play-start report, a play-end report and a delete.
 * Each builds default request params, posts them to a configured UGC path in network-only cache
 * mode, and handles the reply in an anonymous callback. Network errors are ignored in every case.
 * Only deleteVideo acts on the reply, showing a toast and, on success, broadcasting events on
 * EventBus.
 */
package com.uc.vadda.ui.ugc.action;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.entity.event.UGCVideoDeleteSuccessEvent;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.common.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UGCVideoActions {
    /**
     * Sends the play-start fields as given. A reply whose status is the string "1" is only logged.
     * A missing status reads as an empty string, so nothing is logged.
     */
    public static void reportPostPlay(String recoId, String id, String rate, String playId, String startWay, String cdata) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("reco_id", recoId);
        params.addUrlParam("id", id);
        params.addUrlParam("media_rate_s", rate);
        params.addUrlParam("play_id", playId);
        params.addUrlParam("start_way", startWay);
        params.addUrlParam("cdata", cdata);

        HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.ugcPlayVideoPath), params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {
            @Override
            public boolean onData(String data) {
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject object = new JSONObject(data);
                        String statusStr = object.optString("status");
                        if ("1".equals(statusStr)) {
                            Logger.logObject("postPlayVideo", "success");
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON is caught and printed, and the report is not retried.
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onError(HttpException e) {

            }
        });
    }

    /**
     * A null video sends nothing. Identity fields come from the video: zipper from extraB, reco_id
     * from its tag, play_id from its uuid and cdata from its category. The remaining fields carry
     * the playback measurements passed in.
     */
    public static void reportPlayEnd(UgcVideo video, String mediaRateEnd, long loadTimeS, long stuckNum, long loadTimeA, String playDuration, String endTimeStr, String playTimeStr, int exiteWay) {
        if (video != null) {
            RequestParams params = RequestParams.createDefault();
            params.addUrlParam("id", video.getId());
            params.addUrlParam("zipper", video.extraB);
            params.addUrlParam("reco_id", video.getTag());
            params.addUrlParam("play_id", video.getUuid());
            params.addUrlParam("cdata", video.getCategory());

            params.addUrlParam("duration", playDuration);
            params.addUrlParam("end_ts", endTimeStr);
            params.addLongParam("load_time_s", loadTimeS);
            params.addLongParam("load_time_a", loadTimeA);
            params.addUrlParam("play_time", playTimeStr);
            params.addUrlParam("media_rate_e", mediaRateEnd);
            params.addLongParam("stuck_num", stuckNum);
            params.addIntParam("exit_way", exiteWay);
            HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.ugcPlayCompletePath), params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {
                @Override
                public boolean onData(String data) {
                    // The reply is not inspected, so the server's answer has no effect.
                    return false;
                }

                @Override
                public void onError(HttpException e) {

                }
            });
        }
    }

    public static void deleteVideo(final UgcVideo video, final String refer) {
        if (video == null) {
            return;
        }

        // Created on the calling thread but bound to the main looper, so the analytics calls below
        // run on the main thread whatever thread delivers the reply.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Only the video id is sent. refer is used only in the analytics events.
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("id", video.getId());
        HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.ugcDeleteVideoPath), params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {
            @Override
            public boolean onData(String data) {
                // Status "1" counts as success. Any other status, including a missing one read as
                // an empty string, counts as failure. An empty body shows nothing at all.
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject object = new JSONObject(data);
                        String statusStr = object.optString("status");
                        if ("1".equals(statusStr)) {
                            Toast.makeText(BaseApplication.getAppContext(), R.string.ugc_delete_success, Toast.LENGTH_SHORT).show();
                            List ugcVideos = new ArrayList<>();
                            ugcVideos.add(video);
                            // The deleted video is broadcast twice: as a one-item list in a
                            // UgcVideoEvent, and by id in a UGCVideoDeleteSuccessEvent.
                            EventBus.getDefault().post(new UgcVideoEvent(6, ugcVideos));
                            EventBus.getDefault().post(new UGCVideoDeleteSuccessEvent(video.getId()));

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The success event carries the local uid, the video id
                                        // and the caller's refer.
                                        Analytics.getInstance().logEvent("ugc_video", "action", "video_delete_success", "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", refer);
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(BaseApplication.getAppContext(), R.string.ugc_delete_fail, Toast.LENGTH_SHORT).show();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Analytics.getInstance().logEvent("ugc_video", "action", "video_delete_fail", "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", refer);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse or other exception is reported as a failed delete under its own
                    // analytics action, video_delete_fail_exception.
                    e.printStackTrace();
                    Toast.makeText(BaseApplication.getAppContext(), R.string.ugc_delete_fail, Toast.LENGTH_SHORT).show();
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Analytics.getInstance().logEvent("ugc_video", "action", "video_delete_fail_exception", "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", refer);
                            }
                        });
                    }
                }
                return false;
            }

            // Network errors show no toast and log no event, so the user gets no feedback.
            @Override
            public void onError(HttpException e) {

            }
        });
    }
}
