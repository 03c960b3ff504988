/*
 * Loads pages of the video feed for any number of scenes through one process-wide loader,
 * remembering for each scene the next page to request and the ids of the last page loaded.
 * requestFeed resets the scene to page 1 unless the way is scroll_to_bottom, then sends either an
 * indexed or a plain request. On reply it stores the returned next page, sets the task's status
 * and finished flag, records video ids, and hands the videos and task to every registered
 * LoadListener. Plain requests carry the recorded ids as a comma-separated string.
 */
package com.ucweb.vmate.task;

import android.text.TextUtils;

import com.uc.vadda.api.request.FollowedVideoListRequest;
import com.uc.vadda.api.request.VideoFeedRequest;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UgcFeedLoader extends ObserverList<UgcFeedLoader.LoadListener> {
    private static UgcFeedLoader instance = null;
    /**
     * Used as a set of ids; the values are always empty strings.
     */
    private Map<String, String> seenIds = new HashMap();
    private int page = 1;
    /**
     * Next page to request per scene; scenes that are absent read as page 1.
     */
    private Map<String, Integer> scenePages = new HashMap();

    public interface LoadListener {
        void onLoaded(List<UgcVideo> list, Task task);
    }

    private UgcFeedLoader() {
    }

    public static UgcFeedLoader getInstance() {
        // Created lazily on first call; the second null check inside the lock keeps two racing
        // callers from creating two instances.
        if (instance == null) {
            synchronized (UgcFeedLoader.class) {
                if (instance == null) {
                    instance = new UgcFeedLoader();
                }
            }
        }
        return instance;
    }

    public void removeSeenId(String id) {
        this.seenIds.remove(id);
    }

    public void resetScene(String scene) {
        setScenePage(scene, 1);
    }

    public void requestFeed(final Task task) {
        // Any way other than scroll_to_bottom starts over: with a stored page of 4, a pull
        // requests page 1, while scroll_to_bottom requests page 4.
        if (!"scroll_to_bottom".equals(task.getWay())) {
            resetScene(task.getScene());
        }
        ResultListener resultListener = new ResultListener() {
            // Starts as an empty list, so on failure the listeners receive this list rather than
            // null.
            List<UgcVideo> videos = new ArrayList();

            @Override
            public void onSuccess(ParsedResult result) {
                if (result != null) {
                    try {
                        task.setStatus(2);
                        // The page returned by the server becomes the page of the next request for
                        // this scene; next 3 means the following call asks for page 3.
                        UgcFeedLoader.this.setScenePage(task.getScene(), result.next);
                        if (result.next == 0) {
                            task.setFinished(false);
                        } else {
                            task.setFinished(true);
                        }
                        FeedState feedState = (FeedState) result.data;
                        if (feedState != null) {
                            this.videos = feedState.getVideos();
                            UgcFeedLoader.this.recordSeenIds(this.videos);
                        }
                    } catch (Exception e) {
                        task.setStatus(3);
                        task.setMessage("exception");
                    }
                } else {
                    task.setStatus(3);
                    task.setMessage("response null");
                }
                // Listeners are told on success and on failure alike.
                UgcFeedLoader.this.notifyListeners(this.videos, task);
            }

            @Override
            public void onError(Exception e) {
                task.setStatus(3);
                String message = "";
                if (e != null) {
                    message = e.getMessage();
                }
                task.setMessage(message);
                UgcFeedLoader.this.notifyListeners(this.videos, task);
            }
        };
        // Indexed tasks go through the indexed request, which takes the index in place of the seen
        // ids.
        if (task instanceof IndexedTask) {
            createCachedRequest(0, task.getWay(), getScenePage(task.getScene()), ((IndexedTask) task).getIndex(), task.getScene(), resultListener).execute();
            return;
        }
        createRequest(0, task.getWay(), getScenePage(task.getScene()), resultListener, task.getScene(), joinSeenIds()).execute();
    }

    VideoFeedRequest createRequest(int refreshType, String way, int page, ResultListener resultListener, String scene, String seenIds) {
        return VideoFeedRequest.create(refreshType, way, page, resultListener, scene, seenIds);
    }

    FollowedVideoListRequest createCachedRequest(int refreshType, String way, int page, int index, String scene, ResultListener resultListener) {
        return FollowedVideoListRequest.create(refreshType, way, page, index, scene, resultListener);
    }

    void notifyListeners(List<UgcVideo> videos, Task task) {
        synchronized (this.observers) {
            // Walking backwards lets a listener remove itself inside onLoaded: the lock is
            // reentrant for the same thread, and removing index i leaves all lower indices in
            // place.
            for (int i = this.observers.size() - 1; i >= 0; i--) {
                this.observers.get(i).onLoaded(videos, task);
            }
        }
    }

    public int getScenePage(String scene) {
        int retPage = 1;
        // A null or empty scene, or one never stored, gives 1; with {"popular": 3}, "popular"
        // gives 3.
        if (!(TextUtils.isEmpty(scene) || this.scenePages.get(scene) == null)) {
            retPage = this.scenePages.get(scene);
        }
        return retPage;
    }

    public void setScenePage(String scene, int page) {
        // Empty scenes are not stored, so their page stays 1.
        if (!TextUtils.isEmpty(scene)) {
            this.scenePages.put(scene, page);
        }
    }

    // Comma-separated list of the ids of the last loaded page
    public String joinSeenIds() {
        // Order follows HashMap iteration, not load order: ids a and b give "a,b" or "b,a", and no
        // ids give an empty string.
        String seenIdsStr = "";
        if (!this.seenIds.isEmpty()) {
            Iterator<String> iterator = this.seenIds.keySet().iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                if (iterator.hasNext()) {
                    seenIdsStr = seenIdsStr + id + ",";
                } else {
                    seenIdsStr = seenIdsStr + id;
                }
            }
        }
        return seenIdsStr;
    }

    public void clearSeenIds() {
        this.seenIds.clear();
    }

    private void recordSeenIds(List<UgcVideo> videos) {
        if (videos != null) {
            int size = videos.size();
            // Each new page replaces the previous ids, while a null list keeps them; null videos
            // and empty ids are skipped.
            this.seenIds.clear();
            for (int i = 0; i < size; i++) {
                UgcVideo video = videos.get(i);
                if (!(video == null || TextUtils.isEmpty(video.getId()))) {
                    this.seenIds.put(video.getId(), "");
                }
            }
        }
    }
}
