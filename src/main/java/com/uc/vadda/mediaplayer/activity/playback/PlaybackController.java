/*
 * Holds the item being played and turns player events into playback statistics. onCreate reads the
 * launching Activity's intent. For video type 6, it takes the URL from the intent data, decodes
 * it, derives a display name and hands the URL to a PlaybackReporter. Listener callbacks then add
 * up played time between position samples, split buffering into seek-related and automatic counts
 * and durations, and pass the totals to the reporter at end or completion. Errors and completion
 * finish the Activity, and the context is cast to Activity throughout, so it must be one.
 */
package com.uc.vadda.mediaplayer.activity.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.vadda.R;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.activity.controller.PositionProvider;
import com.uc.vadda.mediaplayer.activity.playback.stats.PlaybackReporter;
import com.uc.vadda.mediaplayer.network.MediaUtils;
import com.uc.vadda.mediaplayer.network.ToastUtil;

import java.net.URLDecoder;

public class PlaybackController implements PlaybackListener {
    private static final String tag = PlaybackController.class.getSimpleName();
    private PositionProvider controller;
    private Context context;
    private PlaybackReporter stats;
    private String url;
    private String displayName;
    private String sourceType;
    private int resumePosition;
    /**
     * Position where the current stretch of played time began; it is reset by onStart and moved by
     * every seek.
     */
    private long lastPosition;
    /**
     * Sum of absolute position differences across stretches, so a backward jump still adds its
     * distance.
     */
    private long playTime;
    private long autoBufferTime;
    private long autoBufferCount;
    private long manualBufferTime;
    private long manualBufferCount;
    private long bufferStartTime;
    private int videoType = 0;
    /**
     * Target of the last seek, or -1 when no seek is pending; onBufferingEnd clears it.
     */
    private long seekTarget = -1;
    /**
     * 1 when the buffering now in progress was counted as manual, 0 when it was counted as
     * automatic; this picks which time bucket onBufferingEnd adds to.
     */
    private int bufferingManual = 0;

    public PlaybackController(Context context, PositionProvider controller) {
        this.context = context;
        this.controller = controller;
    }

    public PlaybackListener getListener() {
        return this;
    }

