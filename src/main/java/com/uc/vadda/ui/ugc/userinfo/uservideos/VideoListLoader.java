/*
 * Fetches one user's video list, either uploaded videos or liked videos depending on tabId, one
 * page at a time. It turns each response into Messages that are delivered to observers through a
 * LiveData-backed channel. loadPage builds the request and schedules both an analytics report and
 * the request itself on the main looper. ResultCallback updates the paging cursor, merges the
 * newest draft into results it treats as cache, and posts numbered messages in a fixed order. The
 * loading and cancelled flags are shared between the callers and the callback: loading throttles
 * loadMore, and cancelled silences message posting while still letting timing be reported.
 */
package com.uc.vadda.ui.ugc.userinfo.uservideos;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.LikedVideoListRequest;
import com.uc.vadda.api.request.UploaderFeedRequest;
import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.userinfo.UserIdentityHelper;
import com.uc.vadda.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoListLoader {
    private String userId;
    private String refer;
    private int tabId;

    /**
     * nextPage starts at 1 and is replaced by result.next after each parsed response; resetPage
     * sets it back to 1. It is sent with each request and logged in reportRequest.
     */
    private int nextPage = 1;
    private RequestTask pendingRequest;
    private boolean cancelled = false;
    /**
     * Set by loadPage and cleared by either callback. Only loadMore checks it, so loadPage calls
     * from refresh or retry can overlap a request still in flight.
     */
    private boolean loading = false;

    /**
     * This is set just before execute, so the durations passed to reportLoad measure from that
     * point to the callback.
     */
    private long lastRequestTime = 0;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private MessageChannel messages = new MessageChannel();

    public VideoListLoader() {
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public MessageChannel getMessages() {
        return messages;
    }

    public boolean isAvailable() {
        return NetworkUtils.isNetworkAvailable();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    /**
     * Skipped while a request is outstanding or the network is down. Type 3 is the
     * "request_list_more" case in reportRequest.
     */
    public void loadMore(String way) {
        if (!loading && isAvailable()) {
            loadPage(3, way);
        }
    }

    public void addObserver(Observer<Message> observer) {
        if (observer != null) {
            getMessages().observe(observer);
        }
    }

    public void removeObserver(Observer<Message> observer) {
        if (observer != null) {
            getMessages().stopObserving(observer);
        }
    }

    public void resetPage() {
        nextPage = 1;
    }

    /**
     * With an empty or null userId, no request is made and what=2 is posted at once. The same code
     * is posted for a null result and for an error.
     */
    public void loadPage(final int type, final String way) {
        if (TextUtils.isEmpty(userId)) {
            getMessages().postWhat(2);

        } else {
            loading = true;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    reportRequest(type, way);
                }
            });
            pendingRequest = createRequest(type, way, new ResultCallback());
            // postAtFrontOfQueue puts execution ahead of the report runnable posted just above,
            // unless that runnable has already run. pendingRequest is read when this runs, not
            // when it was posted.
            getHandler().postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (pendingRequest != null) {
                        lastRequestTime = System.currentTimeMillis();
                        pendingRequest.execute();
                    }
                }
            });
        }
    }

    public RequestTask createRequest(int type, String way, ResultCallback callback) {
        // TAB_VIDEOS selects the uploader feed, and any other tab id selects the liked list. Both
        // requests carry the nextPage value current at the time of this call.
        return tabId == UserVideosPresenter.TAB_VIDEOS ? UploaderFeedRequest.create(type, way, "0".equals(userId) ? "1" : userId, nextPage, getListName(), new ResultCallback()) :
                LikedVideoListRequest.create(type, way, "0".equals(userId) ? "1" : userId, nextPage, getListName(), new ResultCallback());
    }

    public boolean isCurrentUser() {
        return UserIdentityHelper.isCurrentUserId(userId);
    }

    public String getListName() {
        return PageRoutes.PageName.author_video_list.toString();
    }

    /**
     * Adds nothing for the likes tab, nothing unless the logged-in uid equals userId, and nothing
     * for a null or empty draft list. Otherwise it adds only the last draft: with 3 drafts,
     * drafts.get(2).
     */
    public void appendDrafts(List<UgcListItem> list) {
        if (tabId == UserVideosPresenter.TAB_LIKES) {
            return;
        }

        if (LoginManager.isLoggedIn() && LoginManager.getUid().equals(userId)) {
            List<DraftVideoInfo> drafts = ServiceLocator.get(UgcDraftService.class).getDrafts();
            if (drafts != null && drafts.size() > 0) {
                list.add(drafts.get(drafts.size() - 1));
            }
        }
    }

    /**
     * An empty way suppresses logging. Types 0, 1 and 3 each log a distinct action, and any other
     * type logs nothing.
     */
    protected synchronized void reportRequest(int type, String way) {
        if (TextUtils.isEmpty(way)) {
            return;
        }
        switch (type) {
            case 0:
                Analytics.getInstance().logEvent("ugc_video", "action", "request_list_first",
                        "uid", UgcUtils.getLocalUid(), "refer",
                        refer, "next_page_num", nextPage, "way", way);
                return;
            case 1:
                Analytics.getInstance().logEvent("ugc_video", "action", "request_list_refresh",
                        "uid", UgcUtils.getLocalUid(), "refer",
                        refer, "next_page_num", nextPage, "way", way);
                return;
            case 3:
                Analytics.getInstance().logEvent("ugc_video", "action", "request_list_more",
                        "uid", UgcUtils.getLocalUid(), "refer",
                        refer, "next_page_num", nextPage, "way", way);
                return;
        }
    }

    protected synchronized void reportLoad(boolean success, long time) {
        Analytics.getInstance().logEvent("ugc_video", "action", "load_video",
                "uid", userId, "tabid", tabId,
                "time", time, "succ", success ? 1 : 0
        );
    }

    /**
     * There is no way to clear this flag, so once it is set the loader never posts a result
     * message again.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * MutableLiveData.setValue must be called on the main thread and dispatches to observers
     * synchronously. Consecutive posts therefore each reach every observer, in order.
     * observeForever keeps an observer until stopObserving removes it.
     */
    protected static class MessageChannel {
        private MutableLiveData<Message> messages = new MutableLiveData<Message>();

        public void observe(Observer<Message> observer) {
            messages.observeForever(observer);
        }

        public void stopObserving(Observer<Message> observer) {
            messages.removeObserver(observer);
        }

        public void postObject(int what, Object obj) {
            messages.setValue(obtainMessage(what, obj));
        }

        public void postWhat(int what) {
            messages.setValue(obtainMessage(what));
        }

        public void postArg(int what, int arg1) {
            messages.setValue(obtainMessage(what, arg1));
        }

        /**
         * Message.obtain takes a Message from the global pool instead of allocating a new one.
         */
        private static Message obtainMessage(int what, Object obj) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            return msg;
        }

        private static Message obtainMessage(int what) {
            Message msg = Message.obtain();
            msg.what = what;
            return msg;
        }

        private static Message obtainMessage(int what, int arg1) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            return msg;
        }
    }

    /**
     * This is an inner class, not a static one, so it can update the loader's nextPage and loading
     * fields and post on its channel.
     */
    protected class ResultCallback implements RequestTask.ResultListener {
        @Override
        public void onSuccess(RequestTask.ParsedResult result) {
            // loading is cleared before the cancelled check, so a cancelled loader is no longer
            // considered busy.
            loading = false;
            if (!cancelled) {
                if (result != null) {
                    try {
                        int cache = result.cacheHours;
                        List<UgcListItem> items = (List<UgcListItem>) result.data;
                        nextPage = result.next;
                        // A next page of 0 posts what=7 in addition to the data messages below.
                        if (nextPage == 0) {
                            getMessages().postWhat(7);
                        }
                        // cacheHours values 0 and 1 take the cache path. Say cache is 1, there are
                        // 10 items and one draft: what=5 carries 11 items with the draft first,
                        // what=3 is not posted, and what=4 follows 50 ms later. Any other value
                        // posts what=6 with a copy of the items, or nothing if items is null.
                        boolean isCacheMaybeStale = (cache == 0 || cache == 1);
                        if (isCacheMaybeStale) {
                            final List<UgcListItem> cacheData = new ArrayList<>();
                            appendDrafts(cacheData);
                            if (items != null) {
                                cacheData.addAll(items);
                            }
                            getMessages().postObject(5, cacheData);

                            if (cache == 0) {
                                getMessages().postWhat(3);
                            }

                            // The 50 ms delay makes what=4 arrive after the messages posted
                            // synchronously in this callback, including the what=1 below.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getMessages().postWhat(4);
                                }
                            }, 50);
                        } else {
                            if (items != null) {
                                final List<UgcListItem> remoteData = new ArrayList<>();
                                remoteData.addAll(items);
                                getMessages().postObject(6, remoteData);
                            }
                        }

                        // arg1 is 1 when userId belongs to the current user and 0 otherwise.
                        getMessages().postArg(1, isCurrentUser() ? 1 : 0);
                    } catch (Exception ex) {
                        // A failure while unpacking still posts the same current-user flag as the
                        // normal path.
                        getMessages().postArg(1, isCurrentUser() ? 1 : 0);
                    }
                } else {
                    getMessages().postWhat(2);
                }
            }

            // This report runs whether or not the loader was cancelled.
            long duration = System.currentTimeMillis() - lastRequestTime;
            reportLoad(true, duration);
        }

        @Override
        public void onError(Exception e) {
            loading = false;
            if (!cancelled) {
                getMessages().postWhat(2);
            }

            long duration = System.currentTimeMillis() - lastRequestTime;
            reportLoad(false, duration);
        }
    }
}
