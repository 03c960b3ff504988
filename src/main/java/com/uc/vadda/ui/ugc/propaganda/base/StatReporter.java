/*
 * Sends analytics events for the propaganda pages. Setters store the event names and the topic,
 * refer and scene context, and every report method attaches these as key-value pairs; anything not
 * set goes out as null.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import com.uc.vadda.common.Analytics;

import java.util.HashMap;
import java.util.Map;

public class StatReporter {
    private String pageEvent;
    private String secondaryPageEvent;
    private String topicId;
    private String refer;
    private String scene;

    /**
     * Titles already reported as shown, so each viewType 4 title logs one show event per reporter
     * instance.
     */
    private Map<String, Boolean> reportedKeys = new HashMap<>();

    public void setPageEvent(String pageEvent) {
        this.pageEvent = pageEvent;
    }

    public void setSecondaryPageEvent(String secondaryPageEvent) {
        this.secondaryPageEvent = secondaryPageEvent;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void reportLocate(int locateId, String info) {
        Analytics.getInstance().logEvent(
                this.pageEvent, "locate_id", locateId, "topic_id", topicId, "info", info, "refer", refer, "scene", scene);
    }

    /**
     * Sends the same payload as reportLocate, under secondaryPageEvent instead of pageEvent.
     */
    public void reportSecondaryLocate(int locateId, String info) {
        Analytics.getInstance().logEvent(
                this.secondaryPageEvent, "locate_id", locateId, "topic_id", topicId, "info", info, "refer", refer, "scene", scene);
    }

    public void reportItemShown(PropagandaItem item, int position) {
        try {
            // Only viewType 4 is reported, under the fixed event "mylist_page_show" with locate_id
            // 1 rather than pageEvent; a null item throws here, and the catch below drops it along
            // with any other failure.
            switch (item.viewType) {
                case 4:
                    String key = item.title;
                    if (!reportedKeys.containsKey(key)) {
                        reportedKeys.put(key, true);
                        Analytics.getInstance().logEvent(
                                "mylist_page_show",
                                "locate_id", 1,
                                "topic_id", topicId,
                                "info", item.title,
                                "refer", refer,
                                "scene", scene
                        );
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
