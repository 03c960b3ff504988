/*
 * Loads a topic's detail and the ranked sections under it, and flattens them into one list of rows
 * for the list view. loadTopicInfo fetches the detail, posts it as message 1, creates one
 * TopicItem per tab and requests a page for each; every page response appends its items and
 * rebuildRows republishes the whole row list as message 4. Network errors post message 6. The
 * messages live data is how results reach the observer, and getRow reads the same rows list that
 * was last published.
 */
package com.uc.vadda.ui.ugc.propaganda.mytopics;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.Message;
import android.text.TextUtils;

import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.ActivityDetailRequest;
import com.uc.vadda.api.request.ActivityRankRequest;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaKeys;
import com.uc.vadda.ui.ugc.propaganda.base.SectionData;

import java.util.ArrayList;
import java.util.List;

public class MyTopicsModel  {

    /**
     * Null until the detail request succeeds; rebuildRows does nothing while it is null.
     */
    private PropagandaInfo topicInfo;
    /**
     * One entry per tab, in subRankList order; each keeps its own paging flag and the items
     * gathered so far.
     */
    private List<TopicItem> topicItems = new ArrayList<>();
    /**
     * Flattened rows: for each tab a header (type 4), its items (type 3), then either a load-more
     * row (type 5) or, when nothing more is left and the tab has no items, an empty row (type 6).
     */
    private List<PropagandaItem> rows = new ArrayList<>();
    private MutableLiveData<Message> messages = new MutableLiveData<>();

    public void observeMessages(LifecycleOwner owner, Observer<Message> observer) {
        messages.observe(owner, observer);
    }

    public void loadTopicInfo(final String topicId) {
        ActivityDetailRequest.create(topicId, new ResultListener() {
            @Override
            public void onSuccess(ParsedResult parsedResult) {
                try {
                    PropagandaInfo detail = (PropagandaInfo) parsedResult.data;
                    if (detail != null) {
                        topicInfo = detail;
                        //发出提示，topicInfo 已获取到
                        messages.setValue(PropagandaKeys.createMessage(1, topicInfo));
                        List<PropagandaInfo.TabInfo> tabs = topicInfo.subRankList;
                        if (tabs != null) {
                            // Clearing first makes a repeated detail load replace the tab entries
                            // rather than duplicate them, dropping items they had gathered.
                            topicItems.clear();
                            for (int i = 0; i < tabs.size(); i++) {
                                PropagandaInfo.TabInfo tab = tabs.get(i);
                                topicItems.add(new TopicItem(tab.rankId, tab.name));
                                // Each tab is requested right after its entry is added, so
                                // findTopicItem inside loadTopicItem can find it.
                                loadTopicItem(topicId, tab.rankId);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception e) {
                messages.setValue(PropagandaKeys.createMessage(6));
            }
        }).execute();
    }

    /**
     * Matches on the tab's rank id, which TopicItem keeps in topicId; returns null for an empty id
     * or an unknown tab, and loadTopicItem then sends no request.
     */
    private TopicItem findTopicItem(String tabId) {
        if (!TextUtils.isEmpty(tabId)) {
            for (TopicItem item : topicItems) {
                if (tabId.equals(item.topicId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void loadTopicItem(final String topicId, final String tabId) {
        final TopicItem item = findTopicItem(tabId);
        if (item != null) {
            ActivityRankRequest.create(topicId, tabId, item.hasMore, 5, new ResultListener() {
                @Override
                public void onSuccess(ParsedResult parsedResult) {
                    if (parsedResult != null) {
                        try {
                            SectionData section = (SectionData) parsedResult.data;
                            // The response's next value replaces hasMore; nonzero keeps a
                            // load-more row under this tab, zero removes it.
                            item.hasMore = parsedResult.next;
                            item.detail.title = section.title;
                            item.detail.type = section.type;
                            // Items accumulate across pages, while the section title and type are
                            // overwritten by each response.
                            item.detail.addItems(section.items);
                            rebuildRows();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    messages.setValue(PropagandaKeys.createMessage(6));
                }
            }).execute();
        }
    }

    /**
     * Rebuilds every row from scratch on each page response, so a tab that has not answered yet
     * shows its header with no items and a load-more row, since hasMore starts at 1.
     */
    private void rebuildRows() {
        if (topicInfo != null //确保话题基本信息存在
                && topicInfo.subRankList != null && topicInfo.subRankList.size() > 0) {
            rows.clear();
            for (TopicItem tab : topicItems) {
                if (tab != null) {
                    PropagandaItem head = new PropagandaItem(4);
                    head.title = tab.title;
                    head.sectionType = tab.detail.type;
                    rows.add(head);
                    appendRows(tab.detail.items);
                    if (tab.hasMore != 0) {
                        PropagandaItem more = new PropagandaItem(5);
                        more.topicId = tab.topicId;
                        rows.add(more);
                    } else {
                        if (tab.detail.items.size() <= 0) {
                            PropagandaItem empty = new PropagandaItem(6);
                            rows.add(empty);
                        }
                    }
                } else {
                    return;
                }
            }
            messages.setValue(PropagandaKeys.createMessage(4, rows));
        }
    }

    private void appendRows(List<PropagandaItem> items) {
        if (items != null) {
            for (PropagandaItem item : items) {
                // Marks each section item as a content row so the adapter and the presenter's
                // click handling treat it as type 3.
                item.viewType = 3;
                rows.add(item);
            }
        }
    }

    /**
     * Returns null for any position outside the current rows, so callers must check the result.
     */
    public PropagandaItem getRow(int position) {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    public PropagandaInfo getTopicInfo() {
        return topicInfo;
    }

    public static class TopicItem {
        public SectionData detail;
        public int hasMore;
        public String topicId;
        public String title;

        public TopicItem(String topicId, String title) {
            this.topicId = topicId;
            this.title = title;
            detail = new SectionData();
            // Starting at 1 gives a new tab a load-more row until its first response says
            // otherwise.
            hasMore = 1;
        }
    }
}
