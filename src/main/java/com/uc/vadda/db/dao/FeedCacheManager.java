/*
 * Caches feed responses for quick display. The newest recommended-feed response is kept in memory,
 * and the last stored raw response for each scene is kept in the private "feed_cache"
 * SharedPreferences. loadFeed and loadDiscover read a scene's string, parse it with the matching
 * parser and report to the listener on the calling thread.
 */
package com.uc.vadda.db.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.discover.DiscoverFeedRequest;

/**
 * Keeps the last good server answer of each feed page (by scene: UGCVideoFeed, UGCVideoFollow,
 * UGCVideoDiscover) so a page can show it before the network answers. The recommended feed's
 * latest answer waits in memory until the page saves it with replaceFeed.
 */
public class FeedCacheManager {
    private static final String PREFS = "feed_cache";
    private static FeedCacheManager instance;
    /**
     * Never null, because the setter stores "" for null; readers can therefore test for an empty
     * string.
     */
    private String latestFeedResponse = "";

    public static synchronized FeedCacheManager getInstance() {
        if (instance == null) {
            instance = new FeedCacheManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return BaseApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getLatestFeedResponse() {
        return latestFeedResponse;
    }

    public void setLatestFeedResponse(String response) {
        this.latestFeedResponse = response == null ? "" : response;
    }

    /**
     * Stores the raw answer for the scene; type tells which kind of page wrote it.
     */
    public void replaceFeed(String sceneName, int type, String response) {
        // For scene "UGCVideoFeed" this writes the keys "UGCVideoFeed" and "UGCVideoFeed.type".
        // apply writes them to disk asynchronously, while the in-memory preferences see them at
        // once.
        prefs().edit().putString(sceneName, response).putInt(sceneName + ".type", type).apply();
    }

    public void deleteByScene(String sceneName) {
        prefs().edit().remove(sceneName).remove(sceneName + ".type").apply();
    }

    /**
     * Hands the stored feed page to the listener as a FeedState result, null when nothing is kept.
     */
    public void loadFeed(String sceneName, ResultListener listener) {
        String response = prefs().getString(sceneName, null);
        // Parse failures go to onError, and so does any exception thrown by the listener's own
        // onSuccess, since that call sits inside the try.
        try {
            listener.onSuccess(response == null ? null : UgcUtils.parseFeedPage(response));
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * Same as loadFeed for the discover page, whose answer holds sections.
     */
    public void loadDiscover(String sceneName, ResultListener listener) {
        String response = prefs().getString(sceneName, null);
        try {
            listener.onSuccess(response == null ? null : DiscoverFeedRequest.parseFeed(response));
        } catch (Exception e) {
            listener.onError(e);
        }
    }
}
