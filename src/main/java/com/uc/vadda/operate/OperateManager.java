package com.uc.vadda.operate;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.BannersRequest;

/**
 * Process-wide singleton, so there is one OperateModel and one worker thread.
 */
public class OperateManager {

    private OperateModel model = new OperateModel();

    public static OperateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private OperateManager() {}

    public void fetchRemoteConfigs() {
        BannersRequest.create(new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                try {
                    // result.data must be a String. Any other type throws ClassCastException,
                    // which is not caught here.
                    JSONObject json = new JSONObject((String) result.data);
                    // Any other status leaves the cached file and the current configs unchanged.
                    if (json.optInt("status") == 1) {
                        JSONArray configs = json.optJSONArray("data");
                        if (configs != null) {
                            // The write is queued on the model's worker thread before any later
                            // file read. Because that thread runs tasks in order, the next query
                            // reads the new content.
                            model.persistJson(configs.toString());
                            model.applyRemoteConfigs(configs);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
            }
        }).execute();
    }

    /**
     * Registers the provider that creates and parses the items of one resource.
     * 
     * @param resCode string identify one resource
     * @param provider to parse special attribute item.
     */
    public void registerProvider(String resCode, OperateProvider provider) {
        model.registerProvider(resCode, provider);
    }

    /**
     * @param resCode string identify for get special value resource
     * @param callback feedback results.
     * <p>
     * If there is only one item, it is returned by the callback. With several items
     * an abtest variant is chosen and that item is returned.
     * </p>
     */
    public void queryConfig(String resCode, ResultCallback callback) {
        model.queryConfig(resCode, callback);
    }

    public String getResCodes() {
        return model.buildResCodeString();
    }

    /**
     * @param resCode string identify custom parsing item of resource
     * @param params parameters handed to the abtest dispatching
     * <p>
     * If the configuration is not loaded yet, it is read from the cache first.
     * </p>
     */
    public void request(String resCode, Map<String, Object> params) {
        model.requestItems(resCode, params);
    }

    /**
     * The holder class is initialised on the first getInstance() call, and class initialisation
     * makes the creation thread-safe.
     */
    private static class InstanceHolder {
        private static final OperateManager INSTANCE = new OperateManager();
    }

}
