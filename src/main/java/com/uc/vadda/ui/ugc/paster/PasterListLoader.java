/*
 * Base for sticker list loaders. fetch posts the subclass's parameters to the sticker list URL,
 * reports start, network error and timing through PasterReport, and hands the response to onData
 * with a refresh flag. Subclasses fill items and post them through liveItems, which observe ties
 * to a lifecycle owner. refresh asks onData to post at once; reload leaves posting to the caller.
 */
package com.uc.vadda.ui.ugc.paster;

import com.uc.vadda.core.ugc.PasterInfo;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public abstract class PasterListLoader {

    List<PasterInfo> items = new ArrayList<>();

    // 用于触发界面刷新的实时列表
    android.arch.lifecycle.MutableLiveData<List<PasterInfo>> liveItems = new android.arch.lifecycle.MutableLiveData<>();

    List<PasterInfo> parsedItems = new ArrayList<>();

    protected abstract List<PasterInfo> readCache();
    protected abstract void onRequestError(HttpException ex);
    protected abstract void onData(String jsonString, boolean refresh);

    protected abstract RequestParams buildParams();


    // 贴纸的分类，用于数据上报
    int category;

    PasterListLoader(int category) {
        this.category = category;
    }

    public abstract void start();
    public abstract void publish();

    public void observe(android.arch.lifecycle.LifecycleOwner owner, android.arch.lifecycle.Observer<List<PasterInfo>> observer) {
        liveItems.observe(owner, observer);
    }

    // 数据更新时触发界面更新
    void refresh() {
        fetch(true);
    }

    // 不触发界面更新，由调用方决定时机去触发
    void reload() {
        fetch(false);
    }

    /**
     * Set at each fetch start; an overlapping second fetch overwrites it, so both reports measure
     * from the later start.
     */
    long requestTime;
    private void fetch(final boolean refresh) {
        String url = ApiUrls.buildConfiguredUrl(ApiUrls.bgImgStickerListPath);

        final RequestParams params = buildParams();

        requestTime = System.currentTimeMillis();
        PasterReport.reportLoadStickerStart(category);
        // The refresh flag captured here tells onData whether to post the new list immediately.
        HttpManager.getInstance().postAsync(url, params, new HttpManager.ResponseHandler() {
            @Override
            public void onError(HttpException ex) {
                PasterReport.reportLoadStickerError(category, System.currentTimeMillis() - requestTime, "network");
                PasterListLoader.this.onRequestError(ex);
            }

            @Override
            public boolean onData(final String jsonString) {
                PasterListLoader.this.onData(jsonString, refresh);
                return false;
            }
        });
    }

    void saveCache(final String path, final String content) {
        // The write is posted to TaskScheduler, so saveCache returns before the file is written.
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                FileUtils.writeStringToFile(path, content);
            }
        });
    }
}
