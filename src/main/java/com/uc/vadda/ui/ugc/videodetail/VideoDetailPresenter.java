/*
 * Runs the video detail page. It owns the comment, playback and interaction sub-presenters, links
 * them to one another and to itself, and places the player and interaction views as headers of the
 * recycler view's adapter. Every LifecycleComponent callback passes on to all three sub-presenters
 * in the same order: comment, play, then interaction. In list mode the video passed in is bound at
 * once and later refreshed with fields from VideoDataLoader; in single-detail mode nothing is
 * bound until the loaded video arrives. exitType records how the page was left and is logged on
 * destroy, and GestureHelper turns horizontal swipes into opening the author page or closing the
 * screen.
 */
package com.uc.vadda.ui.ugc.videodetail;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.parallaxbacklayout.ParallaxHelper;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.comment.CommentEvent;
import com.uc.vadda.ui.ugc.comment.treecomment.TreeCommentAdapter;
import com.uc.vadda.ui.ugc.videodetail.comment.InputCallback;
import com.uc.vadda.ui.ugc.videodetail.comment.VideoCommentPresenter;
import com.uc.vadda.ui.ugc.videodetail.interaction.InteractionCallbacks;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoInteractionModel;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoInteractionPresenter;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoInteractionPresenter2;
import com.uc.vadda.ui.ugc.videodetail.videoplay.PositionProvider;
import com.uc.vadda.ui.ugc.videodetail.videoplay.VideoPlayPresenter;
import com.uc.vadda.ui.ugc.videodetail.videoplay.VideoPlayerView;

import java.util.List;

