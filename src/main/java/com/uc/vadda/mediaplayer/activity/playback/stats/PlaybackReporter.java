/*
 * Logs playback analytics for one item, but only for video type 6, each as a "player_external"
 * event whose action is start, succ, end or fail. reportStart sets started and records the start
 * time; reportEnd and reportFail require started and clear it, so only one of them is logged per
 * start. Durations are wall-clock milliseconds since the last reportStart, or 0 if it never ran.
 * The reported player name begins as "native_system" and changes when player type 2 is set.
 */
package com.uc.vadda.mediaplayer.activity.playback.stats;

import com.uc.vadda.common.Analytics;

public class PlaybackReporter {
    private int videoType = 0;
    private long startTime;
    private int playerType = 0;
    private boolean started = false;
    /**
     * Must be set before reportStart to appear in the events; otherwise null is logged.
     */
    private String url;
    private String playerName = "native_system";
    public PlaybackReporter(int videoType) {
        this.videoType = videoType;
    }

    public void reportStart() {
        started = true;
        startTime = System.currentTimeMillis();
        switch (videoType) {
            case 6:
                Analytics.getInstance().logEvent("player_external", "action",
                                                 "start", "url", url, "player", playerName);
                break;
        }
    }

    public void reportEnd(long duration, long now, int whichEnd, long playTime,
                          long autoBufferTime, long autoBufferCount, long manualBufferTime, long manualBufferCount) {
        if (!started) {
            return;
        }
        started = false;
        // For example, a start at 1000 ms and an end at 4500 ms give a duration of 3500.
        long delta = (startTime == 0) ? 0 : (System.currentTimeMillis() - startTime);
        switch (videoType) {
            case 6:
                Analytics.getInstance().logEvent("player_external", "action",
                                                 "end", "url", url, "duration", delta, "player", playerName,
                                                 "end_type", whichEnd, "end_tm", now, "pl_tm", playTime);
                break;
        }
    }

    public void reportFail(String errorInfo) {
        if (!started) {
            return;
        }
        started = false;
        long delta = (startTime == 0) ? 0 : (System.currentTimeMillis() - startTime);
        switch (videoType) {
            case 6:
                Analytics.getInstance().logEvent("player_external", "action",
                                                 "fail", "url", url, "errorinfo", errorInfo, "duration", delta,
                                                 "player", playerName);
                break;
        }
    }

    public void reportSuccess(long delta) {
        // Does not check or clear started, so it can log even after an end or failure, with the
        // time measured from the last start.
        long second = (startTime == 0) ? 0 : (System.currentTimeMillis() - startTime);
        switch (videoType) {
            case 6:
                Analytics.getInstance().logEvent("player_external", "action",
                                                 "succ", "url", url, "player", playerName, "p_t2", second);
                break;
        }
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
        // Any other type leaves the current name unchanged, so once it is switched it never goes
        // back to "native_system".
        if (playerType == 2) {
            playerName = "native_apollo";
        } 
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
