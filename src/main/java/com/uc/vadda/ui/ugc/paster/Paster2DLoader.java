/*
 * Loads the first page of 2D stickers from the server into items, decrypting the data field of
 * each response. A successful fetch replaces items, caches the raw response under paster_2d_cache
 * and clears the static firstLoad flag. After that, start fetches nothing in any instance. publish
 * falls back to the cache when items is empty, then posts the list to observers. Because reload
 * does not post, publish is what delivers the list after start.
 */
package com.uc.vadda.ui.ugc.paster;

import com.uc.vadda.core.ugc.PasterInfo;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Paster2DLoader extends PasterListLoader {
    private static boolean firstLoad = true;

    Paster2DLoader() {
        super(0);
    }

    @Override
    public void start() {
        // firstLoad is static, so once any instance's fetch succeeds, start in every instance
        // stops fetching and relies on publish and the cache.
        if (firstLoad) {
            reload();
        }
    }

    @Override
    public void publish() {
        // When nothing has been fetched, cached entries fill the list. The list is posted even if
        // it is still empty.
        if (items.isEmpty()) {
            List<PasterInfo> cachedItems = readCache();
            items.addAll(cachedItems);
        }
        liveItems.postValue(items);
    }

    @Override
    protected List<PasterInfo> readCache() {
        String cachedStr = FileUtils.readStringFromFile("paster_2d_cache");
        return parseJson(cachedStr);
    }

    @Override
    protected RequestParams buildParams() {
        RequestParams params = RequestParams.createDefault();
        // Asks for page 1 with 12 entries of type 0.
        params.addIntParam("type", 0);
        params.addIntParam("page", 1);
        params.addIntParam("pagesize", 12);

        return params;
    }

    @Override
    protected void onRequestError(HttpException ex) {
    }

    /**
     * The raw response, still encrypted, is cached when it yields items, so readCache can parse
     * it the same way.
     */
    @Override
    protected void onData(String jsonString, boolean refresh) {
        List<PasterInfo> items = parseJson(jsonString);
        // An empty result counts as an error and leaves items and the cache as they were. It can
        // come from a status other than 1, a decrypt or parse failure, or no valid entries.
        if (items.isEmpty()) {
            // 数据为空时按异常上报
            PasterReport.reportLoadStickerError(category, System.currentTimeMillis()-requestTime, "exception");
        } else {
            firstLoad = false;
            saveCache("paster_2d_cache", jsonString);
            this.items.clear();
            this.items.addAll(items);

            // With reload the flag is false, and posting is left to publish.
            if (refresh)
                this.liveItems.postValue(this.items);

            PasterReport.reportLoadStickerSuccess(category, System.currentTimeMillis()-requestTime);
        }
    }

    /**
     * Entries are returned only when status is 1. The data field is an encrypted string that
     * AesCipher decrypts into a JSON array, and entries for which PasterInfo.fromJson gives null
     * are skipped. Any exception is printed and ends parsing with whatever was gathered.
     */
    private List<PasterInfo> parseJson(String json) {
        List<PasterInfo> parsedPasters = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int status = jsonObject.optInt("status");
            if (status == 1) {
                String dataJson = jsonObject.optString("data");
                dataJson = AesCipher.decrypt(dataJson);

                JSONArray array = new JSONArray(dataJson);
                for (int i = 0; i < array.length(); i++) {
                    PasterInfo pasterInfo = PasterInfo.fromJson(array.optJSONObject(i));
                    if (null != pasterInfo) {
                        parsedPasters.add(pasterInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedPasters;
    }
}
