/*
 * Process-wide analytics helper for the topic screen. TopicLauncher calls setTopicInfo just before
 * reportEnter, which fixes the topic id and refer for every later report until the next launch.
 * creator stays empty until setCreator is called. Each report method logs one event, with the
 * local uid where it is included.
 */
package com.uc.vadda.ui.ugc.topic;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.ui.ugc.UgcUtils;

class TopicStats {
    private static String topicId = "";
    private static String refer = "";
    private static String creator = "";

    static void setTopicInfo(String id, String ref) {
        topicId = id;
        refer = ref;
    }

    static void setCreator(String user) {
        creator = user;
    }

    static void reportEnter() {
        Analytics.getInstance().logEvent("ugc_video",
                "action", "ugc_enter_topic",
                "uid", UgcUtils.getLocalUid(),
                "topic_id", topicId,
                "refer", refer
        );
    }

    static void reportTab(String scene) {
        Analytics.getInstance().logEvent("ugc_video",
                "action", "ugc_video_topic_tab",
                "topic_id", topicId,
                "refer", refer,
                "tab_name", scene
        );
    }

    static void reportShare() {
        Analytics.getInstance().logEvent("ugc_video_share",
                "uid", UgcUtils.getLocalUid(),
                "topic_id", topicId,
                "refer", refer,
                "scene", "ugc_topic"
        );
    }

    static void reportFollow() {
        Analytics.getInstance().logEvent("topic_follow",
                "uid", UgcUtils.getLocalUid(),
                "topic_id", topicId,
                "refer", refer,
                "creator", creator
        );
    }

    static void reportUnfollow() {
        Analytics.getInstance().logEvent("topic_unfollow",
                "uid", UgcUtils.getLocalUid(),
                "topic_id", topicId,
                "refer", refer,
                "creator", creator
        );
    }

    /**
     * Logs the event with no topic id, refer or uid.
     */
    static void reportAuthorClick() {
        Analytics.getInstance().logEvent("topic_to_author");
    }

}
