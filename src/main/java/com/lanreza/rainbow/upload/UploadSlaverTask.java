/*
 * Uploads one file as chunks: start() splits it into chunkNumber byte ranges, wraps each in a
 * ChunkUploader and queues it, and dispatchChunks hands queued chunks to the executor while
 * keeping at most concurrency of them running. Chunk callbacks free a slot, start the next queued
 * chunk, add up uploaded length and retries, and derive the slaver state that the master polls
 * through isStopped and isFailed. Progress is kept per chunk and summed into currentProgress for
 * the listener.
 */
package com.lanreza.rainbow.upload;

import android.util.Log;

import com.lanreza.rainbow.bean.UploadChunkInfo;
import com.lanreza.rainbow.bean.UploadSlaverInfo;
import com.lanreza.rainbow.util.Logger;
import com.lanreza.rainbow.util.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

public class UploadSlaverTask {
    /**
     * 0 new, 1 running, 3 a chunk stopped, 4 every chunk confirmed, 5 all chunks done with at
     * least one unconfirmed; isStopped counts only 4 and 5.
     */
    private int state;
    private int concurrency;
    private UploadSlaverInfo slaverInfo;
    private Executor executor;
    /**
     * Every chunk of the file, used to judge completion; runningTasks and pendingTasks split the
     * unfinished ones between started and queued.
     */
    private final List<ChunkUploader> chunkTasks;
    private final Map<UploadChunkInfo, ChunkUploader> runningTasks;
    private Queue<ChunkUploader> pendingTasks;
    private ProgressListener listener;
    /**
     * Latest progress figure per chunk; currentProgress is their sum.
     */
    private Map<UploadChunkInfo, Long> chunkProgress;
    private long currentProgress;
    private long totalSize;
    private long uploadedLength;
    private int retryCount;
    private String chunkErrors;

    public interface ProgressListener {
        void onProgress(long totalSize, long currentProgress);
    }

    public UploadSlaverTask(UploadSlaverInfo slaverInfo, Executor executor) {
        this.state = 0;
        this.slaverInfo = slaverInfo;
        this.executor = executor;
        this.chunkTasks = new ArrayList<>();
        this.runningTasks = new HashMap<>();
        this.pendingTasks = new LinkedList<>();
        this.chunkProgress = new HashMap<>();
    }

    /**
     * Does nothing while running (1) or after all chunks were confirmed (4). Otherwise it re-reads
     * the size from disk, queues every chunk (which already starts up to concurrency of them),
     * resets the counters and marks the task running.
     */
    public void start() {
        if (state != 1 && state != 4) {
            slaverInfo.fileSize = new File(slaverInfo.filePath).length();
            List<UploadChunkInfo> chunks = splitChunks();
            for (UploadChunkInfo chunk : chunks) {
                ChunkUploader task = new ChunkUploader(chunk);
                task.setListener(chunkListener);
                addChunk(task);
            }
            uploadedLength = 0;
            retryCount = 0;
            totalSize = slaverInfo.fileSize;
            setState(1);
        }
    }

