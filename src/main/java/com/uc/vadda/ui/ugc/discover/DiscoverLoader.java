/*
 * Fetches one page of the discover feed and hands the outcome to a UgcLoadCallback: onLoaded with
 * the page, loadType and next-page value when rows came back, onError with loadType otherwise. A
 * successful page also posts a task to the TaskScheduler that logs an analytics event listing
 * every video id in it, tagged with refer and scene. Both request callbacks drop their result
 * while cancelled is true.
 */
package com.uc.vadda.ui.ugc.discover;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcLoadCallback;
import com.uc.vadda.ui.ugc.UgcPageResult;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.TaskScheduler;

import java.util.List;

public class DiscoverLoader {
    private UgcLoadCallback resultListener;
    private RequestTask request;

    private int loadType;
    private int nextPage;
    private boolean cancelled;

    private String refer;
    private String scene;

    public DiscoverLoader(String rf, String sc, UgcLoadCallback callback) {
        resultListener = callback;
        cancelled = false;
        refer = rf;
        scene = sc;
    }

    /**
     * loadType is kept in a field, so the value reported is whatever the most recent load call set
     * when the response arrives.
     */
    public void load(int loadType, final int page) {
        // loadType, not page, is what onLoaded and onError report back.
        this.loadType = loadType;

        request = DiscoverFeedRequest.createRequest(loadType, page, new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                if (cancelled) {
                    return;
                }
                // A result whose status is not 1 is reported through onError.
                UgcPageResult ugcPageResult = null;
                if (null != result && result.status == 1) {
                    try {
                        // A failed cast or null data throws inside this block and is only logged;
                        // ugcPageResult may then stay null, which notifyResult turns into onError.
                        ugcPageResult = (UgcPageResult) result.data;
                        List<FeedState> feedList = ugcPageResult.items;
                        // nextPage is set before notifyResult, so onLoaded sees this page's
                        // value.
                        nextPage = result.next;
                        if (null != feedList) {
                            reportVideoIds(feedList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notifyResult(ugcPageResult);
            }

            @Override
            public void onError(Exception e) {
                if (cancelled) {
                    return;
                }

                notifyResult(null);
            }
        }).execute();
    }

    private void notifyResult(UgcPageResult videoResult) {
        if (null != resultListener) {
            // An empty item list counts as a failure: a status-1 page with zero rows calls
            // onError(loadType), not onLoaded; with no callback set, nothing is reported.
            if (null == videoResult || null == videoResult.items || videoResult.items.isEmpty()) {
                resultListener.onError(loadType);
            } else {
                resultListener.onLoaded(videoResult, loadType, nextPage);
            }
        }
    }

    private void reportVideoIds(final List<FeedState> feedList) {
        if (null != feedList && !feedList.isEmpty()) {
            // The posted task reads the same feedList instance that is then passed on to the
            // callback.
            TaskScheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    int N = feedList.size();
                    StringBuilder ids = null;
                    for (int i = 0; i < N; ++i) {
                        FeedState feedState = feedList.get(i);
                        if (null != feedState) {
                            List<UgcVideo> videos = feedState.getVideos();
                            if (null != videos && videos.size() > 0) {
                                int len = videos.size();
                                for (int index = 0; index < len; ++index) {
                                    UgcVideo ugcVideo = videos.get(index);
                                    if (null != ugcVideo) {
                                        // Ids are comma-joined without a trailing comma, so videos
                                        // with ids a, b and c give "a,b,c"; null rows and null
                                        // videos add nothing.
                                        if (null == ids) {
                                            ids = new StringBuilder();
                                        } else {
                                            ids.append(",");
                                        }
                                        ids.append(ugcVideo.getId());
                                    }
                                }
                            }
                        }
                    }
                    // No event is logged when no non-null video was found.
                    if (ids != null) {
                        Analytics.getInstance().logEvent("ugc_video_list_request",
                                "refer", refer,
                                "scene", scene,
                                "video_ids", ids.toString());
                    }
                }
            });
        }

    }
}
