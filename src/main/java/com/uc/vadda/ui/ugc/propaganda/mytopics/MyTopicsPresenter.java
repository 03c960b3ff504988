/*
 * Connects the model and view for the topic list and turns user actions into navigation, extra
 * page loads and statistics events. The constructor subscribes the view to the model's messages
 * with the presenter as lifecycle owner and registers itself as the view's action listener; onInit
 * then starts the detail load. Row clicks arrive as positions and are resolved through
 * model.getRow, so they refer to the rows the model last published. Start and stop add and remove
 * this screen in the present tracker.
 */
package com.uc.vadda.ui.ugc.propaganda.mytopics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.ui.ugc.propaganda.base.CardActionListener;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaKeys;
import com.uc.vadda.ui.ugc.propaganda.base.StatReporter;

public class MyTopicsPresenter extends LifecycleComponent implements CardActionListener {

    private Context context;
    private MyTopicsModel model;
    private MyTopicsView view;
    private String topicId;
    /**
     * Holds the same value as topicId and is what the stat reporter sends as the topic id.
     */
    private String referrer;

    // bi stat reporter
    private StatReporter statReporter;

    public MyTopicsPresenter(Context context, MyTopicsModel model, MyTopicsView view, String topicId) {
        this.context = context;
        this.topicId = topicId;
        // The presenter itself serves as the LifecycleOwner, so the view receives updates
        // according to the presenter's lifecycle.
        model.observeMessages(this, view);
        this.model = model;
        this.view = view;
        this.view.setActionListener(this);
        this.referrer = topicId;
        statReporter = new StatReporter();
        statReporter.setPageEvent("mylist_page_click");
        statReporter.setSecondaryPageEvent("mylist_page_show");
        // Reads the static refer value the activity set from the intent just before building this
        // presenter.
        statReporter.setRefer(PropagandaKeys.refer);
        statReporter.setScene("activity_userrank");
        statReporter.setTopicId(this.referrer);
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        model.loadTopicInfo(topicId);
        // Reported once per init, right after the detail request is started.
        statReporter.reportSecondaryLocate(0, "");
    }

    @Override
    public void onStarted() {
        ActivityPresentTracker.getInstance().addPresent("MyTopicsPresenter");
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("MyTopicsPresenter");
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void onSubItemClick(String tag, int position, int subPosition) {
        PropagandaItem item = model.getRow(position);
        // Only content rows carry videos; subPosition is bounds-checked against that row's own
        // video list.
        if (item != null
                && item.viewType == 3
                && item.videos != null
                && subPosition >= 0
                && subPosition < item.videos.size()) {
            NavigationUtils.openVideoDetailAt(item.videos.get(subPosition), "activity_userrank", false, 0, 0);
        }
    }

    @Override
    public void onItemClick(String tag, int position) {
        PropagandaItem item = model.getRow(position);
        if (item != null) {
            switch (item.viewType) {
                // Content row: opens the topic it belongs to and reports event 3 with that topic
                // id.
                case 3:
                    if (!TextUtils.isEmpty(item.topicId)) {
                        NavigationUtils.openTopicById(context, item.topicId, "activity_main");
                        statReporter.reportLocate(3, item.topicId);
                    }
                    break;
                // Load-more row: here item.topicId holds the tab's rank id, set by rebuildRows, so
                // this fetches the next page of that tab within the current topic.
                case 5:
                    if (!TextUtils.isEmpty(item.topicId)) {
                        model.loadTopicItem(topicId, item.topicId);
                        statReporter.reportLocate(4, item.topicId);
                    }
                    break;
            }
        }
    }

    @Override
    public void onJoinClick() {
        // Null until the detail request succeeds, so taps before then do nothing.
        PropagandaInfo data = model.getTopicInfo();
        if (data != null) {
            NavigationUtils.openHashtagCreate(context, data.inputKey, "activity_userrank");
            statReporter.reportLocate(1, "");
        }
    }

    @Override
    public void onShareClick() {
        final PropagandaInfo data = model.getTopicInfo();
        if (data != null) {
            new ShareManager(context, ShareManager.ShareTarget.webview, "propaganda_topic",
                    data.shareUrl, data.shareMsg).showUgcShareDialog();
            statReporter.reportLocate(6, "");
        }
    }

    @Override
    public void onJoinShown() {
        // Uses the same code, 1, as a join click.
        statReporter.reportLocate(1, "");
    }

    @Override
    public void onItemShown(PropagandaItem content, int position) {
        if (content != null) {
            statReporter.reportItemShown(content, position);
        }
    }

}
