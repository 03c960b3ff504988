/*
 * Chooses the request for hashtag suggestions by keyword and runs it, passing success and error
 * unchanged to the caller's listener.
 */
package com.uc.vadda.ui.ugc.hashtag;

import android.text.TextUtils;

import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.CategoryListRequest;
import com.uc.vadda.api.request.SearchTagRequest;

/**
 * 检索数据加载
 **/
public class HashtagSuggestionLoader {

    /**
     * 加载参考列表
     *
     * @param keyword  关键字
     * @param listener 监听
     */
    public static void loadSuggestions(String keyword, final RequestTask.ResultListener listener) {
        final RequestTask requestTask;
        // A null or empty keyword loads the default category list; any other keyword runs a tag
        // search for that text.
        if (TextUtils.isEmpty(keyword)) {  //关键字为空时加载默认列表
            requestTask = CategoryListRequest.create(new RequestTask.ResultListener() {
                @Override
                public void onSuccess(RequestTask.ParsedResult result) {
                    listener.onSuccess(result);
                }

                @Override
                public void onError(Exception exception) {
                    listener.onError(exception);
                }
            });
        } else {
            requestTask = SearchTagRequest.create(keyword, new RequestTask.ResultListener() {
                @Override
                public void onSuccess(RequestTask.ParsedResult result) {
                    listener.onSuccess(result);
                }

                @Override
                public void onError(Exception exception) {
                    listener.onError(exception);
                }
            });
        }

        // Started here for either branch; results reach the caller only through the wrapped
        // listener.
        requestTask.execute();
    }
}
