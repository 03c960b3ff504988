/*
 * Builds the video tabs on a user's profile page and connects each tab's list fragment to its own
 * VideoListLoader. load() creates a videos tab for every user, and a likes tab only when the
 * profile belongs to the signed-in user. It hands the fragments to VideoTabsView, then starts each
 * tab's first page load. Each loader reports results as Messages, and a per-tab Observer forwards
 * them to that tab's fragment. Refresh, scroll-to-bottom, retry and draft collection all go
 * through the tabs map. onDestroyed detaches the observers and cancels the loaders.
 */
package com.uc.vadda.ui.ugc.userinfo.uservideos;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.userinfo.UserIdentityHelper;

import java.util.ArrayList;
import java.util.List;

public class UserVideosPresenter extends LifecycleComponent {
    public static final int TAB_VIDEOS = 0;
    public static final int TAB_LIKES = 1;

    private VideoTabsView view = null;

    /**
     * Keys are TAB_VIDEOS and TAB_LIKES, and SparseArray keeps its keys sorted. After setupTabs,
     * valueAt(0) is therefore the videos tab and valueAt(1), if present, is the likes tab.
     */
    private SparseArray<PresenterTab> tabs = new SparseArray<>();

    private String userId;
    private String refer;

    public UserVideosPresenter(VideoTabsView view, String uid, String refer) {
        this.userId = uid;
        this.refer = refer;
        this.view = view;
    }

    public SparseArray<PresenterTab> getTabs() {
        return tabs;
    }

    public boolean isCurrentUser(String userId) {
        return UserIdentityHelper.isCurrentUserId(userId);
    }

    /**
     * The handler and loader are obtained only through these public factory methods, so a subclass
     * can substitute its own.
     */
    public Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public VideoListLoader createLoader() {
        return new VideoListLoader();
    }

    private void setupTabs(VideoTabsView view, final String userId,
                           final String refer) {
        // Clearing first means a second call to load rebuilds the tab set from scratch.
        getTabs().clear();
        getTabs().put(TAB_VIDEOS, createTab(userId, refer, TAB_VIDEOS));
        if (isCurrentUser(userId)) {
            getTabs().put(TAB_LIKES, createTab(userId, refer, TAB_LIKES));
        }

        // When load runs on the main thread, each first load is posted rather than called. It then
        // runs only after setupTabs returns, which is after bindVideos below has attached the
        // fragments.
        final Handler handler = createHandler();

        final List<UserVideoFragment> videos = new ArrayList<>();
        int size = getTabs().size();
        for (int index = 0; index < size; ++index) {
            final PresenterTab tab = getTabs().valueAt(index);
            videos.add(tab.videos);
            // 各Tab独立加载
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tab.loader.loadPage(0, "normal");
                }
            });
        }

        view.bindVideos(videos);
    }

    private PresenterTab createTab(String userId, String refer, int tabId) {
        PresenterTab tab = new PresenterTab();
        // The fragment gets this presenter and the tab id so it can call back with its own tab.
        tab.videos = UserVideoFragment.newInstance(this, tabId, refer);

        VideoListLoader loader = createLoader();
        loader.setUserId(userId);
        loader.setRefer(refer);
        loader.setTabId(tabId);
        tab.loader = loader;

        // Every Message the loader posts reaches this tab's fragment. The instance is kept in the
        // tab so onDestroyed can remove this exact observer.
        tab.observer = new Observer<Message>() {
            @Override
            public void onChanged(Message message) {
                tab.videos.handleMessage(message);
            }
        };

        tab.loader.addObserver(tab.observer);
        return tab;
    }

    @Override
    public void onDestroyed() {
        // The loader's channel uses observeForever, so its observers stay registered until removed
        // here. cancel then stops any in-flight response from posting further messages.
        int size = getTabs().size();
        for (int index = 0; index < size; ++index) {
            PresenterTab tab = getTabs().valueAt(index);
            tab.loader.removeObserver(tab.observer);
            tab.loader.cancel();
        }
        ActivityPresentTracker.getInstance().removePresent("UserVideosPresenter");
    }

    @Override
    public void onInit(Bundle savedState) {

    }

    public void load() {
        setupTabs(view, userId, refer);
    }

    /**
     * Each tab returns to page 1 and re-enables load-more before requesting again. Type 0 is
     * logged as a first-page request.
     */
    public void refresh() {
        int size = getTabs().size();
        for (int index = 0; index < size; ++index) {
            PresenterTab tab = getTabs().valueAt(index);
            tab.videos.enableLoadMore();
            tab.loader.resetPage();
            tab.loader.loadPage(0, "normal");
        }
    }

    /**
     * tabIndex is a position in the SparseArray. The keys are 0 and optionally 1, so the position
     * equals the tab id.
     */
    public void onScrollToBottom(int tabIndex) {
        PresenterTab tab = getTabs().valueAt(tabIndex);
        if (tab != null) {
            tab.loader.loadMore("scroll_to_bottom");
        }
    }

    public void retry(int tabIndex) {
        PresenterTab tab = getTabs().valueAt(tabIndex);
        if (tab != null) {
            tab.loader.loadPage(0, "retry");
        }
    }

    /**
     * The drafts come from the videos tab. appendDrafts adds at most one item, so the result has
     * zero or one element.
     */
    public List<UgcListItem> collectDrafts() {
        final List<UgcListItem> drafts = new ArrayList<>();
        PresenterTab tab = getTabs().valueAt(0);
        tab.loader.appendDrafts(drafts);
        return drafts;
    }

    @Override
    public void onStarted() {
        ActivityPresentTracker.getInstance().addPresent("UserVideosPresenter");
    }

    @Override
    public void onStopped() {

    }

    protected static class PresenterTab {
        public UserVideoFragment videos;

        public VideoListLoader loader;

        public Observer<Message> observer;
    }
}
