/*
 * Turns each load call into one SearchUgcRequest and forwards that request's success or error to
 * the listener given at construction. At most one request is held, and a new load marks the
 * previous one cancelled before replacing it. cancel marks the current request cancelled and drops
 * the listener, so responses arriving afterwards are not forwarded.
 */
package com.uc.vadda.ui.ugc.search;

import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.SearchUgcRequest;

public class SearchDataLoaderImpl implements SearchDataLoader {

    private RequestTask request;
    private RequestTask.ResultListener listener;

    public SearchDataLoaderImpl(RequestTask.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void load(int requestType, String keyword, int page) {
        if (request != null) {
            request.setCancelled(true);
            request = null;
        }
        request = SearchUgcRequest.create(requestType, keyword, page, new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                // The listener field is read when the response arrives, not when the request was
                // made, so a cancel() between the two silences the callback.
                if (SearchDataLoaderImpl.this.listener != null) {
                    SearchDataLoaderImpl.this.listener.onSuccess(result);
                }
            }

            @Override
            public void onError(Exception error) {
                if (SearchDataLoaderImpl.this.listener != null) {
                    SearchDataLoaderImpl.this.listener.onError(error);
                }
            }
        });
        request.execute();
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.setCancelled(true);
        }
        request = null;
        listener = null;
    }
}
