/*
 * Runs a CityListRequest for one country and forwards the parsed province and city list, or a
 * failure, to a callback tagged with the caller's index. cancel sets the canceled flag, which
 * suppresses any later callback. loadCities clears the flag again, so a cancelled presenter can be
 * reused.
 */
package com.uc.vadda.ui.me.profile;

import android.text.TextUtils;

import com.uc.vadda.entity.ProvinceCityList;
import com.uc.vadda.network.RequestTask;

public class CityListPresenter {
    private int index;
    private CityListCallback callback;
    private RequestTask request;
    private boolean canceled = false;

    public CityListPresenter(CityListCallback callback) {
        this.callback = callback;
    }

    public void loadCities(int index, String countryId) {
        this.index = index;
        canceled = false;
        // The index is also passed to the request as its cacheHours argument.
        request = CityListRequest.create(index, countryId, new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                // Results that arrive after cancel, or when there is no callback, are dropped.
                if (canceled || callback == null) {
                    return;
                }
                if (result != null && result.status == 1) {
                    callback.onLoadSuccess((ProvinceCityList) result.data, CityListPresenter.this.index);
                } else {
                    // A server message is forwarded only when it is non-empty. parseCities sets an
                    // empty message when errmsg is absent, and that reaches the callback as null.
                    if(result!=null&&!TextUtils.isEmpty(result.message)){
                        callback.onLoadFailed(CityListPresenter.this.index,result.message);
                    }else{
                        callback.onLoadFailed(CityListPresenter.this.index,null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {

                if (canceled || callback == null) {
                    return;
                }
                callback.onLoadFailed(CityListPresenter.this.index,null);
            }
        }).execute();
    }

    public void cancel() {
        canceled = true;
        if (request != null) {
            request.setCancelled(true);
        }
    }

    public interface CityListCallback {
        void onLoadSuccess(ProvinceCityList provinceCityList, int i);
        void onLoadFailed(int i,String msg);
    }
}
