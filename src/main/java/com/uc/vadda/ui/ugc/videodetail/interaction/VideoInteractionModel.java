/*
 * Keeps the video bound by bindVideo and turns it into network calls for like, dislike, follow,
 * the duet switch and the uploader's detail. It returns nothing to callers. The uploader detail
 * and a successful follow come back only as EventBus posts, which VideoInteractionPresenter
 * subscribes to. fetchUploaderDetail, sendLike, sendDislike and updateDuetStatus do nothing while
 * no video is bound. The destroyed flag, set by destroy, makes the like and follow response
 * handlers stop early once the screen is torn down.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.text.TextUtils;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.entity.event.UGCUserDetailEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.api.request.FollowRequest;
import com.uc.vadda.api.request.UserDetailRequest;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.follow.ActivityLevelCalculator;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailState;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class VideoInteractionModel implements InteractionHost {

    /**
     * Every request reads its ids from this video. It is null until bindVideo and is replaced on
     * each bindVideo call.
     */
    private UgcVideo video;
    /**
     * Only destroy sets this, and nothing clears it. sendLike's two handlers, sendDislike's onData
     * and requestFollow's onSuccess check it so that responses arriving after teardown end early.
     */
    private boolean destroyed = false;

    @Override
    public UgcVideo getVideo() {
        return video;
    }

    @Override
    public void fetchUploaderDetail() {
        if (video != null) {
            // The result is delivered as a UGCUserDetailEvent on the default EventBus rather than
            // returned, so the presenter's subscriber is what stores it.
            UserDetailRequest.create(video.getUploaderUid(), new ResultListener() {
                @Override
                public void onSuccess(ParsedResult parsedResult) {
                    // The instanceof test also fails when data is null, so a result without a
                    // UGCUserDetail posts nothing.
                    if (parsedResult != null && parsedResult.data instanceof UGCUserDetail) {
                        EventBus.getDefault().post(new UGCUserDetailEvent((UGCUserDetail) parsedResult.data));
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute();
        }
    }

    @Override
    public void bindVideo(UgcVideo video) {
        this.video = video;
    }

    @Override
    public void sendLike() {
        if (video != null) {
            // These five url params are the same ones sendDislike sends: reco_id from the tag, id,
            // play_id from the uuid, cdata from the category, and uploader_uid. Only the path
            // differs.
            RequestParams params = RequestParams.createDefault();
            params.addUrlParam("reco_id", video.getTag());
            params.addUrlParam("id", video.getId());
            params.addUrlParam("play_id", video.getUuid());
            params.addUrlParam("cdata", video.getCategory());
            params.addUrlParam("uploader_uid", video.getUploaderUid());
            HttpManager.getInstance().postByCacheMode(
                    ApiUrls.buildConfiguredUrl(ApiUrls.ugcLikeVideoPath),
                    params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {
                        @Override
                        public boolean onData(String data) {
                            if (destroyed) {
                                return false;
                            }
                            try {
                                if (!TextUtils.isEmpty(data)) {
                                    JSONObject jsonData = new JSONObject(data);
                                    // optString returns a number as its text, so both "status":"1"
                                    // and "status":1 match here. Bad JSON throws and lands in the
                                    // catch below.
                                    if ("1".equals(jsonData.optString("status"))) {
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        @Override
                        public void onError(HttpException exception) {
                            if (destroyed) {
                                return;
                            }
                        }
                    });

            // This is logged once per call right after the request is started, and neither handler
            // can stop it, so it is recorded whatever the response. extraA, extraB and sourceType
            // go out under the keys abtag, zipper and ipl666.
            Analytics.getInstance().logEvent("ugc_video", "action", "video_like"
                    , "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", VideoDetailState.currentRefer
                    , "abtag", video.extraA, "zipper", video.extraB, "ipl666", video.sourceType);
        }
    }

    @Override
    public void sendDislike() {
        if (video != null) {
            RequestParams params = RequestParams.createDefault();
            params.addUrlParam("reco_id", video.getTag());
            params.addUrlParam("id", video.getId());
            params.addUrlParam("play_id", video.getUuid());
            params.addUrlParam("cdata", video.getCategory());
            params.addUrlParam("uploader_uid", video.getUploaderUid());
            // The params match sendLike's; only ugcDislikeVideoPath and the logged action differ.
            HttpManager.getInstance().postByCacheMode(
                    ApiUrls.buildConfiguredUrl(ApiUrls.ugcDislikeVideoPath),
                    params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {
                        @Override
                        public boolean onData(String data) {
                            if (destroyed) {
                                return false;
                            }
                            try {
                                if (!TextUtils.isEmpty(data)) {
                                    JSONObject jsonData = new JSONObject(data);
                                    if ("1".equals(jsonData.optString("status"))) {
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        @Override
                        public void onError(HttpException exception) {
                        }
                    });

            // As with the like, this event is logged regardless of how the request ends.
            Analytics.getInstance().logEvent("ugc_video", "action", "video_dislike"
                    , "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", VideoDetailState.currentRefer
                    , "abtag", video.extraA, "zipper", video.extraB, "ipl666", video.sourceType);
        }
    }

    @Override
    public void requestFollow(int type) {
        // The level is recomputed from the application context on every follow and sent with the
        // request.
        int level = ActivityLevelCalculator.computeLevel(BaseApplication.getInstance());
        // The uid is captured in a final local. The success callback then posts the event for the
        // uploader that was followed, even if bindVideo swaps the video before the response
        // arrives.
        final String uploaderUid = video.getUploaderUid();
        FollowRequest.create(uploaderUid, video != null ? video.getTag() : ""
                , video != null ? video.getId() : "", video != null ? video.getUuid() : ""
                , video != null ? video.getCategory() : "", level, new ResultListener() {
            @Override
            public void onSuccess(ParsedResult parsedResult) {
                if (destroyed) {
                    return;
                }
                // Only status 1 posts a UGCFollowEvent, with state 1. The presenter then matches
                // its user id against the uploader that is bound at that moment. Any other status,
                // or a null result, posts nothing.
                if (parsedResult != null && parsedResult.status == 1) {
                    EventBus.getDefault().post(new UGCFollowEvent(uploaderUid, 1));
                }
            }

            @Override
            public void onError(Exception e) {
            }
        }).execute();
    }

    @Override
    public void updateDuetStatus(final boolean enabled) {
        if (video != null) {
            // Only the logged-in uploader of this video can change duet. When logged out the uid
            // is empty, and for any other user it differs, so in both cases no request or
            // analytics is sent.
            String uid = LoginManager.isLoggedIn() ? LoginManager.getUid() : "";
            if (!TextUtils.isEmpty(uid) && uid.equals(video.getUploaderUid())) {
                RequestParams params = RequestParams.createDefault();
                params.addUrlParam("videoid", video.getId());
                params.addUrlParam("uploader_uid", video.getUploaderUid());
                // The boolean is sent as an int, true as 1 and false as 0, and the same value is
                // logged as duet_status below.
                params.addIntParam("duet_switch_status", enabled ? 1 : 0);
                HttpManager.getInstance().postByCacheMode(
                        ApiUrls.buildConfiguredUrl(ApiUrls.ugcUpdateDuetStatusPath),
                        params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {
                            @Override
                            public boolean onData(String data) {
                                try {
                                    if (!TextUtils.isEmpty(data)) {
                                        JSONObject jsonData = new JSONObject(data);
                                        if ("1".equals(jsonData.optString("status"))) {
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            public void onError(HttpException exception) {
                            }
                        });

                Analytics.getInstance().logEvent("ugc_video", "action", "update_duet_status"
                        , "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "duet_status", enabled ? 1 : 0
                        , "refer", VideoDetailState.currentRefer, "abtag", video.extraA, "zipper", video.extraB);
            }
        }
    }

    @Override
    public void destroy() {
        // This is one-way and has no reset, so a destroyed model stays that way even if bindVideo
        // is called again.
        destroyed = true;
    }

}
