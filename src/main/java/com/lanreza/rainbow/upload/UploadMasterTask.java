/*
 * Drives one multi-file upload through a polling state machine on the thread that calls run(). It
 * fetches an upload URL from the configured API, requests a task token and per-chunk tokens for
 * all files, and starts one UploadSlaverTask per file. It then polls those slavers every 300 ms
 * and finally sends the save request. Each step posts a form via HttpClient and parses a JSON
 * reply where status 1 means success; any other reply or an exception lets the retry policy choose
 * between repeating the step and failing. stop() may come from another thread; the loop checks the
 * stopped flag before each step and reports through the Listener.
 */
package com.lanreza.rainbow.upload;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lanreza.rainbow.UploadConfig;
import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.bean.UploadSlaverInfo;
import com.lanreza.rainbow.http.HttpClient;
import com.lanreza.rainbow.http.HttpException;
import com.lanreza.rainbow.http.RequestParams;
import com.lanreza.rainbow.retry.FallbackRetryPolicy;
import com.lanreza.rainbow.retry.RetryPolicy;
import com.lanreza.rainbow.util.Logger;
import com.lanreza.rainbow.util.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadMasterTask implements Runnable {

    /**
     * Callbacks run on the thread executing run(), except onProgress, which is called from the
     * slaver progress callback while the slaverTasks list is locked.
     */
    public interface Listener {
        /**
         * 获取到上传token
         */
        void onTokenReceived(UploadMasterInfo masterInfo);

        /**
         * 任务完成
         */
        void onSuccess(UploadMasterInfo masterInfo);

        /**
         * 上传进度
         */
        void onProgress(UploadMasterInfo masterInfo, long total, long progress);

        /**
         * 任务被停止
         */
        void onStopped(UploadMasterInfo masterInfo);

        /**
         * 任务失败
         */
        void onFailure(UploadMasterInfo masterInfo, String message);
    }

    /**
     * Set by stop() and read at the top of each loop pass; it is also the lock that makes the
     * check and the onStopped report one step.
     */
    private final AtomicBoolean stopped;
    /**
     * Becomes true after runStateMachine returns; its monitor is what awaitFinished waits on and
     * notifyFinished wakes.
     */
    private final AtomicBoolean finished;
    private UploadMasterInfo masterInfo;
    /**
     * Read and written only through the synchronized getState and setState, so the polling thread
     * and callers of getState see one value.
     */
    private int state;
    private long startTime;
    private RetryPolicy retryPolicy;
    /**
     * Holds one slaver per file, created on the first pass through state 3 and cleared when a
     * save-file retry restarts the upload; the list itself is the lock for adding, stopping and
     * progress summing.
     */
    private List<UploadSlaverTask> slaverTasks;
    private Listener listener;
    private Executor executor;
    /**
     * Failure text handed to onFailure; each request step overwrites it, and hasFailedSlaver
     * resets it to empty on every poll.
     */
    private String errorMessage;
    /**
     * Passed to each slaver, where it caps how many chunks run at once; it must be set above zero
     * before run(), since a slaver with 0 never dispatches a chunk.
     */
    private int concurrency;

    public UploadMasterTask(UploadMasterInfo masterInfo, Executor executor) {
        this.state = 0;
        this.masterInfo = masterInfo;
        this.executor = executor;
        this.stopped = new AtomicBoolean(false);
        this.finished = new AtomicBoolean(false);
        this.retryPolicy = new FallbackRetryPolicy();
        this.slaverTasks = new ArrayList<>();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Asks every started slaver to stop first, then raises the flag the loop checks, so a request
     * already in flight finishes before the loop sees it. With waitForFinish true the caller
     * blocks until run() has left its loop, so run() must be executing or about to execute or the
     * caller stays blocked.
     */
    public void stop(boolean waitForFinish) {
        synchronized (slaverTasks) {
            for (int i = 0; i < slaverTasks.size(); ++i) {
                UploadSlaverTask task = slaverTasks.get(i);
                task.stop(waitForFinish);
            }
        }
        synchronized (stopped) {
            stopped.set(true);
        }
        if (waitForFinish) {
            awaitFinished();
        }
    }

    /**
     * Retrying sets state 1 again so the next pass repeats the URL request; otherwise the task
     * fails.
     */
    private void onUploadUrlResult(UploadException error) {
        if (retryPolicy.shouldRetry("get_upload_url", error)) {
            masterInfo.internalRetryTimes++;
            setState(1);
        } else {
            setState(5);
        }
    }

    /**
     * Posts only the extra request parameters to the configured URL API; on status 1 the reply's
     * data string becomes the upload URL used by every later request and by each slaver.
     */
    private void requestUploadUrl() {
        RequestParams params = new RequestParams();
        if (masterInfo.extRequestParam != null) {
            for (Map.Entry<String, String> entry : masterInfo.extRequestParam.entrySet()) {
                params.putParam(entry.getKey(), entry.getValue());
            }
        }
        String responseStr = "";
        // Stays -1 when the request or JSON parse throws before a status is read, so the exception
        // passed on carries -1 rather than a server status.
        int httpStatus = -1;
        try {
            String url = UploadConfig.getInstance().getUploadUrlApi();
            responseStr = HttpClient.getInstance().postForm(url, params);
            Logger.debug("UploadMaster", "get upload url response=" + responseStr);
            JSONObject response = new JSONObject(responseStr);
            httpStatus = response.optInt("status");
            if (httpStatus == 1) {
                String uploadUrl = response.optString("data");
                masterInfo.uploadUrl = uploadUrl;
                setState(2);
            } else {
                errorMessage = "get upload url failed, return response=" + responseStr;
                onUploadUrlResult(UploadException.withCodes(httpStatus, 0));
            }
        } catch (Exception ex) {
            errorMessage = "get upload url failed, response=" + responseStr + ", message=" + ex.getMessage();
            Logger.error("UploadMaster", "get upload url error" + ex.getMessage());
            // HTTP code from an HttpException, else 0 for parse and other errors.
            int httpCode = 0;
            if (ex instanceof HttpException) {
                httpCode = ((HttpException) ex).getCode();
            }
            onUploadUrlResult(UploadException.withCodeAndCause(httpStatus, httpCode, ex));
        }
    }

    /**
     * On a retry the error code picks which file attribute to recompute before the token request
     * is sent again: 408/409 the name from the path, 410/411 the chunk count from the size,
     * 412/413 the size from disk, 414 the MD5; other codes resend unchanged. A failed MD5 read is
     * logged and leaves the old value.
     */
    private void onUploadTokenResult(UploadException error) {
        if (retryPolicy.shouldRetry("get_upload_token", error)) {
            masterInfo.internalRetryTimes++;
            if (error.getCode() == 408 || error.getCode() == 409) {
                for (Map.Entry<String, UploadSlaverInfo> entry : masterInfo.uploadFiles.entrySet()) {
                    UploadSlaverInfo info = entry.getValue();
                    info.fileName = new File(info.filePath).getName();
                }
            } else if (error.getCode() == 410 || error.getCode() == 411) {
                for (Map.Entry<String, UploadSlaverInfo> entry : masterInfo.uploadFiles.entrySet()) {
                    UploadSlaverInfo info = entry.getValue();
                    info.chunkNumber = UploadTaskManager.getSliceCount(info.fileSize);
                }
            } else if (error.getCode() == 412 || error.getCode() == 413) {
                for (Map.Entry<String, UploadSlaverInfo> entry : masterInfo.uploadFiles.entrySet()) {
                    UploadSlaverInfo info = entry.getValue();
                    info.fileSize = new File(info.filePath).length();
                }
            } else if (error.getCode() == 414) {
                for (Map.Entry<String, UploadSlaverInfo> entry : masterInfo.uploadFiles.entrySet()) {
                    UploadSlaverInfo info = entry.getValue();
                    try {
                        info.fileMd5 = Md5Utils.md5(new File(info.filePath));
                    } catch (IOException e) {
                        Logger.error("UploadMaster", "error " + e.getMessage());
                    }
                }
            } else if (error.getCode() == 407) {
            } else if (error.getCode() == 415) {
            }
            // Staying in state 2 makes the next pass repeat the token request with the updated
            // values.
            setState(2);
        } else {
            setState(5);
        }
    }

    /**
     * A token already held from an earlier run skips straight to uploading. Otherwise each file is
     * described by name, chunk count, size and MD5 in a JSON array sent Base64-encoded as detail;
     * a file whose entry fails to build is logged and left out.
     */
    private void requestUploadToken() {
        if (!TextUtils.isEmpty(masterInfo.taskToken)) {
            Logger.debug("UploadMaster", "upload token is not null:" + masterInfo.taskToken);
            setState(3);
            return;
        }
        RequestParams params = new RequestParams();
        params.putParam("method", "getuploadtoken");
        if (masterInfo.uploadFiles != null) {
            JSONArray fileArray = new JSONArray();
            for (Map.Entry<String, UploadSlaverInfo> entry : masterInfo.uploadFiles.entrySet()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", entry.getValue().fileName);
                    obj.put("chunk_num", entry.getValue().chunkNumber);
                    obj.put("filesize", entry.getValue().fileSize);
                    obj.put("md5", entry.getValue().fileMd5);
                    fileArray.put(obj);
                } catch (JSONException ex) {
                    Logger.error("UploadMaster", "get upload token with error param " + ex.getMessage());
                }
            }
            params.putParam("detail", Base64.encodeToString(fileArray.toString().getBytes(), Base64.DEFAULT));
        }
        if (masterInfo.extRequestParam != null) {
            for (Map.Entry<String, String> entry : masterInfo.extRequestParam.entrySet()) {
                params.putParam(entry.getKey(), entry.getValue());
            }
        }
        String responseStr = "";
        int httpStatus = -1;
        try {
            responseStr = HttpClient.getInstance().postForm(masterInfo.uploadUrl, params);
            Logger.debug("UploadMaster", "get upload token response=" + responseStr);
            JSONObject response = new JSONObject(responseStr);
            httpStatus = response.optInt("status");
            if (httpStatus == 1) {
                // With status 1 but no data object the state stays 2, so the loop sends the
                // request again.
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null) {
                    String taskToken = dataObj.optString("task_token");
                    masterInfo.taskToken = taskToken;
                    // Each detail entry is matched to a file by using its name as the key into
                    // uploadFiles; unknown names are ignored, and a missing token array gives that
                    // file an empty token list.
                    JSONArray detailArray = dataObj.optJSONArray("detail");
                    if (detailArray != null) {
                        for (int i = 0; i < detailArray.length(); ++i) {
                            JSONObject detailObj = detailArray.getJSONObject(i);
                            String fileName = detailObj.optString("name");
                            UploadSlaverInfo slaverInfo = masterInfo.uploadFiles.get(fileName);
                            if (slaverInfo != null) {
                                JSONArray uploadChunkTokenArray = detailObj.optJSONArray("upload_file_token");
                                List<String> uploadChunkTokenList = new ArrayList<>();
                                if (uploadChunkTokenArray != null) {
                                    for (int j = 0; j < uploadChunkTokenArray.length(); ++j) {
                                        uploadChunkTokenList.add(uploadChunkTokenArray.optString(j));
                                    }
                                }
                                slaverInfo.uploadChunkToken = uploadChunkTokenList;
                            }
                        }
                    }
                    // Lets the listener see the new task token and chunk tokens before uploading
                    // starts.
                    if (listener != null) {
                        listener.onTokenReceived(masterInfo);
                    }
                    setState(3);
                }
            } else {
                errorMessage = "get upload token failed, return response=" + responseStr;
                onUploadTokenResult(UploadException.withCodes(httpStatus, 0));
            }
        } catch (Exception ex) {
            errorMessage = "get upload token failed, response=" + responseStr + ", message=" + ex.getMessage();
            Logger.error("UploadMaster", "get upload token error " + ex.getMessage());
            int httpCode = 0;
            if (ex instanceof HttpException) {
                httpCode = ((HttpException) ex).getCode();
            }
            onUploadTokenResult(UploadException.withCodeAndCause(httpStatus, httpCode, ex));
        }
    }

    /**
     * Slavers are created only on a pass that finds the list empty, each given the master's URL
     * and extra parameters and started at once. Every pass then checks them: failure wins, full
     * success moves to saving, and otherwise the thread sleeps 300 ms so the loop polls again.
     * With no files the empty list counts as completed and the task goes straight to saving.
     */
    private void runUploadTasks() {
        if (masterInfo.uploadFiles != null && slaverTasks.size() == 0) {
            for (Map.Entry<String, UploadSlaverInfo> entry : masterInfo.uploadFiles.entrySet()) {
                UploadSlaverInfo slaverInfo = entry.getValue();
                slaverInfo.extRequestParam = masterInfo.extRequestParam;
                slaverInfo.uploadUrl = masterInfo.uploadUrl;
                UploadSlaverTask slaverTask = new UploadSlaverTask(slaverInfo, executor);
                slaverTask.setConcurrency(concurrency);
                slaverTask.setListener(slaverListener);
                slaverTask.start();
                synchronized (slaverTasks) {
                    slaverTasks.add(slaverTask);
                }
            }
        }
        if (hasFailedSlaver()) {
            setState(5);
        } else {
            if (allSlaversCompleted()) {
                setState(4);
            } else {
                SystemClock.sleep(300);
            }
        }
    }

    /**
     * True only when every slaver has stopped without failing; one still running or failed gives
     * false.
     */
    private boolean allSlaversCompleted() {
        for (UploadSlaverTask slaverTask : slaverTasks) {
            if (!slaverTask.isStopped()) {
                return false;
            }
            if (slaverTask.isFailed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as any slaver is still running, so failure is reported only after all
     * have stopped; then the chunk errors of every failed slaver are concatenated into
     * errorMessage, which each call clears first.
     */
    private boolean hasFailedSlaver() {
        boolean failed = false;
        errorMessage = "";
        for (UploadSlaverTask slaverTask : slaverTasks) {
            if (!slaverTask.isStopped()) {
                return false;
            }
            if (slaverTask.isFailed()) {
                failed = true;
                errorMessage += slaverTask.getChunkErrors();
            }
        }
        return failed;
    }

    /**
     * Ignores the single slaver's figures and sums size and progress over all slavers, so the
     * listener always gets whole-task totals; slavers at 40 of 100 and 10 of 50 give total 150 and
     * progress 50.
     */
    private UploadSlaverTask.ProgressListener slaverListener = new UploadSlaverTask.ProgressListener() {
        @Override
        public void onProgress(long totalSize, long currentProgress) {
            synchronized (slaverTasks) {
                long total = 0;
                long progress = 0;
                for (UploadSlaverTask slaver : slaverTasks) {
                    total += slaver.getTotalSize();
                    progress += slaver.getCurrentProgress();
                }
                Logger.debug("Upload", "onUploadChunkProgress, total:" + total + ", progress:" + progress);
                if (listener != null) {
                    listener.onProgress(masterInfo, total, progress);
                }
            }
        }
    };

    /**
     * Codes 300, 301 and 302 restart the chunk upload: the current slavers' retry counts are added
     * to internalRetryTimes before the list is cleared, since they would otherwise be lost, and
     * state 3 makes runUploadTasks build fresh slavers with the same tokens; 302 first recomputes
     * every file's MD5. Any other retryable code stays in state 4 and resends the save request.
     */
    private void onSaveFileResult(UploadException error) {
        if (retryPolicy.shouldRetry("save_file", error)) {
            masterInfo.internalRetryTimes++;
            if (error.getCode() == 300) {
                masterInfo.internalRetryTimes += getRetryCount();
                slaverTasks.clear();
                setState(3);
            } else if (error.getCode() == 301) {
                masterInfo.internalRetryTimes += getRetryCount();
                slaverTasks.clear();
                setState(3);
            } else if (error.getCode() == 302) {
                for (Map.Entry<String, UploadSlaverInfo> entry : masterInfo.uploadFiles.entrySet()) {
                    UploadSlaverInfo info = entry.getValue();
                    try {
                        info.fileMd5 = Md5Utils.md5(new File(info.filePath));
                    } catch (IOException e) {
                        Logger.error("UploadMaster", "error " + e.getMessage());
                    }
                }
                masterInfo.internalRetryTimes += getRetryCount();
                slaverTasks.clear();
                setState(3);
            } else if (error.getCode() == 403) {
                setState(4);
            } else {
                setState(4);
            }
        } else {
            setState(5);
        }
    }

    /**
     * Sends the savefile request with the task token; status 1 here is the only way the task
     * reaches state 6.
     */
    private void saveFile() {
        RequestParams params = new RequestParams();
        params.putParam("method", "savefile");
        params.putParam("task_token", masterInfo.taskToken);
        if (masterInfo.extRequestParam != null) {
            for (Map.Entry<String, String> entry : masterInfo.extRequestParam.entrySet()) {
                params.putParam(entry.getKey(), entry.getValue());
            }
        }
        String responseStr = "";
        int httpStatus = -1;
        try {
            responseStr = HttpClient.getInstance().postForm(masterInfo.uploadUrl, params);
            Logger.debug("UploadMaster", "save file response=" + responseStr);
            JSONObject response = new JSONObject(responseStr);
            httpStatus = response.optInt("status");
            if (httpStatus == 1) {
                setState(6);
            } else {
                errorMessage = "save file failed, response=" + responseStr;
                onSaveFileResult(UploadException.withCodes(httpStatus, 0));
            }
        } catch (Exception ex) {
            errorMessage = "save file failed, response=" + responseStr + ", message=" + ex.getMessage();
            Logger.error("UploadMaster", "save file error " + ex.getMessage());
            int httpCode = 0;
            if (ex instanceof HttpException) {
                httpCode = ((HttpException) ex).getCode();
            }
            onSaveFileResult(UploadException.withCodeAndCause(httpStatus, httpCode, ex));
        }
    }

    public synchronized int getState() {
        return this.state;
    }

    // 状态: 0初始 1请求url 2请求token 3上传中 4保存文件 5失败 6完成
    private synchronized void setState(int newState) {
        Logger.debug("UploadMaster", "pre-state:" + state + ", change to state:" + newState);
        // Moves only along allowed edges and silently ignores others: 1 from 0 or 1, 2 from 1 or
        // 2, 3 from 2, 3 or 4, 4 from 3 or 4, while 5 and 6 are accepted from any state; a late
        // setState(3) after reaching 5 leaves the task failed.
        switch (newState) {
            case 1:
                if (this.state == 0 || this.state == 1) {
                    this.state = newState;
                }
                break;
            case 2:
                if (this.state == 1 || this.state == 2) {
                    this.state = newState;
                }
                break;
            case 3:
                if (this.state == 3 || this.state == 2 || this.state == 4) {
                    this.state = newState;
                }
                break;
            case 4:
                if (this.state == 4 || this.state == 3) {
                    this.state = newState;
                }
                break;
            case 5:
                this.state = newState;
                break;
            case 6:
                this.state = newState;
                break;
            default:
                break;
        }
    }

    /**
     * Sums the lengths reported by each slaver's finished and failed chunks; used only for the
     * speed figure.
     */
    private long getUploadedLength() {
        long uploadedLength = 0;
        for (UploadSlaverTask slaver : slaverTasks) {
            uploadedLength += slaver.getUploadedLength();
        }
        return uploadedLength;
    }

    /**
     * Sum of chunk retry counts over the current slavers.
     */
    private int getRetryCount() {
        int count = 0;
        for (UploadSlaverTask slaver : slaverTasks) {
            count += slaver.getRetryCount();
        }
        return count;
    }

    /**
     * Loops until state 5 or 6 is handled or a stop is seen; each pass runs one step, and a step
     * that neither advances nor fails is simply repeated on the next pass. State 0 matches no
     * case, which is why run() sets 1 before entering.
     */
    private void runStateMachine() {
        boolean finished = false;
        while (!finished) {
            synchronized (stopped) {
                if (stopped.get()) {
                    // Elapsed time since run() started; speed is length per second, so 3,000,000
                    // uploaded in 1,500 ms gives 2,000,000, and the time > 0 check avoids dividing
                    // by zero.
                    long time = System.currentTimeMillis() - startTime;
                    if (time > 0) {
                        masterInfo.uploadSpeed = getUploadedLength() * 1000 / time;
                    }
                    // Added rather than assigned, so time from earlier runs of the same info
                    // accumulates.
                    masterInfo.totalUploadTime += time;
                    masterInfo.internalRetryTimes += getRetryCount();
                    if (listener != null) {
                        listener.onStopped(masterInfo);
                    }
                    return;
                }
            }
            switch (getState()) {
                case 1: // 请求上传url
                    requestUploadUrl();
                    break;

                case 2: // 请求上传token
                    requestUploadToken();
                    break;

                case 3: // 文件分片上传中
                    runUploadTasks();
                    break;

                case 4: // 保存文件
                    saveFile();
                    break;

                case 5: // 失败
                    // Same accounting as on stop, then errorMessage is reported as the failure
                    // text.
                    long time = System.currentTimeMillis() - startTime;
                    if (time > 0) {
                        masterInfo.uploadSpeed = getUploadedLength() * 1000 / time;
                    }
                    masterInfo.totalUploadTime += time;
                    masterInfo.internalRetryTimes += getRetryCount();
                    if (listener != null) {
                        listener.onFailure(masterInfo, errorMessage);
                    }
                    finished = true;
                    break;

                case 6: // 完成
                    // Same accounting as on stop and failure, then success is reported.
                    long finishTime = System.currentTimeMillis() - startTime;
                    if (finishTime > 0) {
                        masterInfo.uploadSpeed = getUploadedLength() * 1000 / finishTime;
                    }
                    masterInfo.totalUploadTime += finishTime;
                    masterInfo.internalRetryTimes += getRetryCount();
                    if (listener != null) {
                        listener.onSuccess(masterInfo);
                    }
                    finished = true;
                    break;
            }
        }
    }

    /**
     * Returns at once if the loop has already ended, otherwise waits for notifyFinished; an
     * interrupt is logged and ends the wait early.
     */
    private void awaitFinished() {
        synchronized (finished) {
            if (!finished.get()) {
                try {
                    finished.wait();
                } catch (InterruptedException e) {
                    Log.e("Upload", Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Setting the flag and notifying under the same monitor means a waiter that checked the flag
     * cannot miss the wakeup.
     */
    private void notifyFinished() {
        synchronized (finished) {
            finished.set(true);
            finished.notifyAll();
        }
    }

    /**
     * Sets state 1 (accepted only from 0 or 1) and the start time, runs the loop on the calling
     * thread, then releases any stop(true) waiter whether the loop succeeded, failed or was
     * stopped.
     */
    @Override
    public void run() {
        setState(1);
        startTime = System.currentTimeMillis();
        runStateMachine();
        notifyFinished();
    }
}
