/*
 * Supplies the sticker list for one category: a leading no-sticker entry, five built-in stickers,
 * then server stickers with predownload ones before the rest. start triggers the first request.
 * onData parses the response, caches it raw under paster_3d_cache and fills parsedItems and items.
 * publish and onRequestError fall back to the defaults plus the cached response when items is
 * empty. A valid response is a JSON object with status 1 whose data field is an AES-encrypted JSON
 * array of stickers.
 */
package com.uc.vadda.ui.ugc.paster;

import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.core.ugc.PasterInfo;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.MD5Utils;
import com.uc.vadda.util.ObjectFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasterListLoader2 extends PasterListLoader {
    // 本地默认贴纸数据
    private static final List<String> defaultNames = Arrays.asList("sunglasses", "smile", "cry", "rabbit", "film");
    private static final String[] defaultUrls = new String[]{
            "assets://st-res/sunglasses",
            "assets://st-res/smile",
            "http://videodata.example/in/__sticker/1/cry.zip?auth_key=AUTH_KEY_PLACEHOLDER&t=1522823614",
            "http://videodata.example/in/__sticker/1/rabbit.zip?auth_key=AUTH_KEY_PLACEHOLDER&t=1523972047",
            "http://videodata.example/in/__sticker/2/film.zip?auth_key=AUTH_KEY_PLACEHOLDER&t=1522823629"
    };
    /**
     * Cleared after the first response that yields stickers; until then each start call resets
     * parsedItems and requests again.
     */
    private boolean firstLoad = true;
    /**
     * Built once and then reused, so the same default PasterInfo objects appear in parsedItems and
     * items, and syncDefaultUrl and restoreDefaultPath rely on this to update them in place.
     */
    private List<PasterInfo> defaultPasters = new ArrayList<>();

    PasterListLoader2(int category) {
        super(category);
    }

    @Override
    public void start() {
        if (firstLoad) {
            parsedItems.clear();
            parsedItems.addAll(getDefaultPasters());
            reload();
        }
    }

    @Override
    public void publish() {
        // Only an empty items list is filled here, with the defaults and the cached response; a
        // filled list is posted as it is.
        if (items.isEmpty()) {
            items.addAll(getDefaultPasters());
            items.addAll(readCache());
        }
        liveItems.postValue(items);
    }

    @Override
    protected List<PasterInfo> readCache() {
        List<PasterInfo> prefetch = new ArrayList<>();
        List<PasterInfo> lazy = new ArrayList<>();
        // Any parse failure is caught inside parsePasters, so a bad cache yields only the entries
        // read before the failure, possibly none.
        String cacheJson = FileUtils.readStringFromFile("paster_3d_cache");
        parsePasters(cacheJson, prefetch, lazy);
        List<PasterInfo> list = new ArrayList<>();
        list.addAll(prefetch);
        list.addAll(lazy);
        return list;
    }

    @Override
    protected RequestParams buildParams() {
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("type", category);
        // Always asks for the first page of 12 stickers, along with the camera and screen sizes.
        params.addIntParam("page", 1);
        params.addIntParam("pagesize", 12);
        params.addIntParam("camera_w", DensityUtil.getCameraWidth(BaseApplication.getAppContext()));
        params.addIntParam("camera_h", DensityUtil.getCameraHeight(BaseApplication.getAppContext()));
        params.addIntParam("screen_w", DensityUtil.getScreenWidth(BaseApplication.getAppContext()));
        params.addIntParam("screen_h", DensityUtil.getScreenHeight(BaseApplication.getAppContext()));
        return params;
    }

    @Override
    protected void onData(String data, boolean refresh) {
        List<PasterInfo> prefetch = new ArrayList<>();
        List<PasterInfo> lazy = new ArrayList<>();
        parsePasters(data, prefetch, lazy);

        // A response with no new stickers, including one that holds only built-in names, is
        // handled as a failed request.
        if (prefetch.isEmpty() && lazy.isEmpty()) {
            onRequestError(new HttpException("data is empty"));
            PasterReport.reportLoadStickerError(category, System.currentTimeMillis() - requestTime, "exception");
        } else {
            firstLoad = false;
            // The raw response is cached only when it yields items.
            saveCache("paster_3d_cache", data);
            // parsePasters ran above against the previous parsedItems, so the default objects it
            // updated are the ones reinserted here.
            parsedItems.clear();
            parsedItems.addAll(getDefaultPasters());
            parsedItems.addAll(prefetch);
            parsedItems.addAll(lazy);
            items.clear();
            items.addAll(parsedItems);
            // A refresh is shown at once, without preloading or downloading.
            if (refresh) {
                liveItems.postValue(items);
            } else {
                preloadThumbnails();    // 预加载贴纸图片
                downloadMissing();      // 下载带prefetch标志的数据并解压
            }
            PasterReport.reportLoadStickerSuccess(category, System.currentTimeMillis() - requestTime);
        }
    }

    @Override
    protected void onRequestError(HttpException error) {
        // Items already shown are kept on failure. Only an empty list falls back to the defaults
        // plus the cache, and its predownload stickers are then fetched.
        if (items.isEmpty()) {
            items.addAll(getDefaultPasters());
            items.addAll(readCache());
            downloadMissing();
        }
    }

    // 解析贴纸数据
    // @param data      response数据
    // @param prefetch  预下载贴纸列表
    // @param lazy      其他贴纸列表
    private void parsePasters(String data, List<PasterInfo> prefetch, List<PasterInfo> lazy) {
        try {
            JSONObject json = new JSONObject(data);
            int status = json.optInt("status");
            // Any other status leaves both lists empty.
            if (status == 1) {
                data = json.optString("data");
                data = AesCipher.decrypt(data);
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    PasterInfo pasterInfo = PasterInfo.fromJson(jsonObject);
                    if (pasterInfo != null) {
                        // Server entries named like a built-in sticker are not listed again; they
                        // only update the built-in entry's url and local path.
                        if (!defaultNames.contains(pasterInfo.name)) {
                            restoreLocalPath(pasterInfo);
                            if (pasterInfo.predownload) {
                                // Either list may be null to drop that group.
                                if (prefetch != null) {
                                    prefetch.add(pasterInfo);
                                }
                            } else {
                                if (lazy != null) {
                                    lazy.add(pasterInfo);
                                }
                            }
                        } else {
                            int index = defaultNames.indexOf(pasterInfo.name);
                            syncDefaultUrl(index, pasterInfo);
                            restoreDefaultPath(index, pasterInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreLocalPath(PasterInfo pasterInfo) {
        // Copies extra from the record saved after an earlier download, but only while that folder
        // still exists.
        Object object = ObjectFileStore.loadObject(MD5Utils.md5(pasterInfo.url));
        if (object instanceof PasterInfo) {
            PasterInfo localInfo = (PasterInfo) object;
            if (!TextUtils.isEmpty(localInfo.extra) && new File(localInfo.extra).exists()) {
                pasterInfo.extra = localInfo.extra;
            }
        }
    }

    private void syncDefaultUrl(int index, PasterInfo pasterInfo) {
        // Bundled defaults keep their asset path, while a downloadable default takes the server
        // url when it differs. index + 1 skips the no-sticker entry at slot 0, which needs
        // parsedItems to begin with the default list. Example: "cry" is at index 2 in defaultNames
        // and at slot 3 in parsedItems.
        if (!defaultUrls[index].startsWith("assets://") && !pasterInfo.url.equals(defaultUrls[index])) {
            parsedItems.get(index + 1).url = pasterInfo.url;
        }
    }

    private void restoreDefaultPath(int index, PasterInfo pasterInfo) {
        // Looks the record up by the server url, which can differ from the url the entry started
        // with. A folder that still exists is copied to both the parsed object and the built-in
        // entry.
        Object object = ObjectFileStore.loadObject(MD5Utils.md5(pasterInfo.url));
        if (object != null && object instanceof PasterInfo) {
            PasterInfo localInfo = (PasterInfo) object;
            if (!TextUtils.isEmpty(localInfo.extra) && new File(localInfo.extra).exists()) {
                pasterInfo.extra = localInfo.extra;
                parsedItems.get(index + 1).extra = localInfo.extra;
            }
        }
    }

    private List<PasterInfo> getDefaultPasters() {
        if (!defaultPasters.isEmpty()) {
            return defaultPasters;
        }
        // 第一项表示无贴纸
        PasterInfo defaultPaster = new PasterInfo(-1);
        defaultPasters.add(defaultPaster);
        for (int i = 0; i < defaultNames.size(); i++) {
            PasterInfo pasterInfo = new PasterInfo(-1);
            pasterInfo.name = defaultNames.get(i);
            pasterInfo.preview = "assets://st-res/" + defaultNames.get(i) + ".png";
            initDefaultPaster(pasterInfo, i);
            defaultPasters.add(pasterInfo);
        }
        return defaultPasters;
    }

    private void initDefaultPaster(PasterInfo pasterInfo, int index) {
        if (defaultUrls[index].startsWith("assets://")) {
            pasterInfo.extra = defaultUrls[index];
        } else {
            pasterInfo.url = defaultUrls[index];
            // Downloadable defaults reuse a folder saved by an earlier download of the same url,
            // if that folder still exists.
            Object object = ObjectFileStore.loadObject(MD5Utils.md5(pasterInfo.url));
            if (object instanceof PasterInfo) {
                PasterInfo localInfo = (PasterInfo) object;
                if (!TextUtils.isEmpty(localInfo.extra) && new File(localInfo.extra).exists()) {
                    pasterInfo.extra = localInfo.extra;
                }
            }
        }
    }

    // 预加载数据中的贴纸图片
    private void preloadThumbnails() {
        for (PasterInfo pasterInfo : items) {
            // Only http previews are requested, with no target view or listener, ahead of display.
            if(!TextUtils.isEmpty(pasterInfo.preview)&&pasterInfo.preview.startsWith("http")){
                ImageLoaderManager.getInstance().loadImage(pasterInfo.preview, (DisplayImageOptions) null, (ImageLoadingListener) null);
            }
        }
    }

    // 下载带predownload标志的数据
    private void downloadMissing() {
        for (PasterInfo pasterInfo : items) {
            // Only predownload stickers without a local path are fetched. Each download runs on
            // its own, and failures are reported without a retry.
            if (TextUtils.isEmpty(pasterInfo.extra) && pasterInfo.predownload) {
                PasterReport.reportDownloadStickerStart(category, pasterInfo.name, true);
                final long startTime = System.currentTimeMillis();
                new PasterDownloader(pasterInfo).download(new PasterDownloader.DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        // Reloads extra from the record the downloader saved for this url.
                        restoreLocalPath(pasterInfo);
                        PasterReport.reportDownloadStickerSuccess(category, pasterInfo.name, System.currentTimeMillis() - startTime, true);
                    }

                    @Override
                    public void onError(int errCode) {
                        PasterReport.reportDownloadStickerError(category, pasterInfo.name, System.currentTimeMillis() - startTime, errCode, true);
                    }
                });
            }
        }
    }

}
