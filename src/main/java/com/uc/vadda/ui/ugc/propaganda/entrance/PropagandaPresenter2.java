/*
 * Presenter for a campaign page that connects a page model with PropagandaView2 and answers the
 * view's card and page callbacks. The constructor registers this object as the view's action
 * target and listener, then hands the view to the model as its observer. onInit starts the page
 * load, and later tab requests go to the model together with the same source string. Click
 * handlers read page info or items from the model, open a screen through NavigationUtils, the
 * router or ShareManager, and log the event through one shared StatReporter.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.propaganda.base.CardActionListener;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaKeys;
import com.uc.vadda.ui.ugc.propaganda.base.StatReporter;

public class PropagandaPresenter2 extends LifecycleComponent implements CardActionListener, PropagandaView {
    private PropagandaPresenter model;
    private PropagandaView2 view;
    private Context context;
    private String source;

    /**
     * One reporter serves every event: reportLocate logs clicks and reportSecondaryLocate logs
     * impressions, both under the page events and topic id (the source) set in the constructor.
     */
    private StatReporter tracker;

    public PropagandaPresenter2(Context context, PropagandaPresenter model,
                                PropagandaView2 view, String source) {
        this.context = context;
        this.source = source;
        view.setActions(this);
        this.model = model;
        this.view = view;
        // setListener also passes this presenter to the rules text view as its callback.
        this.view.setListener(this);
        // The view implements Observer of Message, so it is the object that receives the model's
        // page and tab results.
        this.model.observe(this, this.view);

        tracker = new StatReporter();
        tracker.setPageEvent("activities_page_click");
        tracker.setSecondaryPageEvent("activities_page_show");
        tracker.setRefer(PropagandaKeys.refer);
        tracker.setScene("activity_main");
        tracker.setTopicId(source);
    }

    @Override
    public void onStarted() {
        // The name added here must match the one removed in onStopped, or the tracker would keep
        // the page marked as present.
        ActivityPresentTracker.getInstance().addPresent
                ("PropagandaPresenter");
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent
                ("PropagandaPresenter");
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        // The whole page is loaded once per init from the source. Each tab's pages are requested
        // later through loadTab and loadMore.
        model.load(source);
        // Logs the page impression with location 0 and an empty id.
        tracker.reportSecondaryLocate(0, "");
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void loadTab(String tabId) {
        model.loadPage(source, tabId);
    }

    @Override
    public void loadMore(String tabId) {
        if(model.hasMore(tabId)) {
            // Shows the tab's loading state before the request; when hasMore is false, nothing is
            // shown and no request is made.
            view.refreshTab(tabId);
            model.loadPage(source, tabId);
        }
    }

    @Override
    public void onItemClick(String tabId, int position) {
        final PropagandaItem item = model.getItem(tabId, position);
        // Items with no topicId are ignored, so nothing opens and no click is logged.
        if (item != null && !TextUtils.isEmpty(item.topicId)) {
            NavigationUtils.openTopicById(context, item.topicId, "activity_main");
            tracker.reportLocate(3, item.topicId);
        }
    }

    @Override
    public void onSubItemClick(String tabId, int position, int subPosition) {
        PropagandaItem item = model.getItem(tabId, position);
        // The bounds check keeps a stale or out-of-range subPosition from reaching videos.get.
        if(item != null && item.videos != null
                && subPosition >= 0 && subPosition < item.videos.size()) {
            UgcVideo video = item.videos.get(subPosition);
            NavigationUtils.openVideoDetailAt(video, "activity_main",
                    false, 0, subPosition);
            tracker.reportLocate(5, video.getId());
        }
    }

    @Override
    public void onRulesCollapsed(boolean collapsed) {
        // Only expanding the rules (collapsed false) is logged, as location 7; collapsing them
        // again is not reported.
        if(!collapsed) {
            tracker.reportLocate(7, "");
        }
    }

    @Override
    public void onItemShown(PropagandaItem item, int position) {
    }

    @Override
    public void onSearchClick() {
        NavigationUtils.openSearchTab(context, 1);
        tracker.reportLocate(8, "");
    }

    @Override
    public void onJoinClick() {
        // getActivity returns null until page info has been loaded, and the click is dropped in
        // that case.
        final PropagandaInfo info = model.getActivity();
        if(info != null) {
            NavigationUtils.openHashtagCreate(context, info.inputKey, "activity_main");
            tracker.reportLocate(1, info.inputKey);
        }
    }

    @Override
    public void onShareClick() {
        PropagandaInfo info = model.getActivity();
        if(info != null) {
            new ShareManager(context, ShareManager.ShareTarget.webview, "propaganda",
                    info.shareUrl, info.shareMsg).showUgcShareDialog();
            tracker.reportLocate(6, "");
        }
    }

    @Override
    public void onMyTopicsClick() {
        PropagandaInfo info = model.getActivity();
        if(info != null) {
            String targetType = info.jumpType;
            // Any other jumpType opens nothing but is still reported.
            if("native".equals(targetType)) {
                RouterManager.getPostcard("/MyTopics")
                        .withString("topic", source).navigate();
            } else if("webview".equals(targetType)) {
                NavigationUtils.openWebView(context, info.jumpInfo, "", "", true,
                        "activity_main");
            }
            // Location 2 is shared with onTabClick; the id ("mytopic" or a tab id) tells the two
            // apart.
            tracker.reportLocate(2, "mytopic");
        }
    }

    @Override
    public void onBestTopicClick() {
        final PropagandaInfo info = model.getActivity();
        if(info != null && info.rankItem != null) {
            // A ranked entry without a topicId shows nothing and logs nothing when clicked.
            if(!TextUtils.isEmpty(info.rankItem.topicId)) {
                NavigationUtils.openTopicById(context, info.rankItem.topicId, "activity_main");
                tracker.reportLocate(3, info.rankItem.topicId);
            }
        }
    }

    @Override
    public void onBestTopicShown() {
        // Impression locations: 1 for the join button, 2 for the best topic and 3 for a tab, which
        // also carries the tab id.
        tracker.reportSecondaryLocate(2, null);
    }

    @Override
    public void onTabShown(String tabId) {
        tracker.reportSecondaryLocate(3, tabId);
    }

    @Override
    public void onTabClick(String tabId) {
        tracker.reportLocate(2, tabId);
    }

    @Override
    public void onJoinShown() {
        tracker.reportSecondaryLocate(1, null);
    }
}
