/*
 * Checks typed hashtags against the server and reports hashtags that are used for recording. The
 * view calls onTagChanged on each non-empty edit. The presenter stores that text and debounces a
 * search task on a main-thread handler. The task posts the tag to the existence endpoint and tells
 * the view whether the tag is valid, invalid or failed. The destroyed flag, set on destroy, makes
 * late network callbacks do nothing, and any pending search is cancelled at the same time.
 */
package com.uc.vadda.ui.ugc.hashtag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;

import org.json.JSONObject;

/**
 * 话题创建页的逻辑处理
 **/
public class HashtagCreatePresenter extends LifecycleComponent implements HashtagCreateView.HashtagViewListener {
    /**
     * Read by network callbacks that may arrive after the screen is gone.
     */
    private boolean destroyed = false;
    /**
     * Latest text from the view; it stays empty until the first edit, which also keeps
     * onRecordClick from reporting.
     */
    private String hashTag = "";
    /**
     * 标签检索任务
     */
    private final Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            validateTag();
        }
    };
    private HashtagCreateView view;
    private Handler handler;

    public HashtagCreatePresenter(HashtagCreateView view) {
        this.view = view;
        this.view.setListener(this);
        // Uses the main looper so the delayed searchTask runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
    }

    @Override
    public void onStarted() {
        ActivityPresentTracker.getInstance().addPresent("HashTagCreatePresenter");
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("HashTagCreatePresenter");
    }

    @Override
    public void onDestroyed() {
        this.destroyed = true;
        handler.removeCallbacks(searchTask);
    }

    @Override
    public void onTagChanged(String tag) {
        hashTag = tag;
        // Cancelling before reposting debounces typing: typing a, b and c within 100 ms of each
        // other leaves only one search, for "abc", 100 ms after the last key.
        handler.removeCallbacks(searchTask);
        handler.postDelayed(searchTask, 100L);
    }

    @Override
    public void onRecordClick() {
        // Only a non-empty tag is reported; the server reply is ignored, and any exception thrown
        // while building or sending the request is swallowed.
        if (!TextUtils.isEmpty(hashTag)) {
            try {
                RequestParams params = RequestParams.createDefault();
                params.addUrlParam("hashtag", hashTag);
                HttpManager.getInstance().postByCacheMode(
                        ApiUrls.buildConfiguredUrl(ApiUrls.hashtagCreateReportPath),
                        params,
                        HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK,
                        new HttpManager.ResponseHandler() {
                            @Override
                            public boolean onData(String response) {
                                if (destroyed) {
                                    return false;
                                }
                                return false;
                            }

                            @Override
                            public void onError(HttpException error) {
                                if (destroyed) {
                                    return;
                                }
                            }
                        });
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * 校验hashTag是否存在，影响后续流程
     */
    private void validateTag() {
        // Snapshot of the tag this request is for; the view drops results whose tag no longer
        // matches the input, so a slow reply for "ab" that arrives after "abc" was typed changes
        // nothing.
        final String tag = hashTag;
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("hashtag", tag);
        HttpManager.getInstance().postByCacheMode(
                ApiUrls.buildConfiguredUrl(ApiUrls.hashtagExistPath),
                params,
                HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK,
                new HttpManager.ResponseHandler() {
                    @Override
                    public boolean onData(String response) {
                        if (destroyed) {
                            return false;
                        }
                        try {
                            // An empty body leaves the view in the reset state it entered when the
                            // text changed.
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject obj = new JSONObject(response);
                                String status = obj.optString("status");
                                String exist = obj.optString("hash_tag_exist");
                                // Valid means the request succeeded and the tag is not taken:
                                // status "1" with hash_tag_exist "0" is valid, while
                                // hash_tag_exist "1" or any other status is invalid.
                                if ("1".equals(status) && !"1".equals(exist)) {
                                    view.showValidTag(tag);
                                } else {
                                    view.showInvalidTag(tag);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // JSON that cannot be parsed counts as an invalid tag.
                            view.showInvalidTag(tag);
                        }
                        return false;
                    }

                    @Override
                    public void onError(HttpException error) {
                        if (destroyed) {
                            return;
                        }
                        // On failure the start button is disabled again and a network error toast
                        // is shown.
                        view.resetState();
                        view.showNetworkError();
                    }
                });
    }
}
