/*
 * Holds resource configurations keyed by resource code, filled from an encrypted "operate.json"
 * file, from registered providers, or reset after a remote fetch. Queries use the in-memory map
 * first; on a miss, the file is decrypted and parsed on a background handler thread and the answer
 * is posted to the main thread. There, respond checks the time window and lets AbTest pick a
 * variant when several items exist. persistJson and loadAndRespond share one worker thread, so a
 * load posted after a write reads the new file. applyRemoteConfigs clears the map so the next
 * query parses that file again.
 */
package com.uc.vadda.operate;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.operate.abtest.AbTestManager;
import com.uc.vadda.operate.abtest.AbTestWeightRange;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Manage whole resource and data of remote.
 */
class OperateModel {

    /**
     * A concurrent map because parseConfigs fills it on the worker thread while queries read it on
     * the main thread.
     */
    private Map<String, ResourceConfig> configs = new ConcurrentHashMap<>();
    private Map<String, OperateProvider> providers = new HashMap<>();

    private AbTestManager abTest = new AbTestManager();

    /**
     * workHandler runs the file I/O and parsing on the "OperateModel" thread; mainHandler delivers
     * callbacks on the UI looper.
     */
    private Handler workHandler;
    private Handler mainHandler;

    OperateModel() {
        HandlerThread thread = new HandlerThread("OperateModel", 5);
        // Started before the Handler is built so that getLooper() has a looper to return.
        thread.start();
        workHandler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Registering the same code again replaces the earlier provider.
     */
    void registerProvider(String resCode, OperateProvider provider) {
        providers.put(resCode, provider);
    }

    /**
     * With a cached config the callback runs at once on the calling thread; otherwise it runs
     * later on the main thread.
     */
    void queryConfig(String resCode, ResultCallback callback) {
        if (getConfig(resCode) == null) {
            loadAndRespond(resCode, callback);
        } else {
            respond(resCode, callback);
        }
    }

    void applyRemoteConfigs(JSONArray configs) {
        List<ResourceConfig> list = parseResCodes(configs);

        // let AbTest sync the remote resources with the previously known codes
        abTest.syncOperates(list, getRemoteResCodes());
        // refresh controlled marked resources
        refreshProviders(list);
        // update the exist resource codes
        saveResCodes(list);

        // configs are parsed again on the next query.
        clearConfigs();
    }

    void persistJson(final String json) {
        // Encryption and writing run on the worker thread, queued ahead of any load posted later.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String configJson = AesCipher.encrypt(json);
                OperateFiles.writeFile(BaseApplication.getAppContext(), "operate.json", configJson);
            }
        });
    }

    /**
     * Looks for a config in three steps: the in-memory map, then configs the providers supply
     * themselves, then the config file on the worker thread.
     */
    void requestItems(final String resCode, final Map<String, Object> params) {
        ResourceConfig config = getConfig(resCode);
        if (config == null) {
            reloadProviders();
            config = getConfig(resCode);
        }

        if (config != null) {
            // Sets selectedIndex before dispatch when there are several items and none has been
            // chosen yet.
            chooseAbTest(resCode, config);
            abTest.dispatchAbTest(resCode, config, params);
        } else {
            // The index and item passed to this callback are ignored; it only signals that the
            // load has finished.
            loadAndRespond(resCode, new ResultCallback() {
                @Override
                public void onResult(int index, Object item) {
                    // re-read, the config has been loaded meanwhile.
                    ResourceConfig config = getConfig(resCode);
                    if (config != null) {
                        abTest.dispatchAbTest(resCode, config, params);
                    } else {
                        abTest.triggerAction(resCode);
                    }
                }
            });
        }
    }

    /**
     * Local (provider) codes come first, then the remote codes, with duplicates kept; the combined
     * list goes to buildVariantKey.
     */
    String buildResCodeString() {
        List<String> localResCodes = getLocalResCodes();
        List<String> remoteResCodes = getRemoteResCodes();

        List<String> resCodes = new ArrayList<>();
        resCodes.addAll(localResCodes);
        resCodes.addAll(remoteResCodes);

        return abTest.buildVariantKey(resCodes);
    }

    /**
     * Parsing json to configuration object.
     * 
     * @param json
     *      The configuration read from the config file, in this form:
     *      <pre>
     *          [
     *              {
     *                  "res_code": "resource code",
     *                  "start_time": seconds,
     *                  "end_time": seconds,
     *                  "abtest_force_gen": boolean,
     *                  "item":
     *                          [
     *                              {
     *                                  "range": "start,end",
     *                                  .......
     *                              }
     *                          ]
     *              }
     *          ]
     *      </pre>
     */
    private void parseConfigs(String json) {
        // Cleared first so codes missing from the file disappear. An exception stops the loop, and
        // the entries already put remain.
        configs.clear();
        try {
            JSONArray array = new JSONArray(json);
            if (array.length() == 0) {
                return;
            }

            for (int i = 0, len = array.length(); i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                String resCode = obj.optString("res_code");
                // Entries without a res_code are skipped.
                if (TextUtils.isEmpty(resCode)) {
                    continue;
                }

                ResourceConfig config = new ResourceConfig();
                readMeta(obj, config);
                readItems(resCode, obj, config);

                // A later entry with the same code replaces an earlier one.
                putConfig(resCode, config);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // reads the force-gen flag and the time range.
    private void readMeta(JSONObject obj, ResourceConfig config) {
        // optBoolean and optInt default to false and 0. With both times 0, inTimeRange fails, so
        // respond returns (-1, null).
        config.forceGen = obj.optBoolean("abtest_force_gen");
        if (config.forceGen) {
            config.selectedIndex = -1;
        }
        config.startTime = obj.optInt("start_time");
        config.endTime = obj.optInt("end_time");
    }

    // provider of this resource parse item then dispatch it to storage instance.
    // and this resource can has more instance different by special value(AbTest).
    private void readItems(String resCode, JSONObject obj, ResourceConfig config)
        throws JSONException {
        JSONArray childArray = obj.optJSONArray("item");
        if (childArray == null) {
            return;
        }

        for (int j = 0; j < childArray.length(); j++) {
            JSONObject childOrigin = childArray.getJSONObject(j);
            // With a provider, each item is created by getItem(), so the provider decides the item
            // type. Otherwise a plain ItemRange holds only the range.
            OperateProvider provider = providers.get(resCode);

            ItemRange target;
            if (provider != null) {
                target = provider.getItem();
            } else {
                target = new ItemRange();
            }
            // AbTest range in the form "start,end"
            String range = childOrigin.optString("range");
            if (!TextUtils.isEmpty(range)) {
                // For "30,70", start becomes 30 and end becomes 70. A malformed range throws, and
                // the catch in parseConfigs ends the parse.
                String[] splits = range.split(",");
                target.start = Integer.parseInt(splits[0]);
                target.end = Integer.parseInt(splits[1]);
            }
            // The range is filled before parseItem, so the provider gets the item with its range
            // already set.
            if (provider != null) {
                provider.parseItem(target, childOrigin);
            }
            config.items.add(target);
        }
    }

    private ResourceConfig getConfig(String resCode) {
        return configs.get(resCode);
    }

    // takes the configs that the registered providers supply themselves.
    private void reloadProviders() {
        // Provider configs overwrite map entries with the same code. The code list is saved only
        // when at least one provider supplied a config, so an empty result keeps the previously
        // saved list.
        List<String> localResCodes = new ArrayList<>();
        for (String resCode : providers.keySet()) {
            ResourceConfig config = providers.get(resCode).getConfig();
            if (config != null) {
                putConfig(resCode, config);
                localResCodes.add(resCode);
            }
        }
        if (!localResCodes.isEmpty()) {
            saveLocalResCodes(localResCodes);
        }
    }

    private void putConfig(String resCode, ResourceConfig config) {
        configs.put(resCode, config);
    }

    private void clearConfigs() {
        configs.clear();
    }

    // read and parse the config file on the work thread, respond on the main thread
    private void loadAndRespond(final String resCode, final ResultCallback callback) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread. If a config appeared meanwhile, the file is
                // not read, but the callback still happens.
                if (getConfig(resCode) == null) {
                    // Read and decrypted off the main thread; an empty or missing file leaves the
                    // map unchanged.
                    String json = OperateFiles.readFile(BaseApplication.getAppContext(), "operate.json");

                    if (!TextUtils.isEmpty(json)) {
                        String configJson = AesCipher.decrypt(json);
                        Logger.logObject("OperateModel", configJson);
                        parseConfigs(configJson);
                    }
                }
                // Posted even when nothing was loaded, so a non-null callback always gets an
                // answer, possibly (-1, null).
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        respond(resCode, callback);
                    }
                });
            }
        });
    }

    private void respond(String resCode, ResultCallback callback) {
        // With a null callback nothing happens, not even the variant choice.
        if (callback != null) {
            ResourceConfig config = configs.get(resCode);

            // time range check
            if (config == null || !inTimeRange(config.startTime, config.endTime)) {
                // A missing config or a time outside the window gives index -1 and a null item.
                callback.onResult(-1, null);
            } else {
                chooseAbTest(resCode, config);
                // With a single item, chooseAbTest does nothing and selectedIndex stays -1, so the
                // result is (-1, items[0]). An empty list gives (-1, null).
                callback.onResult(config.selectedIndex, config.selectedIndex != -1 ?
                                    config.items.get(config.selectedIndex) :
                                    (config.items.isEmpty() ? null : config.items.get(0)));
            }
        }
    }

    private void chooseAbTest(String resCode, ResourceConfig config) {
        // A variant is picked only once: a set selectedIndex is kept until the config object is
        // replaced by clearing or reparsing.
        if (config != null && config.items.size() > 1 &&
            config.selectedIndex == -1) {
            List<AbTestWeightRange> items = toAbTestItems(config.items);
            config.selectedIndex = abTest.pickVariant(resCode, items);
        }
    }

    // convert to interface type of AbTest
    private List<AbTestWeightRange> toAbTestItems(List<ItemRange> items) {
        List<AbTestWeightRange> dst = new ArrayList<>();
        for (ItemRange src : items) {
            AbTestWeightRange target = new AbTestWeightRange();
            // start and end are copied as they are, so items without a range pass -1 and -1.
            target.min = src.start;
            target.max = src.end;
            dst.add(target);
        }
        return dst;
    }

    // collects res codes and force-gen flags of the remote configs.
    private List<ResourceConfig> parseResCodes(JSONArray array) {
        // Only res_code and the force-gen flag are read; items and times keep their defaults,
        // since these objects serve only the sync and the refresh.
        List<ResourceConfig> config = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject origin = array.getJSONObject(i);
                    String resCode = origin.optString("res_code");
                    if (TextUtils.isEmpty(resCode)) {
                        continue;
                    }

                    boolean forceGen = origin.optBoolean("abtest_force_gen");
                    ResourceConfig operateConfig = new ResourceConfig();
                    operateConfig.resCode = resCode;
                    operateConfig.forceGen = forceGen;
                    config.add(operateConfig);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return config;
    }

    // stores the res codes whose configs came from the providers
    private void saveLocalResCodes(List<String> resCodes) {
        // Codes are joined with a backtick, so ["a","b"] becomes "a`b"; readResCodes splits on the
        // same character.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < resCodes.size(); i++) {
            sb.append(resCodes.get(i));
            if (i != resCodes.size() - 1) {
                sb.append("`");
            }
        }
        SharedPrefsHelper.putString("operate_local_res_code_list", sb.toString());
    }

    private void saveResCodes(List<ResourceConfig> resCodes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < resCodes.size(); i++) {
            sb.append(resCodes.get(i).resCode);
            if (i != resCodes.size() - 1) {
                sb.append("`");
            }
        }
        // Same format as the local list, but under its own key; this list is the "previous remote
        // codes" that the next applyRemoteConfigs compares against.
        SharedPrefsHelper.putString("operate_res_code_list", sb.toString());
    }

    private List<String> getLocalResCodes() {
        return readResCodes("operate_local_res_code_list");
    }

    private List<String> getRemoteResCodes() {
        return readResCodes("operate_res_code_list");
    }

    private List<String> readResCodes(String name) {
        List<String> resCodes = new ArrayList<>();
        String source = SharedPrefsHelper.getString(name, "");

        // A missing or empty preference gives an empty list, not [""], because the split is
        // skipped.
        if (!TextUtils.isEmpty(source)) {
            resCodes.addAll(Arrays.asList(source.split("`")));
        }
        return resCodes;
    }

    private boolean inTimeRange(long startTime, long endTime) {
        int current = (int) (System.currentTimeMillis() / 1000);
        // Same exclusive bounds as OperateFiles.inTimeRange, compared as long values.
        return current > startTime && current < endTime;
    }

    // refresh by propagating to special provider item
    private void refreshProviders(List<ResourceConfig> configs) {
        // use to remove duplicate elements
        Set<String> possibleRefreshResCodes = new HashSet<>();

        // Every new remote code, plus a record of which ones are force-gen.
        List<String> allResCodes = new ArrayList<>(configs.size());
        for (int i = 0; i < configs.size(); i++) {
            allResCodes.add(configs.get(i).resCode);
            if (configs.get(i).forceGen) {
                possibleRefreshResCodes.add(configs.get(i).resCode);
            }
        }

        // Still the previous list, because saveResCodes runs after this method.
        List<String> existResCodes = getRemoteResCodes();
        // codes missing from the previous remote list need a refresh too.
        existResCodes.retainAll(allResCodes);
        // Example: previous [a,b], new [b,c] → exist becomes [b] and allResCodes becomes [c]. So c
        // is refreshed, together with any force-gen codes. With no saved list, every code is
        // refreshed.
        allResCodes.removeAll(existResCodes);
        possibleRefreshResCodes.addAll(allResCodes);

        for (String resCode : possibleRefreshResCodes) {
            // Codes without a registered provider are skipped.
            OperateProvider provider = providers.get(resCode);
            if (provider != null) {
                provider.refresh();
            }
        }
    }

}