    /**
     * Only chunks already running are asked to stop; queued chunks stay in the queue.
     */
    public void stop(boolean wait) {
        synchronized (runningTasks) {
            for (Map.Entry<UploadChunkInfo, ChunkUploader> entry : runningTasks.entrySet()) {
                ChunkUploader task = entry.getValue();
                task.requestStop(wait);
            }
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public synchronized boolean isFailed() {
        return state == 5;
    }

    public synchronized boolean isStopped() {
        return state == 5 || state == 4;
    }

    public String getChunkErrors() {
        return chunkErrors;
    }

    public long getUploadedLength() {
        return uploadedLength;
    }

    private ChunkUploader.ChunkListener chunkListener = new ChunkUploader.ChunkListener() {
        @Override
        public void onStopped(UploadChunkInfo task) {
            // State 3 is neither stopped nor failed to isStopped and isFailed, so the master keeps
            // polling this slaver.
            Logger.debug("Upload", "onUploadChunkStop, chunkInfo:" + task);
            setState(3);
        }

        @Override
        public void onSuccess(UploadChunkInfo task, long fileLength) {
            synchronized (runningTasks) {
                runningTasks.remove(task);
            }
            dispatchChunks();
            synchronized (UploadSlaverTask.this) {
                uploadedLength += fileLength;
                // Summed chunk retry counts; the master adds them to its internalRetryTimes.
                retryCount += task.internalRetryTimes;
            }
            if (allChunksConfirmed()) {
                setState(4);
            } else {
                if (allChunksDone()) {
                    setState(5);
                }
            }
            synchronized (chunkProgress) {
                chunkProgress.put(task, task.chunkFileSize);
                currentProgress = 0;
                for (Map.Entry<UploadChunkInfo, Long> entry : chunkProgress.entrySet()) {
                    currentProgress += entry.getValue();
                }
            }
            Logger.debug("Upload", "onUploadChunkSuccess, chunkInfo:" + task + ", uploadedLength:" + fileLength);

        }

        @Override
        public void onFailed(UploadChunkInfo task, long fileLength) {
            updateErrorMessage();
            synchronized (runningTasks) {
                runningTasks.remove(task);
            }
            dispatchChunks();
            synchronized (UploadSlaverTask.this) {
                uploadedLength += fileLength;
                retryCount += task.internalRetryTimes;
            }
            if (allChunksDone()) {
                setState(5);
            }
            Logger.debug("Upload", "onUploadChunkFailed, chunkInfo:" + task + ", uploadedLength:" + fileLength);
        }

        @Override
        public void onProgress(UploadChunkInfo task, long currentLength, long totalLength) {
            synchronized (chunkProgress) {
                chunkProgress.put(task, totalLength);
                currentProgress = 0;
                for (Map.Entry<UploadChunkInfo, Long> entry : chunkProgress.entrySet()) {
                    currentProgress += entry.getValue();
                }
                if (listener != null) {
                    listener.onProgress(totalSize, currentProgress);
                }
            }
        }
    };

    private void addChunk(ChunkUploader task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        synchronized (chunkTasks) {
            chunkTasks.add(task);
        }
        dispatchChunks();
    }

    /**
     * Starts at most one chunk per call, so addChunk and each finished chunk keep the running
     * count at or below concurrency: with concurrency 2 and 5 chunks the first two start from
     * addChunk and the rest wait for freed slots. A concurrency of 0 or less never starts a chunk.
     * The slot is taken under the lock before execute, so concurrent calls cannot overfill it.
     */
    private void dispatchChunks() {
        ChunkUploader task;
        synchronized (runningTasks) {
            if (runningTasks.size() >= concurrency) {
                return;
            }

            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            runningTasks.put(task.getTaskInfo(), task);
        }

        executor.execute(task);
    }

    /**
     * Divides the file with integer division and gives the remainder to the last chunk: 10 bytes
     * in 3 chunks yields sizes 3, 3, 4 at offsets 0, 3, 6. Chunk i takes the i-th chunk token, so
     * the token list must hold at least chunkNumber entries; a chunkNumber of 0 or less yields no
     * chunks.
     */
    private List<UploadChunkInfo> splitChunks() {
        List<UploadChunkInfo> taskList = new ArrayList<>();
        if (slaverInfo.chunkNumber > 0) {
            long normalChunkSize = slaverInfo.fileSize / slaverInfo.chunkNumber;
            long offset = 0;
            for (int i = 0; i < slaverInfo.chunkNumber; ++i) {
                UploadChunkInfo task = new UploadChunkInfo();
                task.uploadUrl = slaverInfo.uploadUrl;
                task.uploadChunkToken = slaverInfo.uploadChunkToken.get(i);
                task.mimeType = slaverInfo.mimeType;
                task.filePath = slaverInfo.filePath;
                task.chunkStartOffset = offset;
                // 最后一片取剩余的长度
                if (i == slaverInfo.chunkNumber - 1) {
                    task.chunkFileSize = slaverInfo.fileSize - task.chunkStartOffset;
                } else {
                    task.chunkFileSize = normalChunkSize;
                }
                task.chunkEndOffset = task.chunkStartOffset + task.chunkFileSize;
                // 计算当前分片的md5
                try {
                    task.chunkMD5 = Md5Utils.md5Range(new File(slaverInfo.filePath), offset, task.chunkFileSize);
                } catch (IOException e) {
                    // A chunk whose MD5 read fails is logged and still added without an MD5.
                    Logger.debug("Upload", "get chunk md5 error=" + e.getMessage());
                }
                task.extRequestParam = slaverInfo.extRequestParam;
                offset += task.chunkFileSize;
                taskList.add(task);
            }
        }
        return taskList;
    }

    private synchronized void setState(int uploadState) {
        Log.i("Upload", "changeState:" + uploadState);
        state = uploadState;
    }

    /**
     * True when no chunk is unfinished; an empty chunk list counts as done.
     */
    private boolean allChunksDone() {
        synchronized (chunkTasks) {
            for (ChunkUploader task : chunkTasks) {
                if (!task.isDone()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only for a non-empty list where every chunk is in state 3.
     */
    private boolean allChunksConfirmed() {
        synchronized (chunkTasks) {
            boolean confirmed = false;
            for (ChunkUploader task : chunkTasks) {
                if (task.getState() != 3) {
                    return false;
                }
                confirmed = true;
            }
            return confirmed;
        }
    }

    /**
     * Concatenates the error messages of all chunks, not only the failed ones.
     */
    private void updateErrorMessage() {
        synchronized (chunkTasks) {
            chunkErrors = "";
            for (ChunkUploader task : chunkTasks) {
                chunkErrors += task.getErrorMessage();
            }
        }
    }

}
