/*
 * Queues upload jobs and runs at most maxConcurrent of them at once, each as an UploadMasterTask
 * on a shared cached thread pool. addUploadTask rejects a job whose id is already running or
 * queued, appends the rest to pendingTasks and calls startNextTask. That call repeats whenever a
 * running job succeeds, fails or stops, so each ending frees a slot and starts the next queued
 * job. runningTasks counts occupied slots, and runningMap links started jobs to their task objects
 * for stopUploadTask.
 */
package com.lanreza.rainbow.upload;

import android.util.Log;

import com.lanreza.rainbow.bean.UploadMasterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UploadScheduler {
    private int maxConcurrent = 4;
    /**
     * Passed to each UploadMasterTask as its concurrency; the same executor is also handed to
     * every master task.
     */
    private int threadCount = 4;
    private Executor executor;
    /**
     * Jobs holding a slot, including already-finished ones whose success is being reported; its
     * size is compared with maxConcurrent.
     */
    private List<UploadMasterInfo> runningTasks;
    private Queue<PendingTask> pendingTasks;
    /**
     * Filled only for jobs started as an UploadMasterTask, after they are handed to the executor.
     */
    private Map<UploadMasterInfo, UploadMasterTask> runningMap;

    public UploadScheduler() {
        this.executor = Executors.newCachedThreadPool();

        this.runningTasks = new ArrayList();

        this.pendingTasks = new LinkedList();

        this.runningMap = new HashMap();
    }

    public void addUploadTask(final UploadMasterInfo task, final TaskListener listener) {
        // Duplicates are matched by id across both the running and the pending lists, and are only
        // logged.
        if ((isRunning(task)) || (isQueued(task))) {
            Log.i("UploadSDK", "engine addUploadTask repeat task:" + task);

            return;
        }

        synchronized (this.pendingTasks) {
            PendingTask pendingTask = new PendingTask();
            pendingTask.task = task;
            pendingTask.listener = listener;
            this.pendingTasks.add(pendingTask);
        }

        startNextTask();
    }

    public void stopUploadTask(UploadMasterInfo task, boolean waitToStop) {
        Log.i("UploadSDK", "stopUploadTask task:" + task);

        UploadMasterTask uploader = null;
        // Only started jobs are in runningMap, so stopping a job still waiting in pendingTasks
        // does nothing here.
        synchronized (this.runningMap) {
            uploader = this.runningMap.get(task);
        }
        if (uploader != null)
            uploader.stop(waitToStop);
    }

    private boolean isQueued(UploadMasterInfo task) {
        synchronized (this.pendingTasks) {
            for (int i = 0; i < this.pendingTasks.size(); i++) {
                // The cast holds because the constructor creates pendingTasks as a LinkedList;
                // changing that type breaks this check.
                if (((LinkedList<PendingTask>) this.pendingTasks).get(i).task.id == task.id) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isRunning(UploadMasterInfo task) {
        synchronized (this.runningTasks) {
            for (int i = 0; i < this.runningTasks.size(); i++) {
                if (this.runningTasks.get(i).id == task.id) {
                    return true;
                }
            }
        }

        return false;
    }

    private void startNextTask() {
        PendingTask task;

        // The slot is reserved by adding to runningTasks while its lock is held, so two callers
        // cannot both take the last free slot; pendingTasks is locked inside it here.
        synchronized (this.runningTasks) {
            if (this.runningTasks.size() >= this.maxConcurrent) {
                return;
            }
            synchronized (this.pendingTasks) {
                task = this.pendingTasks.poll();
            }
            if (task == null)
                return;
            this.runningTasks.add(task.task);
        }

        // A job already in state 3 is reported on the executor as 100 of 100 and success, then
        // releases its slot and starts the next job.
        if (task.task.state == 3) {
            Log.i("UploadSDK", "engine add already success task:" + task.task);

            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (task.listener != null) {
                        task.listener.onProgress(task.task, 100L, 100L);
                        task.listener.onSuccess(task.task);
                    }

                    synchronized (UploadScheduler.this.runningTasks) {
                        UploadScheduler.this.runningTasks.remove(task.task);
                    }
                    synchronized (UploadScheduler.this.runningMap) {
                        UploadScheduler.this.runningMap.remove(task.task);
                    }

                    UploadScheduler.this.startNextTask();
                }
            });
        } else {
            UploadMasterTask uploader = createUploader(task.task, task.listener);
            this.executor.execute(uploader);
            synchronized (this.runningMap) {
                this.runningMap.put(task.task, uploader);
            }
        }
    }

    /**
     * Wraps the caller's listener so that each end callback also releases the job's slot and pulls
     * in the next queued job; progress and token callbacks are only passed on.
     */
    private UploadMasterTask createUploader(final UploadMasterInfo task, final TaskListener listener) {
        UploadMasterTask uploader = new UploadMasterTask(task, this.executor);
        uploader.setConcurrency(this.threadCount);
        uploader.setListener(new UploadMasterTask.Listener() {
            @Override
            public void onSuccess(UploadMasterInfo task) {
                if (listener != null) {
                    listener.onSuccess(task);
                }
                synchronized (UploadScheduler.this.runningTasks) {
                    UploadScheduler.this.runningTasks.remove(task);
                }
                synchronized (UploadScheduler.this.runningMap) {
                    UploadScheduler.this.runningMap.remove(task);
                }

                UploadScheduler.this.startNextTask();
            }

            @Override
            public void onProgress(UploadMasterInfo task, long totalLength, long uploadedLength) {
                if (listener != null)
                    listener.onProgress(task, totalLength, uploadedLength);
            }

            @Override
            public void onTokenReceived(UploadMasterInfo task) {
                if (listener != null) {
                    listener.onTokenReceived(task);
                }
            }

            @Override
            public void onFailure(UploadMasterInfo task, String errorMsg) {
                if (listener != null) {
                    listener.onFailed(task, errorMsg);
                }
                synchronized (UploadScheduler.this.runningTasks) {
                    UploadScheduler.this.runningTasks.remove(task);
                }
                synchronized (UploadScheduler.this.runningMap) {
                    UploadScheduler.this.runningMap.remove(task);
                }

                UploadScheduler.this.startNextTask();
            }

            // Unlike success and failure, here the slot is released and the next job started
            // before the caller hears of the stop.
            @Override
            public void onStopped(UploadMasterInfo task) {
                synchronized (UploadScheduler.this.runningTasks) {
                    UploadScheduler.this.runningTasks.remove(task);
                }
                synchronized (UploadScheduler.this.runningMap) {
                    UploadScheduler.this.runningMap.remove(task);
                }

                UploadScheduler.this.startNextTask();
                if (listener != null)
                    listener.onStopped(task);
            }
        });
        return uploader;
    }

    public static abstract interface TaskListener {

        public abstract void onProgress(UploadMasterInfo task, long totalLength, long uploadedLength);

        public abstract void onTokenReceived(UploadMasterInfo task);

        public abstract void onSuccess(UploadMasterInfo task);

        public abstract void onStopped(UploadMasterInfo task);

        public abstract void onFailed(UploadMasterInfo task, String errorMsg);
    }

    /**
     * Holds a job and its listener while the job waits in pendingTasks for a slot.
     */
    private class PendingTask {
        public UploadMasterInfo task;
        public UploadScheduler.TaskListener listener;

        private PendingTask() {
        }
    }
}
