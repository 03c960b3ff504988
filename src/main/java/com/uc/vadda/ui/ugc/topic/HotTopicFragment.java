/*
 * Concrete topic list that pages through a topic's hottest videos with HashtagHotRequest and plugs
 * it into the base class's load cycle. It reports requested ids, shown videos and exposure to
 * Analytics under the scene "UGCTopicHotest". While a request is in flight it hides the
 * RecordVisibility listener, and it shows the listener again on success or error. It also takes
 * video events with message 3, fetches details for the first video they carry, and then prepends
 * all of them to the list.
 */
package com.uc.vadda.ui.ugc.topic;

import android.os.Bundle;

import com.uc.vadda.R;
import com.uc.vadda.api.request.HashtagHotRequest;
import com.uc.vadda.api.request.VideoDetailRequest;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * hot topic fragment
 */
public class HotTopicFragment extends AbstractTopicFragment {

    private RecordVisibility recordVisibility;

    /**
     * Only the topic id and refer go into the arguments bundle; the direction listener and
     * recordVisibility are set on this instance, so a fragment recreated from saved state gets
     * only the bundle values.
     */
    public static HotTopicFragment newInstance(String topicId, String topicRefer,
                                               ScrollDirectionListener listener, RecordVisibility recordVisibility) {
        HotTopicFragment fragment = new HotTopicFragment();
        Bundle args = new Bundle();
        args.putString("ugc_topic_id", topicId);
        args.putString("ugc_topic_refer", topicRefer);
        fragment.setArguments(args);
        fragment.setTopicListener(listener);
        fragment.setRecordVisibility(recordVisibility);
        return fragment;
    }

    @Override
    protected void loadVideos(final int type, final String way) {
        // Stops here when load-more has no page left; otherwise nextPage has already been set for
        // this load type.
        if (!handleLoadMoreState(type)) {
            return;
        }

        if (recordVisibility != null) {
            recordVisibility.onHide();
        }

        loading = true;
        // Posted, so it runs after this method returns, when nextPage holds the value used by the
        // request below.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                reportListRequest(type, way);
            }
        });
        request = HashtagHotRequest.create(type, topicId, nextPage, getPageTitle(),
                new ResultListener() {
                    @Override
                    public void onSuccess(ParsedResult data) {
                        loading = false;
                        // Results that arrive while paused are dropped, but loading is still
                        // cleared and recordVisibility is still shown.
                        if (!paused) {
                            if (data != null) {
                                try {
                                    // The list is replaced or appended according to
                                    // data.cacheHours, not the requested type; data.next becomes
                                    // the page for the next request, and 0 ends load-more.
                                    final int loadType = data.cacheHours;
                                    nextPage = data.next;
                                    FeedState state = (FeedState) data.data;
                                    List<UgcVideo> videos = state == null ? null : state.getVideos();
                                    onVideosLoaded(videos, loadType);
                                } catch (Exception e) {
                                    onLoadSucceeded(type, 0);
                                }
                            } else {
                                onLoadFailed(type, 0);
                            }
                        }

                        if (recordVisibility != null) {
                            recordVisibility.onShow();
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        loading = false;
                        if (!paused) {
                            onLoadFailed(type, 0);
                        }

                        if (recordVisibility != null) {
                            recordVisibility.onShow();
                        }
                    }
                });
        // Put at the front of the queue, so the request executes before the reportListRequest task
        // posted above.
        handler4.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (request != null) {
                    request.execute();
                }
            }
        });
    }

    @Override
    public String getFeedKey() {
        // Without activity or getActivity(), the literal "Hot" is used, since no resources can be
        // read.
        return activity != null && getActivity() != null
                ? activity.getResources().getString(R.string.ugc_topic_hotest) : "Hot";
    }

    @Override
    public String getPageTitle() {
        return "UGCTopicHotest";
    }

    @Override
    protected void reportVideoIds(String videoIds) {
        Analytics.getInstance().logEvent("ugc_video",
                "action", "topic_hot_video_rec",
                "activitid", topicId,
                "refer", topicRefer,
                "scene", getPageTitle(),
                "video_ids", videoIds);
    }

    @Override
    protected void reportVideoShow(String videoIds, String abTags, String zipp) {
        Analytics.getInstance().logEvent("ugc_video",
                "action", "topic_hot_video_show",
                "activitid", topicId,
                "refer", topicRefer,
                "scene", getPageTitle(),
                "video_ids", videoIds);
        Analytics.getInstance().logEvent("ugc_video_show",
                "activitid", topicId,
                "refer", topicRefer,
                "scene", getPageTitle(),
                "abtags", abTags,
                "zippers", zipp,
                "video_ids", videoIds);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {
        if (event == null) {
            return;
        }
        switch (event.getMsg()) {
            case 3:
                List<UgcVideo> videos = event.getVideos();
                loadVideoDetails(videos);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the detail of the first video only and copies its uploader, comments, related and
     * popular lists, merge fields and media item onto that entry. The whole batch is prepended
     * whether the fetch succeeds or fails.
     */
    private void loadVideoDetails(final List<UgcVideo> videos) {
        if (videos == null || videos.isEmpty()) {
            return;
        }
        VideoDetailRequest detailRequest = VideoDetailRequest.create(videos.get(0).getId(),
                new ResultListener() {
                    @Override
                    public void onSuccess(ParsedResult result) {
                        // When the activity is gone or finishing, no fields are copied, but the
                        // videos are still prepended below.
                        if (getActivity() != null && !getActivity().isFinishing() && result != null) {
                            try {
                                UgcVideo video = (UgcVideo) result.data;
                                if (video != null) {
                                    videos.get(0).setUploaderName(video.getUploaderName());
                                    videos.get(0).setComments(video.getComments());
                                    videos.get(0).setRelatedVideos(video.getRelatedVideos());
                                    videos.get(0).setPopularVideos(video.getPopularVideos());
                                    videos.get(0).setMergeStatus(video.getMergeStatus());
                                    videos.get(0).setMergeVideoId(video.getMergeVideoId());
                                    videos.get(0).setMergeVideoUid(video.getMergeVideoUid());
                                    videos.get(0).setMergeVideoUrl(video.getMergeVideoUrl());
                                    videos.get(0).setMergeStatusMsg(video.getMergeStatusMsg());
                                    videos.get(0).setMediaItem(video.getMediaItem());
                                }
                            } catch (Exception e) {
                                // ignore error
                            }
                        }
                        UgcUtils.prependNewItems(videoList, recyclerView, videoAdapter, videos, null);
                    }

                    @Override
                    public void onError(Exception exception) {
                        UgcUtils.prependNewItems(videoList, recyclerView, videoAdapter, videos, null);
                    }
                });
        detailRequest.execute();
    }

    @Override
    public void reportExposure() {
        // Deferred 200 ms before UgcUtils checks visible items against the threshold.
        handler4.postDelayed(new Runnable() {
            @Override
            public void run() {
                UgcUtils.reportExposure(recyclerView, videoList, threshold, getPageTitle());
            }
        }, 200);
    }

    public void setRecordVisibility(RecordVisibility listener) {
        recordVisibility = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after super.onDestroyView(), so a request finishing afterwards no longer reaches
        // the listener.
        recordVisibility = null;
    }
}
