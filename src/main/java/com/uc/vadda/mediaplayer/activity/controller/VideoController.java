/*
 * Connects the host's lifecycle calls to two collaborators: a player controller that drives
 * playback, and a playback controller that holds the item's info and records statistics. The
 * constructor registers the playback controller as the player's listener, so player events flow
 * into it. VideoController itself is passed to both controllers as their position and info source,
 * so each reads the other's state through it. onCreate runs the playback controller first, so the
 * URL, name and type parsed from the intent are already set when the player controller's onCreate
 * may read them. Most lifecycle calls go only to the player controller; saved state goes only to
 * the playback controller.
 */
package com.uc.vadda.mediaplayer.activity.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.activity.player.PlayerActivityController;
import com.uc.vadda.mediaplayer.activity.playback.PlaybackController;

public class VideoController implements PositionProvider,
        PlaybackInfoProvider {
    private static final String tag = VideoController.class.getSimpleName();
    private PlayerActivityController playerController;
    private PlaybackController playbackState;
    private Context context;

    public VideoController(Context ctx) {
        Logger.logError(tag, "VideoController");
        this.context = ctx;
        // The player controller receives this object before playbackState is assigned, so any info
        // getter it calls during construction hits the null guards and gets null or -1.
        playerController = new PlayerActivityController(ctx, this);
        playbackState = new PlaybackController(context, this);
        // Player events such as start, seek, buffering, error and completion reach
        // PlaybackController only through this listener link.
        playerController.setPlaybackListener(playbackState.getListener());
    }

    public void onCreate(Bundle savedInstanceState) {
        Logger.logError(tag, "onCreate");
        // Must precede playerController.onCreate so the intent has been parsed into URL, display
        // name and video type first.
        playbackState.onCreate(savedInstanceState);
        playerController.onCreate(savedInstanceState);
    }

    public void onBackPressed() {
        if (playerController != null) {
            playerController.onBackPressed();
        }
    }

    public void onResume() {
        Logger.logError(tag, "onResume->");
        if (playerController != null) {
            playerController.onResume();
        }
    }

    public void onStart() {
        Logger.logError(tag, "onStart->");
    }

    public void onRestart() {
        Logger.logError(tag, "onRestart->");
        if (playerController != null) {
            playerController.onRestart();
        }
    }

    public void onPause() {
        Logger.logError(tag, "onPause->");
        if (playerController != null) {
            playerController.onPause();
        }
    }

    public void onStop() {
        Logger.logError(tag, "onStop->");
        if (playerController != null) {
            playerController.onStop();
        }
    }

    public void onDestroy() {
        Logger.logError(tag, "onDestroy");
        if (playerController != null) {
            playerController.onDestroy();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (playerController != null) {
            playerController.onKeyDown(keyCode, event);
        }
        // Always reports the key as not consumed, even after forwarding it, so the host still
        // applies its own default handling.
        return false;
    }

    @Override
    public String getUrl() {
        return playbackState != null ? playbackState.getUrl() : null;
    }

    @Override
    public String getDisplayName() {
        return playbackState != null ? playbackState.getDisplayName() : null;
    }

    @Override
    public int getResumePosition() {
        // -1 is returned only while no playback controller exists; otherwise it is the stored
        // resume position, which defaults to 0.
        return playbackState != null ? playbackState.getResumePosition() : -1;
    }

    @Override
    public int getPlaybackOffset() {
        // PlaybackController.getIndex always returns -1, so the offset is -1 in every case.
        return playbackState != null ? playbackState.getIndex() : -1;
    }

    public void onBroadcastReceive(Context receiverContext, Intent intent) {
        if (playerController != null) {
            playerController.onBroadcastReceive(receiverContext, intent);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Returns -1L when there is no player controller, which PlaybackController then uses as a
        // position in its played-time sums.
        return playerController != null ? playerController
                .getCurrentPosition() : -1L;
    }

    @Override
    public String getSource() {
        return playbackState != null ? playbackState.getSourceType() : null;
    }

    @Override
    public int getVideoType() {
        return playbackState != null ? playbackState.getVideoType() : -1;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (playerController != null) {
            playerController.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Only the resume position is saved; the player controller holds no saved state here.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (playbackState != null) {
            playbackState.onSaveInstanceState(outState);
        }
    }
}
