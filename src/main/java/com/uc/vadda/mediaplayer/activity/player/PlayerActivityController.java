/*
 * Ties an Activity's lifecycle to a single MediaPlayerCore view. onCreate builds the player, makes
 * it the content view and configures it from the PlaybackInfoProvider, and the other lifecycle
 * methods forward to it. As the player's MediaPlayerCallback, it relays playback events to an
 * optional PlaybackListener, and every listener call is skipped while that listener is null. The
 * restarted and resumed flags, set by onRestart, onResume and onPause, decide in onMediaError
 * whether an error rebuilds the player, ends playback or goes to the listener. The context must be
 * an Activity, because it is cast to one to set the content view and to finish.
 */
package com.uc.vadda.mediaplayer.activity.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.activity.controller.PlaybackInfoProvider;
import com.uc.vadda.mediaplayer.activity.playback.PlaybackListener;
import com.uc.vadda.mediaplayer.core.MediaPlayerCallback;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;
import com.uc.vadda.mediaplayer.mode.VideoInfo;
import com.uc.vadda.mediaplayer.output.Player;
import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerActivityController implements View.OnClickListener, MediaPlayerCallback {

    private String tag = PlayerActivityController.class.getSimpleName();

    private Context context;

    private PlaybackInfoProvider source;
    private MediaPlayerCore player;
    private PlaybackListener callback;

    /**
     * Set by onRestart and cleared by the first onMediaError after it; while it is true, an error
     * may rebuild the player instead of reaching the listener.
     */
    private boolean restarted = false;
    /**
     * True between onResume and onPause; an error that arrives while it is false ends playback
     * with code 1 rather than going to the listener's onError.
     */
    private boolean resumed = false;

    public PlayerActivityController(Context context, PlaybackInfoProvider source) {
        this.context = context;
        this.source = source;
    }

    /**
     * Set this before onCreate so the listener sees the first onPlayerCreated and setPlayerType.
     * Every listener call below is skipped while it is null.
     */
    public void setPlaybackListener(PlaybackListener callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Logger.logError(tag, "onCreate");
        // A new core is made on each onCreate; setupPlayer reads it through the field, so the
        // field must be assigned before that call.
        player = new MediaPlayerCore(context);
        ((Activity) context).setContentView(player);
        setupPlayer();
        if (callback != null) {
            callback.onPlayerCreated();
        }
    }

    /**
     * Configures whatever core the player field holds. It registers this object as callback and
     * click listener, sets the path and titles from source, seeks if needed, reports the start and
     * passes the core type to the listener. It runs from onCreate and from every rebuild.
     */
    private void setupPlayer() {
        Logger.logError(tag, "onCreateMediaPlayer->");

        player.setOnlySystemPlayer(false);
        player.applyScreenType(3);
        player.setMediaPlayerCallback(this);
        player.setOnClickListener(this);

        player.setVPath(source.getUrl());
        player.setTitle(source.getDisplayName());
        player.setSubTitle(source.getSource());
        player.setScreenType(3);

        // seek to last progress
        int duration = source.getResumePosition();
        int offset = source.getPlaybackOffset();
        // Seeks only when the resume position means something: 0 and -1 are skipped, and so is a
        // value equal to the playback offset. For example, resume 45000 with offset 0 seeks to
        // 45000, while resume 0 plays from the start.
        if (duration != 0 && duration != offset && duration != -1) {
            player.seekToUnreported(duration);
        }

        player.reportPlayStart();

        if (callback != null) {
            callback.setPlayerType(player.getCoreType());
        }
    }

    /**
     * Ends playback with code 1 and finishes the Activity only when a player, a listener and a
     * context exist and the panel is not locked; handleBackPressed is evaluated last, so the
     * player sees the key only after the other checks pass, and returning true there keeps the
     * Activity open.
     */
    public void onBackPressed() {
        if (player == null || player.isPanelLocked() || callback == null || context == null
                || player.handleBackPressed()) {
            return;
        }

        callback.onPlaybackEnd(1);
        ((Activity) context).finish();
    }

    /**
     * Activity.onResume()
     */
    public void onResume() {
        Logger.logError(tag, "onResume->");

        resumed = true;

        if (player != null) {
            player.onResume();
        }
    }

    /**
     * Activity.onRestart()
     */
    public void onRestart() {
        Logger.logError(tag, "onRestart->");

        restarted = true;
        // Below API 14, a core of type 0 is thrown away on restart and a fresh one is built. This
        // matches onStop, which destroys that core on those versions; the listener hears
        // onPlayerRebuilt before the new core exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (player != null && player.getCoreType() == 0) {
                if (callback != null) {
                    callback.onPlayerRebuilt();
                }
                player = null;
                player = new MediaPlayerCore(context);
                ((Activity) context).setContentView(player);
                setupPlayer();
            }
        }
    }

    /**
     * Activity.onPause()
     */
    public void onPause() {
        Logger.logError(tag, "onPause->");
        // Clearing this makes any later error go through the end-playback branch of onMediaError.
        resumed = false;
        if (player != null) {
            player.reportPlayStop();
        }
    }

    /**
     * Activity.onStop()
     */
    public void onStop() {
        Logger.logError(tag, "onStop->");

        if (player != null) {
            if (callback != null) {
                // The position is saved before the core is stopped or destroyed, so the listener
                // gets the last position that was played.
                callback.setResumePosition(getCurrentPosition());
            }
            // On pre-14 devices with core type 0, the core is destroyed here rather than stopped,
            // which is why onRestart builds a replacement.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && player.getCoreType() == 0) {
                if (callback != null) {
                    callback.onPlaybackEnd(1);
                }
                player.onDestroy();
            } else {
                player.onStop();
            }
        }
    }

    /**
     * Activity.onDestroy()
     */
    public void onDestroy() {
        if (player != null) {
            player.onDestroy();
        }
    }

    /**
     * Activity.onKeyDown()
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Always returns false, so a caller that uses the result treats the key as not handled.
        return false;
    }

    /**
     * Follows the last screen on or off broadcast; it starts true and gates reportPlayComplete in
     * the state 1 branch.
     */
    private boolean screenOn = true;

    public void onBroadcastReceive(Context context, Intent intent) {

        Logger.logError(tag, "onBroadcastReceive->");

        // Only intents that carry a "state" extra are handled here. Value 0 reports a stop if the
        // player is playing, and 1 reports completion only when the core's state is 4 and the
        // screen is on. A non-int value reads as -1 and matches neither.
        if (intent != null && intent.hasExtra("state")) {
            int state = intent.getIntExtra("state", -1);
            if (state == 0) {
                if (player != null && player.isPlaying()) {
                    player.reportPlayStop();
                }
            } else if (player != null && state == 1 && player.getCurrState() == 4) {
                if (player != null && screenOn) {
                    player.reportPlayComplete();
                }
            }
        }

        // screen state
        if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;

            if (player != null && player.isPlaying()) {
                player.reportPlayStop();
            }
        } else if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and it passes through the same checks as the system
        // back key.
        if (v.getId() == R.id.back_btn) {
            Logger.logError(tag, "onClick back_btn->");
            onBackPressed();
        }
    }

    /**
     * The statistics and query hooks answer with fixed defaults: false, 0, 0 and null.
     */
    @Override
    public boolean uploadStatistics(HashMap<String, String> statistics) {
        return false;
    }

    @Override
    public int queryInt(int key, String option) {
        return 0;
    }

    @Override
    public float queryFloat(int key, String option) {
        return 0;
    }

    @Override
    public String queryString(int key, String option) {
        return null;
    }

    public int getCurrentPosition() {
        // Returns -1 when no player exists yet, for example before onCreate.
        return player != null ? player.getCurrentPosition() : -1;
    }

    @Override
    public void onSurfaceReady() {

    }

    @Override
    public int getVideoType() {
        // Returns -1 when no source was given.
        return source != null ? source.getVideoType() : -1;
    }

    @Override
    public int getVideoId() {
        return 0;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (player != null) {
            player.applyConfiguration(newConfig);
        }
    }

    @Override
    public boolean isLiveStream() {
        return true;
    }

    @Override
    public void onVideoSizeChanged(int op, int param) {
        // Only op 4353 is acted on: it ends playback with code 2 and finishes the Activity, and
        // every other op is ignored.
        if (op == 4353) {
            exitWithResult(2);
        }
    }

    private void exitWithResult(int result) {
        if (callback != null) {
            callback.onPlaybackEnd(result);
        }

        if (context != null) {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onBufferingStart() {
        if (callback != null) {
            callback.onBufferingStart();
        }
    }

    @Override
    public void onBufferingEnd() {
        if (callback != null) {
            callback.onBufferingEnd();
        }
    }

    @Override
    public void onLongBuffering() {

    }

    @Override
    public void onRenderingStart() {

    }

    @Override
    public void onBufferingUpdate(int percent) {

    }

    @Override
    public ArrayList<VideoInfo> getVideoList() {
        return null;
    }

    @Override
    public String getFileTitle() {
        return null;
    }

    @Override
    public int getQuality() {
        return 0;
    }

    @Override
    public void onSeekRequested(int target, boolean playing, boolean resume) {
        Logger.logError(tag, "onSeekTo mesc = " + target + " status" + playing);
        if (callback != null) {
            callback.onSeek(target, playing, resume);
        }
    }

    @Override
    public void onPlayStarted() {
        Logger.logError(tag, "onVideoPlay");

        if (callback != null) {
            callback.onPlayStarted();
        }
    }

    @Override
    public void onPlayPaused() {
        Logger.logError(tag, "onVideoPause");
        if (callback != null) {
            callback.onPlayPaused();
        }
    }

    @Override
    public void onSeekComplete(Player mediaPlayer) {

    }

    @Override
    public void onMediaCompletion(Player player) {
        Logger.logError(tag, "onCompletion");
        if (callback != null) {
            // Completion is passed on with a fixed 0L argument.
            callback.onCompletion(0L);
        }
    }

    @Override
    public void onMediaPrepared(Player player) {
        Logger.logError(tag, "onPrepared");
        if (callback != null) {
            // Media preparation is reported to the listener as onStart.
            callback.onStart();
        }
    }

    /**
     * Picks one branch by lifecycle state. After a restart, with API 14+ and core type 0, playback
     * ends and the core is replaced. When the Activity is not resumed, playback ends with code 1.
     * Otherwise the listener decides. With no listener the error counts as handled (true).
     */
    @Override
    public boolean onMediaError(Player mediaPlayer, int what, int extra) {
        Logger.logError(tag, "onError");

        boolean handled = true;
        if (restarted) {
            if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && player.getCoreType() == 0) {

                if (callback != null) {
                    callback.onPlaybackEnd(1);
                }

                // The old core is destroyed before the field is replaced and a new core becomes
                // the content view.
                player.onDestroy();
                player = null;

                player = new MediaPlayerCore(context);
                ((Activity) context).setContentView(player);
                setupPlayer();

                if (callback != null) {
                    // The listener is told only after setupPlayer has already sent it the new core
                    // type.
                    callback.onPlayerRebuilt();
                }
            }
            // Cleared even when no rebuild took place, so only the first error after a restart
            // takes this branch.
            restarted = false;
        } else if (!resumed) {
            if (callback != null) {
                callback.onPlaybackEnd(1);
            }
        } else if (callback != null) {
            handled = callback.onError(what, extra);
        }
        return handled;
    }
}