    public void onCreate(Bundle savedInstanceState) {
        Logger.logError(tag, "onCreate");
        Intent intent = ((Activity) context).getIntent();
        // Defaults to 0; only type 6 fills in url, displayName and sourceType, so other types
        // leave them null and the reporter logs nothing.
        videoType = intent.getIntExtra("videoType", 0);
        stats = new PlaybackReporter(videoType);
        if (videoType == 6) {
            Uri uri = intent.getData();
            // With no data URI there is nothing to play, so the user sees an error toast and the
            // Activity closes before stats get a URL.
            if (uri == null) {
                ToastUtil.showLongToast(context,
                        R.string.player_play_error);
                if (context != null) {
                    ((Activity) context).finish();
                }
                return;
            }
            String uri_url = uri.toString();
            try {
                // Percent escapes and '+' are decoded, for example "a%20b+c.mp4" becomes "a b
                // c.mp4"; if decoding throws, the raw URI string is kept.
                url = URLDecoder.decode(uri_url);
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    e.printStackTrace();
                }
                url = uri_url;
            }
            sourceType = "external";
            displayName = intent
                    .getStringExtra("displayName");
            if (TextUtils.isEmpty(displayName)) {
                // File or scheme-less URIs take their name from MediaUtils.getFileName, other
                // schemes from the last path segment, and if both give nothing, the decoded URL is
                // used.
                if (uri.getScheme() == null
                        || uri.getScheme().equals("file")) {
                    displayName = MediaUtils.getFileName(uri.toString());
                } else {
                    displayName = uri.getLastPathSegment();
                }
                if (TextUtils.isEmpty(displayName)) {
                    displayName = url;
                }
            }
            try {
                // Decodes any remaining percent escapes in the name, including a name supplied by
                // the caller.
                displayName = Uri.decode(displayName);
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    e.printStackTrace();
                }
            }
            stats.setUrl(url);
        }
    }

    @Override
    public void onPlaybackEnd(int whichEnd) {
        if (stats == null || controller == null) {
            return;
        }
        // For example, lastPosition 10000 and now 25000 add 15000 ms to playTime.
        long now = controller.getCurrentPosition();
        playTime = playTime + Math.abs(now - lastPosition);
        // The current position is passed as both duration and end position, unlike onCompletion,
        // which passes the real duration.
        stats.reportEnd(now, now, whichEnd, playTime, autoBufferTime,
                        autoBufferCount, manualBufferTime, manualBufferCount);

    }

    @Override
    public void onStart() {
        if (stats != null) {
            stats.reportSuccess(0);
        }

        // A nonzero resume position becomes the start of the first stretch; otherwise the player's
        // current position is used, and playTime starts from 0.
        if (resumePosition != 0) {
            lastPosition = resumePosition;
        } else if (controller != null) {
            lastPosition = controller.getCurrentPosition();
        }
        playTime = 0;
    }

    @Override
    public boolean onError(int what, int extra) {
        if (stats == null) {
            return false;
        }
        String errorInfo = "what=" + what + "," + "extra=" + extra;
        stats.reportFail(errorInfo);
        // Clearing stats stops any later end or completion report, and makes a repeated onError
        // return false.
        stats = null;

        ToastUtil.showLongToast(context,
                R.string.player_video_cant_play);
        if (context != null) {
            ((Activity) context).finish();
        }
        return true;
    }

    @Override
    public void onCompletion(long duration) {
        if (stats != null) {
            long now = controller.getCurrentPosition();
            playTime = playTime + Math.abs(now - lastPosition);
            // End type 3 marks natural completion; the stretch up to the final position is added
            // first.
            stats.reportEnd(duration, now, 3, playTime, autoBufferTime,
                            autoBufferCount, manualBufferTime, manualBufferCount);
        }
        if (context != null) {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onPlayStarted() {
    }

    @Override
    public void onPlayPaused() {
    }

    @Override
    public void onSeek(int targetPos, boolean enableTips, boolean isDragging) {
        seekTarget = targetPos;
        // During a drag, the time up to the seek is not added, but lastPosition still moves to the
        // target, so the next sample counts from there.
        if (controller != null && !isDragging) {
            long now = controller.getCurrentPosition();
            playTime = playTime + Math.abs(now - lastPosition);
        }
        lastPosition = targetPos;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public int getIndex() {
        return -1;
    }

    public String getSourceType() {
        return sourceType;
    }

    @Override
    public void setPlayerType(int playerType) {
        if (stats != null) {
            // 2 changes the reported player name.
            stats.setPlayerType(playerType);
        }
    }

    public int getVideoType() {
        return videoType;
    }

    @Override
    public void setResumePosition(int resumePosition) {
        this.resumePosition = resumePosition;
    }

    @Override
    public void onPlayerRebuilt() {
        if (stats != null) {
            stats.reportStart();
        }
    }

    @Override
    public void onPlayerCreated() {
        if (stats != null) {
            stats.reportStart();
        }
    }

    @Override
    public void onBufferingStart() {
        // Wall-clock time, paired with onBufferingEnd to measure how long the stall lasted.
        bufferStartTime = System.currentTimeMillis();
        if (controller != null) {
            long now = controller.getCurrentPosition();
            // For example, with seekTarget 60000: now 58000 passes the second test and is counted
            // as manual; now 70000 fails both tests (55000 ≥ 70000 and 70000 ≤ 65000) and is
            // counted as automatic.
            if (seekTarget != -1 && ((seekTarget - 5000) >= now || now <= (seekTarget + 5000))) {
                manualBufferCount++;
                bufferingManual = 1;
                Logger.logWarning(tag, "onMediaInfoBufferingStart num_manu = " + manualBufferCount);
            } else {
                autoBufferCount++;
                bufferingManual = 0;
                Logger.logWarning(tag, "onMediaInfoBufferingStart num_auto = " + autoBufferCount);
            }
        }
    }

    @Override
    public void onBufferingEnd() {
        // The cost goes to whichever bucket onBufferingStart chose; if the controller was null
        // there, the previous choice is reused.
        long cost = System.currentTimeMillis() - bufferStartTime;
        if (bufferingManual == 0) {
            autoBufferTime += cost;
            Logger.logWarning(tag, "onMediaInfoBufferingEnd tm_auto = " + autoBufferTime);
        } else {
            manualBufferTime += cost;
            Logger.logWarning(tag, "onMediaInfoBufferingEnd tm_manu = " + manualBufferTime);
        }
        // Clearing the seek target makes the next buffering count as automatic unless another seek
        // happens first.
        seekTarget = -1;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stored under the "msec" key.
        outState.putInt("msec", resumePosition);
    }
}
