/*
 * Opens TopicActivity with either a full UgcVideo or only its id, then records the topic in
 * TopicStats and logs the enter event.
 */
package com.uc.vadda.ui.ugc.topic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.uc.vadda.ui.ugc.UgcVideo;

public class TopicLauncher {
    /**
     * Sends an empty id, so the loader takes the id from the topic itself. A null context or topic
     * does nothing, and if startActivity throws, no stats are recorded.
     */
    public static void launchTopic(Context context, UgcVideo topic, String refer) {
        if (context != null && topic != null) {
            try {
                Intent intent = new Intent(context, TopicActivity.class);
                intent.putExtra("topic", topic);
                intent.putExtra("refer", refer);
                intent.putExtra("id", "");
                context.startActivity(intent);
                TopicStats.setTopicInfo(topic.getId(), refer);
                TopicStats.reportEnter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void launchTopicById(Context context, String topicId, String refer) {
        if (context != null && !TextUtils.isEmpty(topicId)) {
            try {
                Intent intent = new Intent(context, TopicActivity.class);
                // An empty string under "topic" fails the loader's UgcVideo check, so the loader
                // falls back to the "id" extra.
                intent.putExtra("topic", "");
                intent.putExtra("refer", refer);
                intent.putExtra("id", topicId);
                context.startActivity(intent);
                TopicStats.setTopicInfo(topicId, refer);
                TopicStats.reportEnter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
