/*
 * Uploads one chunk of a local file to the upload URL by looping over numbered states, once per
 * call to run() on a worker thread. State 1 asks the server how many bytes of the chunk it holds,
 * state 2 posts the next slice from that offset, 3 means the server confirmed the whole chunk and
 * 4 means the retry policy gave up. Both request steps parse a JSON reply with a status field and
 * set the next state, and failures pass through the retry policy, which sends the task back to
 * state 1 or ends it in state 4. Offsets, MD5 and speed are written into the shared
 * UploadChunkInfo, and each way out of the loop calls one of onStopped, onSuccess or onFailed on
 * the listener, if one is set.
 */
package com.lanreza.rainbow.upload;

import android.util.Log;

import com.lanreza.rainbow.bean.UploadChunkInfo;
import com.lanreza.rainbow.http.HttpClient;
import com.lanreza.rainbow.http.HttpException;
import com.lanreza.rainbow.http.RequestParams;
import com.lanreza.rainbow.retry.FallbackRetryPolicy;
import com.lanreza.rainbow.retry.RetryPolicy;
import com.lanreza.rainbow.util.Logger;
import com.lanreza.rainbow.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ChunkUploader implements Runnable {

    /**
     * onStopped, onSuccess and onFailed are called from the thread running run();
     * uploadedBytesInSession is uploadedLength minus the value it had when run started.
     */
    public static interface ChunkListener {
        void onStopped(UploadChunkInfo task);

        void onSuccess(UploadChunkInfo task, long uploadedBytesInSession);

        void onProgress(UploadChunkInfo task, long totalLength, long uploadedLength);

        void onFailed(UploadChunkInfo task, long uploadedBytesInSession);
    }

    /**
     * Set by requestStop and read once before every loop step, always under this object's own
     * monitor.
     */
    private final AtomicBoolean stopRequested;
    /**
     * Set only by signalDone at the end of run; requestStop(true) waits on this object's monitor
     * until it is true.
     */
    private final AtomicBoolean finished;
    private UploadChunkInfo taskInfo;
    private ChunkListener listener;
    private RetryPolicy retryPolicy;
    /**
     * Taken in run and used with startOffset to compute session bytes, speed and totalUploadTime.
     */
    private long startTime;
    private String errorMessage;
    /**
     * 0 before run, then 1 query, 2 upload slice, 3 confirmed, 4 failed; changed only through
     * setState.
     */
    private int state;
    private long startOffset;

    public ChunkUploader(UploadChunkInfo taskInfo) {
        this.taskInfo = taskInfo;
        this.retryPolicy = new FallbackRetryPolicy();
        this.stopRequested = new AtomicBoolean(false);
        this.finished = new AtomicBoolean(false);
    }

    public void setListener(ChunkListener listener) {
        this.listener = listener;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * True for the two end states, confirmed (3) or failed (4).
     */
    public synchronized boolean isDone() {
        return (this.state == 4 || this.state == 3) ? true : false;
    }

    public synchronized int getState() {
        return this.state;
    }

    /**
     * Applies only the allowed moves: 1 is refused from 3, 2 only follows 1 or 2, and 3 and 4 are
     * taken from any state. A refused move or an unknown value leaves state unchanged and is only
     * logged. Because 3 cannot return to 1, running an uploader that already finished goes
     * straight to reporting success.
     */
    private synchronized void setState(int newState) {
        Logger.debug("UploadChunk", "pre-state:" + this.state + ", change to state:" + newState);
        int oldState = this.state;

        switch (newState) {

            case 1: /**
             * getChunkInfo
             */
                if (oldState == 0 ||
                        oldState == 1 ||
                        oldState == 2 ||
                        oldState == 4) {
                    this.state = newState;
                }
                break;

            case 2:  /**
             * uploadChunk
             */
                if (oldState == 1 ||
                        oldState == 2) {
                    this.state = newState;
                }
                break;

            case 4:  /**
             * severe error
             */
                this.state = newState;
                break;

            case 3:  /**
             * finish
             */
                this.state = newState;
                break;
        }
    }

    /**
     * Drives the states until an end state is reported or a stop is seen. The stop flag is checked
     * before every step, so a stop requested during a network call takes effect only after that
     * call returns. A stop seen before the finished or failed state is handled wins, and onStopped
     * is reported instead.
     */
    private void processStates() {
        boolean toExit = false;

        while (!toExit) {
            synchronized (this.stopRequested) {
                if (this.stopRequested.get()) {
                    long finishTime = System.currentTimeMillis() - this.startTime;
                    // Speed is bytes per second for this session and is left unchanged when no
                    // whole millisecond has passed, which avoids dividing by zero. Example:
                    // 3,000,000 bytes sent since startOffset in 1,500 ms gives 2,000,000.
                    if (finishTime > 0L) {
                        this.taskInfo.uploadSpeed = ((this.taskInfo.uploadedLength - this.startOffset) * 1000L / finishTime);
                    }

                    UploadChunkInfo stoppedInfo = this.taskInfo;
                    stoppedInfo.totalUploadTime += finishTime;

                    if (this.listener != null) {
                        this.listener.onStopped(this.taskInfo);
                    }

                    return;
                }
            }

            /**
             * 任务没有被stop
             */
            long finishTime;
            switch (getState()) {
                case 1:
                    queryChunkInfo();
                    break;

                case 2:
                    uploadChunk();
                    break;

                // A confirmed chunk is reported through onSuccess, with the bytes sent in this
                // session.
                case 3:
                    finishTime = System.currentTimeMillis() - this.startTime;
                    if (finishTime > 0L) {
                        this.taskInfo.uploadSpeed = ((this.taskInfo.uploadedLength - this.startOffset) * 1000L / finishTime);
                    }

                    UploadChunkInfo finishedInfo = this.taskInfo;
                    finishedInfo.totalUploadTime += finishTime;
                    if (this.listener != null) {
                        this.listener.onSuccess(this.taskInfo, this.taskInfo.uploadedLength - this.startOffset);
                    }
                    toExit = true;
                    break;

                // Reached when the retry policy declines; errorMessage keeps the text of the last
                // failure.
                case 4:
                    finishTime = System.currentTimeMillis() - this.startTime;
                    if (finishTime > 0L) {
                        this.taskInfo.uploadSpeed = ((this.taskInfo.uploadedLength - this.startOffset) * 1000L / finishTime);
                    }

                    UploadChunkInfo failedInfo = this.taskInfo;
                    failedInfo.totalUploadTime += finishTime;
                    if (this.listener != null) {
                        this.listener.onFailed(this.taskInfo, this.taskInfo.uploadedLength - this.startOffset);
                    }
                    toExit = true;
                    break;
            }
        }
    }

    /**
     * Asks the server how much of this chunk it already has and picks the next state from the
     * reply. Status 1 reads have_upload_size and check_md5 from data, status 0 means nothing is
     * stored, and any other status goes to the retry handler as the code.
     */
    private void queryChunkInfo() {
        RequestParams requestParams = new RequestParams();
        requestParams.putParam("method", "getchunkinfo");
        requestParams.putParam("upload_file_token", this.taskInfo.uploadChunkToken);
        requestParams.putLongParam("chunk_filesize", this.taskInfo.chunkFileSize);
        requestParams.putParam("chunk_md5", this.taskInfo.chunkMD5);

        // The casts require String keys and values in extRequestParam.
        if (this.taskInfo.extRequestParam != null) {
            Iterator iterator = this.taskInfo.extRequestParam.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                requestParams.putParam((String) entry.getKey(), (String) entry.getValue());
            }
        }

        String response = "";
        // Stays -1 if the request or JSON parse fails before a status is read, and the retry
        // handler then sees -1 as the code.
        int status = -1;
        try {
            response = HttpClient.getInstance().postForm(this.taskInfo.uploadUrl, requestParams);
            Logger.debug("UploadChunk", "get chunk info response=" + response);

            JSONObject jsonObj = new JSONObject(response);
            status = jsonObj.optInt("status");

            int checkMd5 = 0;
            if (status == 1) {
                JSONObject dataObj = jsonObj.optJSONObject("data");
                this.taskInfo.uploadedLength = dataObj.optLong("have_upload_size");
                checkMd5 = dataObj.optInt("check_md5");
            } else if (status == 0) {
                this.taskInfo.uploadedLength = 0L;
            } else {
                handleChunkInfoResult(UploadException.withCodes(status, 0));
                return;
            }

            // A full chunk counts as done only if the server also reports check_md5 == 1.
            // Otherwise the offset resets to 0 and the MD5 is recomputed from the file range that
            // starts at chunkStartOffset and runs chunkFileSize bytes, so the whole chunk is sent
            // again.
            boolean uploadDone = this.taskInfo.uploadedLength >= this.taskInfo.chunkFileSize;
            if (uploadDone) {
                if (checkMd5 == 1) {
                    setState(3);
                } else {
                    this.taskInfo.uploadedLength = 0L;
                    try {
                        this.taskInfo.chunkMD5 = Md5Utils.md5Range(new File(this.taskInfo.filePath), this.taskInfo.chunkStartOffset, this.taskInfo.chunkFileSize);
                    } catch (Exception ex) {
                    }
                    setState(2);
                }
            } else {
                setState(2);
            }
        } catch (Exception e) {
            this.errorMessage = ("get chunk info failed, response= " + response + ", message=" + e.getMessage());

            Logger.error("UploadChunk", "get chunk info error " + e.getMessage());
            // errCode holds the HTTP code only for an HttpException and becomes the sub-code,
            // while the retry decision switches on the status.
            int errCode = 0;
            if ((e instanceof HttpException)) {
                errCode = ((HttpException) e).getCode();
            }

            handleChunkInfoResult(UploadException.withCodeAndCause(status, errCode, e));
        }
    }

    /**
     * When the policy accepts the error under key_get_chunk_info, one internal retry is counted
     * and the task returns to the query step. Otherwise the chunk fails in state 4. Of the listed
     * codes only 421 does extra work first, recomputing the chunk MD5.
     */
    private void handleChunkInfoResult(UploadException uploadEx) {
        if (this.retryPolicy.shouldRetry("key_get_chunk_info", uploadEx)) {
            this.taskInfo.internalRetryTimes += 1;

            switch (uploadEx.getCode()) {
                case 404:

                case 417:
                    break;
                case 421:
                    try {
                        this.taskInfo.chunkMD5 = Md5Utils.md5Range(new File(this.taskInfo.filePath), this.taskInfo.chunkStartOffset, this.taskInfo.chunkFileSize);
                    } catch (IOException e) {
                        Logger.error("Upload", "get chunk md5 error " + e.getMessage());
                    }
                    break;
            }

            setState(1);
        } else {
            setState(4);
        }
    }

    /**
     * Posts one slice of at most sliceSize bytes starting at uploadedLength within the chunk, then
     * takes the server's have_upload_size from the reply as the new offset.
     */
    private void uploadChunk() {
        long readLen = this.taskInfo.sliceSize;
        // Clamps the slice to the bytes left. Example: chunkFileSize 5,242,880, uploadedLength
        // 4,194,304 and sliceSize 2,097,152 give readLen 1,048,576.
        if (this.taskInfo.chunkFileSize - this.taskInfo.uploadedLength < readLen) {
            readLen = this.taskInfo.chunkFileSize - this.taskInfo.uploadedLength;
        }

        RequestParams formParams = new RequestParams();
        formParams.putParam("method", "uploadfilechunk");
        formParams.putParam("upload_file_token", this.taskInfo.uploadChunkToken);
        formParams.putLongParam("chunk_filesize", this.taskInfo.chunkFileSize);
        formParams.putParam("chunk_md5", this.taskInfo.chunkMD5);
        formParams.putLongParam("offset", this.taskInfo.uploadedLength);
        formParams.putLongParam("length", readLen);

        if (this.taskInfo.extRequestParam != null) {
            Iterator iterator = this.taskInfo.extRequestParam.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                formParams.putParam((String) entry.getKey(), (String) entry.getValue());
            }
        }

        InputStream in;
        try {
            in = new FileInputStream(new File(this.taskInfo.filePath));
            // The two skips place the stream at chunkStartOffset + uploadedLength in the file,
            // where this slice begins.
            if (this.taskInfo.chunkStartOffset > 0L) {
                in.skip(this.taskInfo.chunkStartOffset);
            }
            if (this.taskInfo.uploadedLength > 0L) {
                in.skip(this.taskInfo.uploadedLength);
            }
        } catch (Exception e) {
            this.errorMessage = ("upload file chunk failed, message=" + e.getMessage());
            Logger.error("UploadChunk", "upload chunk error " + e.getMessage());
            // A local open or seek failure is reported with code -1001 through the same retry
            // handler as server errors.
            handleUploadChunkResult(UploadException.withCause(-1001, e));
            return;
        }

        // The stream becomes the multipart data field, with readLen as its length.
        formParams.setStreamParam("data", this.taskInfo.filePath, in, readLen, this.taskInfo.mimeType);

        String response = "";
        int status = -1;
        try {

            response = HttpClient.getInstance().postMultipart(this.taskInfo.uploadUrl, formParams, new HttpClient.ProgressCallback() {
                @Override
                public void onProgress(long total, long sendLen) {
                    // Progress is measured against the whole chunk: bytes confirmed before this
                    // slice plus the bytes sent in it so far.
                    if (ChunkUploader.this.listener != null)
                        ChunkUploader.this.listener.onProgress(ChunkUploader.this.taskInfo, ChunkUploader.this.taskInfo.chunkFileSize, ChunkUploader.this.taskInfo.uploadedLength + sendLen);
                }

                @Override
                public void onError(HttpException exception) {
                }

                @Override
                public boolean handleResult(String result) {
                    return false;
                }
            });
            Logger.debug("UploadChunk", "upload chunk response=" + response);

            JSONObject jsonObj = new JSONObject(response);
            status = jsonObj.optInt("status");

            if (status == 1) {
                JSONObject dataObj = jsonObj.optJSONObject("data");
                this.taskInfo.uploadedLength = dataObj.optLong("have_upload_size");
                int checkMd5 = dataObj.optInt("check_md5");

                // The server still lacks part of the chunk, so the task stays in state 2 and sends
                // the next slice from the new offset.
                if (this.taskInfo.uploadedLength < this.taskInfo.chunkFileSize) {
                    setState(2);

                    return;
                }

                if (checkMd5 == 1) {
                    setState(3);
                    return;
                }

                try {
                    this.taskInfo.chunkMD5 = Md5Utils.md5Range(new File(this.taskInfo.filePath), this.taskInfo.chunkStartOffset, this.taskInfo.chunkFileSize);
                } catch (Exception ex) {
                }
            } else {
                handleUploadChunkResult(UploadException.withCodes(status, 0));
                return;
            }

            // Reached for a full chunk the server has not MD5-checked. It goes straight back to
            // querying without the retry strategy, so it does not add to internalRetryTimes.
            this.errorMessage = ("upload chunk failed, response=" + response);
            setState(1);
        } catch (Exception e) {
            this.errorMessage = ("upload file chunk failed, response=" + response + ", message=" + e.getMessage());

            Logger.error("UploadChunk", "error " + e.getMessage());
            int errCode = 0;
            if ((e instanceof HttpException)) {
                errCode = ((HttpException) e).getCode();
            }
            handleUploadChunkResult(UploadException.withCodeAndCause(status, errCode, e));
        }
    }

    /**
     * Same retry handling as for chunk-info errors, but under key_upload_file_chunk. An accepted
     * retry goes to state 1, not 2, so the offset is fetched again before the next slice. Among
     * the listed codes only 421 does extra work, recomputing the MD5.
     */
    private void handleUploadChunkResult(UploadException uploadEx) {
        if (this.retryPolicy.shouldRetry("key_upload_file_chunk", uploadEx)) {
            this.taskInfo.internalRetryTimes += 1;
            switch (uploadEx.getCode()) {
                case 419:

                case 420:
                    break;
                case 421:
                    try {
                        this.taskInfo.chunkMD5 = Md5Utils.md5Range(new File(this.taskInfo.filePath), this.taskInfo.chunkStartOffset, this.taskInfo.chunkFileSize);
                    } catch (IOException e) {
                        Logger.error("Upload", "get chunk md5 error " + e.getMessage());
                    }
                    break;
                case 422:
                case 423:

                case 417:

                    break;
                case 300:
                    break;
                case 404:
                    break;
            }

            setState(1);
        } else {
            setState(4);
        }
    }


    /**
     * Blocks the caller until signalDone has run. The flag is checked under the same monitor
     * signalDone uses, so a finish that came first is not missed. An interrupt ends the wait early
     * and is only logged.
     */
    private void waitUntilDone() {
        synchronized (this.finished) {
            if (!this.finished.get()) {
                try {
                    this.finished.wait();
                } catch (InterruptedException e) {
                    Log.e("Upload", Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Wakes every thread in waitUntilDone; run calls it once, after processStates returns.
     */
    private void signalDone() {
        synchronized (this.finished) {
            this.finished.set(true);
            this.finished.notifyAll();
        }
    }

    @Override
    public void run() {
        setState(1);
        this.startTime = System.currentTimeMillis();
        // Records the progress held before this run, so session byte counts and speed leave it
        // out.
        this.startOffset = this.taskInfo.uploadedLength;
        processStates();
        signalDone();
    }

    /**
     * Asks the loop to stop at its next step. With waitToStop true it also blocks until run has
     * finished and the listener has been called.
     */
    public void requestStop(boolean waitToStop) {
        synchronized (this.stopRequested) {
            this.stopRequested.set(true);
        }
        if (waitToStop)
            waitUntilDone();
    }

    public UploadChunkInfo getTaskInfo() {
        return this.taskInfo;
    }
}
