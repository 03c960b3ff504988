/*
 * Callback through which TopicLoader reports that loading a topic succeeded or failed.
 */
package com.uc.vadda.ui.ugc.topic;

interface LoadCallback {
    void onSuccess();
    void onFailure();
}
