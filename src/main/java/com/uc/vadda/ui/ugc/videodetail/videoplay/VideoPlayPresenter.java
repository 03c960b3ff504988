/*
 * Ties a PlayerView to the screen lifecycle: init prepares the player, start resumes it, stop
 * pauses it, window focus pauses or resumes it, and destroy releases it with the exit type from
 * the PositionProvider. Start and stop also add and remove this presenter's tag in
 * ActivityPresentTracker. Play requests from the view are passed on to the PositionProvider. After
 * destroy both references are null, so the null-guarded methods do nothing.
 */
package com.uc.vadda.ui.ugc.videodetail.videoplay;

import android.os.Bundle;
import android.view.View;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * 视频播放的MVP中的P实现类，主要处理视频播放器在生命周期中处理一些控制逻辑
 */
public class VideoPlayPresenter extends LifecycleComponent implements PlayRequestListener, PlayerHeightProvider {

    private final String TAG = VideoPlayPresenter.class.getSimpleName();
    //播放器抽象定义
    private PlayerView playerView;

    //播放器的位置提供者
    private PositionProvider positionProvider;

    public VideoPlayPresenter(PlayerView playerView) {
        this.playerView = playerView;
        // Registers itself so that the view's play requests reach onPlayRequested.
        this.playerView.setPlayRequestListener(this);
    }

    @Override
    public void onStarted() {
        if (null != playerView) {
            playerView.resume();
        }
        ActivityPresentTracker.getInstance().addPresent(TAG);
    }

    @Override
    public void onInit(Bundle extras) {
        if (null != playerView){
            playerView.prepare();
        }

    }

    @Override
    public void onDestroyed() {
        // setPositionProvider must have been called before destruction, because the exit type is
        // read here without a null check.
        playerView.release(positionProvider.getExitType());
        playerView = null;
        positionProvider = null;
    }

    @Override
    public void onStopped() {
        if (null != playerView) {
            playerView.pause();
        }
        ActivityPresentTracker.getInstance().removePresent(TAG);
    }

    public void setPositionProvider(PositionProvider positionProvider) {
        this.positionProvider = positionProvider;
    }

    public void setArguments(Bundle args) {
        if (null != playerView) {
            playerView.setArguments(args);
        }
    }

    public void bindVideo(UgcVideo video) {
        if (null != playerView) {
            //先绑定数据再prepare
            playerView.bindVideo(video);
            playerView.prepare();
        }
    }

    public void handleWindowFocus(boolean hasFocus) {
        Logger.logTagged(TAG, "onWindowFocusChanged hasFocus=" + hasFocus);
        if (!hasFocus) {
            if (null != playerView) {
                playerView.pause();
            }
        } else {
            if (null != playerView) {
                playerView.resume();
            }
        }
    }

    public View getVideoView(){
        return null != playerView?playerView.getVideoView():null;
    }

    public void stopPlayback() {
        // Does nothing until both a player and a position provider are present.
        if (null != positionProvider && null != playerView) {
            playerView.stopPlayback(positionProvider.getExitType());
        }
    }

    /**
     * 请求播放
     */
    @Override
    public void onPlayRequested() {
        if (null != positionProvider) {
            positionProvider.startPlayback();
        }
    }

    @Override
    public int getViewHeight() {
        // Returns -1 once the player has been released.
        return null == playerView?-1: playerView.getVideoView().getHeight();
    }
}
