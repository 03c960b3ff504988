/*
 * Loads user search results with at most one request in flight. Each load flags the previous
 * RequestTask as cancelled, then builds and executes a new one through SearchUserRequest.create,
 * passing results and errors on to the constructor's listener. cancel flags the current task and
 * clears the listener, after which any result that still arrives is ignored.
 */
package com.uc.vadda.ui.ugc.search;

import com.uc.vadda.network.RequestTask;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.SearchUserRequest;

public class UserSearchLoader implements UserLoader {
    private ResultListener callback;
    private RequestTask request;

    public UserSearchLoader(ResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void load(int requestType, String searchKeyword, int pageIndex) {
        // Replacing the request means only the latest keyword and page can deliver results.
        if (request != null) {
            request.setCancelled(true);
            request = null;
        }

        request = SearchUserRequest.create(requestType, searchKeyword, pageIndex, new ResultListener() {
            @Override
            public void onSuccess(ParsedResult result) {
                // After cancel the listener is null and the result is not forwarded.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Exception err) {
                if (callback != null) {
                    callback.onError(err);
                }
            }
        });

        // Executed after the field is set, so a later load or cancel can flag it.
        request.execute();
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.setCancelled(true);
        }
        request = null;
        this.callback = null;
    }
}
