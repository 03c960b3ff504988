/*
 * Resolves the topic for the topic screen from the launching intent and a hashtag request, and
 * reports the outcome through LoadCallback. load clears earlier state and reads the intent. It
 * reports success at once if the intent topic already has complete owner info, then requests the
 * topic by id. The fetched result replaces the topic and sets topicLoaded. A caller can therefore
 * get onSuccess twice, or onSuccess followed by onFailure, for a single load.
 */
package com.uc.vadda.ui.ugc.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.HashtagRequest;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.io.Serializable;

class TopicLoader {
    private UgcVideo topic;
    private String refer;
    private String topicId;
    /**
     * Set only after a fetched topic passes isOwnerValid; an intent topic alone never sets it.
     */
    private boolean topicLoaded = false;

    void load(Intent intent, final LoadCallback callback) {
        reset();
        parseIntent(intent);

        if (isOwnerValid() && callback != null) {
            callback.onSuccess();
        }
        fetchTopic(callback);
    }

    public UgcVideo getTopic() {
        return topic;
    }

    public String getRefer() {
        return refer;
    }

    boolean isTopicLoaded() {
        return topicLoaded;
    }

    /**
     * A missing or non-UgcVideo "topic" extra leaves topic null, and the id then comes from the
     * "id" extra. TopicLauncher.launchTopicById puts an empty string there. Without extras, all
     * fields keep their reset values.
     */
    private void parseIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            Serializable tmpTopic = bundle.getSerializable("topic");
            topic = tmpTopic instanceof UgcVideo ? (UgcVideo) tmpTopic : null;
            refer = bundle.getString("refer", "");
            topicId = topic == null ? bundle.getString("id", "") : topic.getId();
        }
    }

    private void fetchTopic(final LoadCallback callback) {
        // An empty id with a callback present ends the load with onFailure and sends no request.
        if (TextUtils.isEmpty(topicId)) {
            topicId = topic == null ? "" : topic.getId();
            if (TextUtils.isEmpty(topicId) && callback != null) {
                callback.onFailure();
                return;
            }
        }

        HashtagRequest.create(topicId,
                new RequestTask.ResultListener() {
                    @Override
                    public void onSuccess(RequestTask.ParsedResult result) {
                        onTopicFetched(result, callback);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) callback.onFailure();
                    }
                }
        ).execute();
    }

    /**
     * Success needs status 1 and non-null data. The fetched object replaces topic even if it then
     * fails isOwnerValid, and it is stamped with the requested id. Any other status, e.g. 0,
     * reports failure and keeps the previous topic.
     */
    private void onTopicFetched(RequestTask.ParsedResult result, LoadCallback callback) {
         if (result.status == 1 && result.data != null) {
            topic = (UgcVideo) result.data;
            if (isOwnerValid()) {
                topic.setId(topicId);
                topicLoaded = true;
                if (callback != null) callback.onSuccess();
            } else {
                if (callback != null) callback.onFailure();
            }
        } else {
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * Checks the three mergeInfo fields the header reads: url for the follow check, codec for the
     * role and quality for the creator name.
     */
    boolean isOwnerValid() {
        return topic != null && topic.mergeInfo != null
                && !TextUtils.isEmpty(topic.mergeInfo.url)
                && !TextUtils.isEmpty(topic.mergeInfo.codec)
                && !TextUtils.isEmpty(topic.mergeInfo.quality);
    }

    private void reset() {
        topic = null;
        refer = "";
        topicId = "";
        topicLoaded = false;
    }

}
