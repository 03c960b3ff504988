/*
 * Loads a topic's ranked video feed page by page and sends its analytics. loadVideos runs only
 * when the base class's handleLoadMoreState allows it. It builds a HashtagRankRequest and posts
 * both a list-request report and the request's execution onto handler4. It then hands the parsed
 * videos, or a failure, back to the base class. nextPage carries the paging cursor from each
 * response into the next request. The loading flag is shared by loadVideos, its callbacks and the
 * delete-event handler, and it keeps a deletion from starting a reload while a load is still
 * running.
 */
package com.uc.vadda.ui.ugc.topic;

import android.os.Bundle;
import android.text.TextUtils;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.HashtagRankRequest;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.event.UGCVideoDeleteSuccessEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicRankFragment extends AbstractTopicFragment {

    /**
     * Stores the topic id and refer in the fragment arguments under "ugc_topic_id" and
     * "ugc_topic_refer". The scroll listener is attached directly to the instance and is not kept
     * in the arguments bundle.
     */
    public static TopicRankFragment newInstance(String topicId, String refer, ScrollDirectionListener directionListener) {
        TopicRankFragment fragment = new TopicRankFragment();
        Bundle args = new Bundle();
        args.putString("ugc_topic_id", topicId);
        args.putString("ugc_topic_refer", refer);
        fragment.setArguments(args);
        fragment.setTopicListener(directionListener);
        return fragment;
    }

    @Override
    protected void loadVideos(final int type, final String way) {
        // handleLoadMoreState decides whether this load may start. loading stays true until
        // onSuccess or onError clears it, and the delete handler below checks it to avoid starting
        // a second load.
        if (handleLoadMoreState(type)) {
            loading = true;
            // The list-request report is posted to handler4 instead of being sent inline, so it
            // runs only when handler4's looper reaches it.
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    reportListRequest(type, way);
                }
            });
            // request is assigned before the execute runnable is posted, and that runnable reads
            // the field when it runs. It therefore executes whatever request the field holds at
            // that moment.
            request = HashtagRankRequest.create(type, topicId, nextPage, getPageTitle(), new ResultListener() {
                @Override
                public void onSuccess(ParsedResult result) {
                    loading = false;
                    // A paused fragment drops the result only after loading has been cleared, so a
                    // later load is not blocked.
                    if (paused) {
                        return;
                    }
                    if (result != null) {
                        try {
                            // result.cacheHours is passed on as the load type. nextPage is updated
                            // before the data is cast, so the cursor has already moved forward
                            // even if the cast throws.
                            int loadType = result.cacheHours;
                            nextPage = result.next;
                            FeedState state = (FeedState) result.data;
                            // A null FeedState passes a null video list on to onVideosLoaded.
                            List<UgcVideo> videos = state != null ? state.getVideos() : null;
                            onVideosLoaded(videos, loadType);
                        } catch (Exception e) {
                            onLoadSucceeded(type, 0);
                        }
                    } else {
                        // A null result counts as a failed load.
                        onLoadFailed(type, 0);
                    }
                }

                @Override
                public void onError(Exception e) {
                    loading = false;
                    if (paused) {
                        return;
                    }
                    onLoadFailed(type, 0);
                }
            });
            // postAtFrontOfQueue puts the execution ahead of messages already waiting on handler4.
            // That includes the report posted above if it has not run yet, so the request can
            // start before the report is sent.
            handler4.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (request != null) {
                        request.execute();
                    }
                }
            });
        }
    }

    @Override
    public String getFeedKey() {
        // Falls back to the literal "Rank" when activity or getActivity() is null.
        return activity != null && getActivity() != null ? activity.getResources().getString(R.string.ugc_topic_ranking) : "Rank";
    }

    @Override
    public String getPageTitle() {
        // Fixed scene name, used as the request's page title and as the "scene" value in every
        // analytics event in this class.
        return "UGCTopicRank";
    }

    @Override
    protected void reportVideoIds(String videoIds) {
        // Logs the recommended video ids for this topic under the action topic_rank_video_rec.
        Analytics.getInstance().logEvent("ugc_video", "action", "topic_rank_video_rec"
                , "activitid", topicId
                , "refer", topicRefer
                , "scene", getPageTitle()
                , "video_ids", videoIds);
    }

    @Override
    protected void reportVideoShow(String videoIds, String abTags, String zipp) {
        // Each show sends two events: a ugc_video action event, then a ugc_video_show event that
        // also carries the AB tags and zippers.
        Analytics.getInstance().logEvent("ugc_video", "action", "topic_rank_video_show"
                , "activitid", topicId
                , "refer", topicRefer
                , "scene", getPageTitle()
                , "video_ids", videoIds);

        Analytics.getInstance().logEvent("ugc_video_show"
                , "activitid", topicId
                , "refer", topicRefer
                , "scene", getPageTitle()
                , "abtags", abTags
                , "zippers", zipp
                , "video_ids", videoIds);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoDeleteSuccessEventMainThread(UGCVideoDeleteSuccessEvent event) {
        // Reacts only when the user is logged in, the deleted id is non-empty and an adapter
        // exists. The list is then scanned for the first item whose id matches.
        if (LoginManager.isLoggedIn() && event != null && !TextUtils.isEmpty(event.videoId) && videoAdapter != null) {
            List<UgcVideo> ugcVideoList = videoAdapter.getItems();
            if (ugcVideoList != null && ugcVideoList.size() > 0) {
                for (int i = 0; i < ugcVideoList.size(); i++) {
                    UgcVideo video = ugcVideoList.get(i);
                    if (video != null && event.videoId.equals(video.getId())) {
                        // While a load is running nothing new starts, but the loop still stops at
                        // the first match. Otherwise the refresh indicator is stopped and a type 1
                        // load with way "pull" begins.
                        if (!loading) {
                            refreshLayout.stopRefreshing();
                            loadVideos(1, "pull");
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void reportExposure() {
        // Exposure is reported on handler4 200 ms after reportExposure returns, not at once.
        handler4.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms after posting and uses the base class's recyclerView, videoList and
                // threshold, tagged with this page's title.
                UgcUtils.reportExposure(recyclerView, videoList, threshold, getPageTitle());
            }
        }, 200);
    }
}