public class VideoDetailPresenter extends LifecycleComponent
        implements VideoDataLoader.VideoDataListener, InteractionCallbacks, PositionProvider {

    // how the page is left, reported with the close event
    private int exitType = 3;

    private Activity activity;
    private VideoDetailActivity.VideoDetailParams params;
    private UgcVideo videoInfo;
    private InputCallback dataLoader;

    private VideoCommentPresenter commentPresenter;
    private VideoPlayPresenter videoPlayPresenter;
    private VideoInteractionPresenter interactionPresenter;

    private GestureHelper gestureHelper;

    public VideoDetailPresenter(Activity activity, VideoDetailActivity.VideoDetailParams params, int videoDataPosition, UgcVideo videoInfo) {
        this.activity = activity;
        this.params = params;
        this.videoInfo = videoInfo;

        // The comment presenter controls the player, and the player asks this presenter for
        // positions through PositionProvider.
        commentPresenter = new VideoCommentPresenter(activity, params);
        videoPlayPresenter = new VideoPlayPresenter(new VideoPlayerView(activity));
        commentPresenter.setPlayer(videoPlayPresenter);
        videoPlayPresenter.setPositionProvider(this);

        interactionPresenter = new VideoInteractionPresenter(activity, new VideoInteractionModel(),
                new VideoInteractionPresenter2(activity));
        interactionPresenter.setListener(this);
        // Comment events go to the interaction presenter, whose callbacks go back to this object.
        commentPresenter.setListener(interactionPresenter);

        gestureHelper = new GestureHelper();

        Bundle bundle = new Bundle();
        bundle.putString("refer", this.params.refer);
        // These keys match the activity's extras, so the player reads the same refer, position and
        // image width.
        bundle.putInt("video_data_positon", videoDataPosition);
        bundle.putInt("video_img_width", this.params.videoImgWidth);
        videoPlayPresenter.setArguments(bundle);

        // The activity's layout must already contain this view, and its adapter must be set.
        // Otherwise the headers cannot be added.
        VideoDetailRecyclerView recyclerView = (VideoDetailRecyclerView) activity.findViewById(R.id.video_detail_recyclerview_id);
        TreeCommentAdapter adapter = recyclerView.getAdapter();

        FrameLayout videoContainer = (FrameLayout) videoPlayPresenter.getVideoView();
        // The primary interaction view overlays the player inside the player's FrameLayout. The
        // container becomes header 0 and the secondary view header 1.
        videoContainer.addView((FrameLayout) interactionPresenter.getPrimaryView());

        adapter.addHeaderView(videoContainer);
        adapter.addHeaderView(interactionPresenter.getSecondaryView());
        adapter.notifyDataSetChanged();

        String videoId = null;
        // List mode binds the passed-in video and starts loading comments at once. A null video
        // binds null and starts no detail load.
        if (!this.params.singleDetailMode) {
            videoPlayPresenter.bindVideo(videoInfo);
            interactionPresenter.bindVideo(videoInfo);
            commentPresenter.bindVideoInfo(videoInfo);
            commentPresenter.loadComments();

            if (this.videoInfo != null) {
                videoId = this.videoInfo.getId();
            }
        } else {
            videoId = this.params.singleDetailVideoId;
        }

        // A detail load starts only when there is an id. In single-detail mode with no id, no
        // video is ever bound.
        if (!TextUtils.isEmpty(videoId)) {
            dataLoader = new VideoDataLoader(activity, this);
            dataLoader.load(videoId);
        }
    }

    public void onWindowFocus(boolean hasFocus) {
        videoPlayPresenter.handleWindowFocus(hasFocus);
    }

    public boolean handleBackPressed() {
        // exitType becomes 2 whether or not the back key ends up consumed.
        exitType = 2;
        return commentPresenter.hideEmojiPanelIfShown();
    }

    public void openAuthorPage() {
        Analytics.getInstance().logEvent("video_detail_to_author", "type", 2);
        if (null != interactionPresenter) {
            interactionPresenter.onAvatarClick();
        }
    }

    public void recordClose() {
        // Logs the close event now with type 4. onDestroyed later logs the close event again with
        // the same value.
        exitType = 4;
        Analytics.getInstance().logEvent("video_detail_close", "type", exitType);
    }

    public boolean handleTouch(MotionEvent event) {
        return gestureHelper.handleSwipe(event);
    }

    @Override
    public void onStarted() {
        commentPresenter.start();
        videoPlayPresenter.start();
        interactionPresenter.start();

        // Marks this page as present while it is started. onStopped removes the mark.
        ActivityPresentTracker.getInstance().addPresent("VideoDetailPresenter");
    }

    @Override
    public void onInit(Bundle savedState) {
        commentPresenter.create(savedState);
        videoPlayPresenter.create(savedState);
        interactionPresenter.create(savedState);
    }

    @Override
    public void onDestroyed() {
        // Logs the last recorded way of leaving: 1 after onBackClick, 2 after back, 4 after a swipe
        // close, otherwise the initial 3.
        Analytics.getInstance().logEvent("video_detail_close", "type", exitType);

        if (dataLoader != null) {
            // Cancelling the loader drops any result that arrives after destroy.
            dataLoader.cancel();
        }

        commentPresenter.destroy();
        videoPlayPresenter.destroy();
        interactionPresenter.destroy();
    }

    public void stopPlayback() {
        videoPlayPresenter.stopPlayback();
    }

    @Override
    public void onStopped() {
        commentPresenter.stop();
        videoPlayPresenter.stop();
        interactionPresenter.stop();

        ActivityPresentTracker.getInstance().removePresent("VideoDetailPresenter");
    }

    @Override
    public void onBackClick() {
        exitType = 1;
    }

    @Override
    public void onCommentClick() {
        if (commentPresenter != null) {
            commentPresenter.toggleInputPanel();
        }
    }

    @Override
    public int getExitType() {
        return exitType;
    }

    @Override
    public void startPlayback() {
        if (null != interactionPresenter) {
            interactionPresenter.onPlaybackStarted();
        }
    }

    @Override
    public void onVideoLoaded(UgcVideo video) {
        // Single-detail mode replaces videoInfo with the loaded object, binds it to all three
        // sub-presenters and then loads comments.
        if (params.singleDetailMode) {
            videoInfo = video;
            videoPlayPresenter.bindVideo(videoInfo);
            interactionPresenter.bindVideo(videoInfo);
            interactionPresenter.refreshVideo(videoInfo);
            commentPresenter.bindVideoInfo(videoInfo);
            commentPresenter.loadComments();
        } else {
            // List mode copies the fresh fields onto the existing instance that the sub-presenters
            // were bound to, and then refreshes only the interaction views. This path runs only
            // when videoInfo was non-null, because only then did a load start.
            videoInfo.setLikeFlag(video.getLikeFlag());
            videoInfo.setFollowFlag(video.getFollowFlag());
            videoInfo.setCommentNum(video.getCommentNum());
            videoInfo.setComments(video.getComments());
            videoInfo.setRelatedVideos(video.getRelatedVideos());
            videoInfo.setPopularVideos(video.getPopularVideos());
            videoInfo.setMergeStatus(video.getMergeStatus());
            videoInfo.setMergeVideoId(video.getMergeVideoId());
            videoInfo.setMergeVideoUid(video.getMergeVideoUid());
            videoInfo.setMergeVideoUrl(video.getMergeVideoUrl());
            videoInfo.setMergeStatusMsg(video.getMergeStatusMsg());
            videoInfo.setMediaItem(video.getMediaItem());
            interactionPresenter.refreshVideo(videoInfo);
        }
    }

    public void onFollowEvent(UGCFollowEvent event) {
        if (commentPresenter != null) {
            commentPresenter.onFollowChanged(event);
        }
    }

    public void onVideoEvent(UgcVideoEvent event) {
        List<UgcVideo> videos = event.getVideos();
        // Message 0 syncs like counts into the current video, and message 6 handles a deletion.
        // Any other message is ignored.
        switch (event.getMsg()) {
        case 0: {
            UgcUtils.syncLikeCount(videoInfo, videos);
            break;
        }
        case 6: {
            handleVideoDeleted(event);
            break;
        }
        }
    }

    private void handleVideoDeleted(UgcVideoEvent event) {
        if (activity == null) {
            return;
        }

        List<UgcVideo> videos = event.getVideos();
        if (videos != null && !videos.isEmpty()) {
            UgcVideo video = videos.get(0);
            String id = video == null ? null : video.getId();
            // The screen closes only when the first video in the event has a non-empty id equal to
            // the current video's id.
            if (!TextUtils.isEmpty(id) && videoInfo != null && id.equals(videoInfo.getId())) {
                activity.finish();
            }
        }
    }

    public void onCommentEvent(CommentEvent event) {
        commentPresenter.onCommentEvent(event);
    }

    /**
     * Tracks one swipe at a time. Each ACTION_DOWN re-arms tracking, and the first swipe that
     * fires disarms it until the next down.
     */
    private class GestureHelper {
        private long downTime;
        private boolean tracking;
        private float downX = 0;
        private float downY = 0;
        /**
         * 120 is replaced by a dimension resource in the constructor.
         */
        private int flingDistance = 120;

        public GestureHelper() {
            flingDistance = activity.getResources().getDimensionPixelSize(R.dimen.video_detail_fling_left_distance);
        }

        public boolean handleSwipe(MotionEvent event) {
            boolean consumed = false;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                tracking = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A leftward move opens the author page when the move is at least flingDistance
                // and the vertical drift is under 20% of the horizontal. With a flingDistance of
                // 120, a move 150px left with 25px drift passes, since 25 < 30. It never fires
                // when the page was opened from the author video list, and the move is never
                // consumed.
                if (tracking && downX - event.getX() >= flingDistance
                        && Math.abs(downY - event.getY()) < Math.abs(event.getX() - downX) * 0.2
                        && !params.refer.equals(PageRoutes.PageName.author_video_list.toString())) {
                    tracking = false;
                    openAuthorPage();
                }
                break;
            // On release, a rightward swipe of at least flingDistance with vertical drift under
            // 0.577 of the horizontal (within about 30 degrees) closes the screen. For example,
            // 200px right with 100px drift passes, since 100 < 115.4.
            case MotionEvent.ACTION_UP:
                // the interval between ACTION_DOWN and ACTION_UP should be
                // shorter than 300 milliseconds.
                if (tracking && event.getX() - downX >= flingDistance
                        && Math.abs(downY - event.getY()) < Math.abs(event.getX() - downX) * 0.577
                        && (System.currentTimeMillis() - downTime) < 300) {
                    tracking = false;
                    // Without a parallax back layout nothing closes, but the release is still
                    // consumed.
                    if (ParallaxHelper.getParallaxBackLayout(activity) != null) {
                        recordClose();
                        ParallaxHelper.getParallaxBackLayout(activity).scrollToFinishActivity(200);
                    }

                    // A consumed release is not passed on to the views, so a row under the finger
                    // does not receive it.
                    consumed = true;
                }
                break;
            }

            return consumed;
        }
    }
}
