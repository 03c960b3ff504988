/*
 * Runs a CountryListRequest and forwards the parsed list, or a failure, to a callback together
 * with the index given to loadCountries. cancel sets the canceled flag and cancels the running
 * request. Results are ignored while the flag is set, and the next loadCountries call clears it.
 */
package com.uc.vadda.ui.me.profile;

import com.uc.vadda.entity.Country;
import com.uc.vadda.network.RequestTask;

import java.util.List;

public class CountryListPresenter {
    private int index;
    private CountryListCallback callback;
    private RequestTask request;
    private boolean canceled = false;

    public CountryListPresenter(CountryListCallback callback) {
        this.callback = callback;
    }

    public void loadCountries(int index) {
        this.index = index;
        canceled = false;

        // The index is also passed to the request as its cacheHours argument.
        request = CountryListRequest.create(index, new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                if (canceled || callback == null) {
                    return;
                }

                // A null result or any status other than 1 counts as a failure. Unlike the city
                // presenter, no server message is passed on.
                if (result != null && result.status == 1) {
                    callback.onLoadSuccess((List<Country>) result.data, CountryListPresenter.this.index);
                } else {
                    callback.onLoadFailed(CountryListPresenter.this.index);
                }
            }

            @Override
            public void onError(Exception e) {
                if (canceled || callback == null) {
                    return;
                }

                callback.onLoadFailed(CountryListPresenter.this.index);
            }
        }).execute();
    }

    public void cancel() {
        canceled = true;

        if (request != null) {
            request.setCancelled(true);
        }
    }

    public interface CountryListCallback {
        void onLoadSuccess(List<Country> countries, int index);
        void onLoadFailed(int index);
    }

}
