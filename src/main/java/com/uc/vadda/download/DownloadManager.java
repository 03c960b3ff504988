/*
 * Runs SimpleDownloadTask jobs on a cached thread pool through one lazily created shared instance,
 * giving each job an id and relaying its status callbacks. A task reports each status from its
 * worker thread by calling dispatchResult with a listener Runnable. A failed task with fewer than
 * three retries is run again on the pool after a 3 s delay via TaskScheduler, and that callback is
 * dropped. Otherwise a task that is not downloading leaves the pending list, and the Runnable is
 * posted to the main looper.
 */
package com.uc.vadda.download;

import android.os.Handler;
import android.os.Looper;

import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    
    private static DownloadManager instance = null;
    
    /**
     * Highest id handed out or seen. If a task is enqueued with id 7 while this is 2, the counter
     * moves to 7 and the next unset task gets 8.
     */
    private int idCounter = 0;
    private ExecutorService executor;
    private List<SimpleDownloadTask> pendingTasks;
    private Handler mainHandler;
    /**
     * Keyed by task object. SimpleDownloadTask defines no equals or hashCode, so each instance
     * keeps its own count.
     */
    private HashMap<SimpleDownloadTask, Integer> retryCounts;
    
    private DownloadManager(){
        initialize();
    }
    
    private void initialize(){
        this.executor = Executors.newCachedThreadPool();
        this.pendingTasks = new ArrayList<SimpleDownloadTask>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.retryCounts = new HashMap<SimpleDownloadTask, Integer>();
    }
    
    public static DownloadManager getInstance(){
        if(instance == null){
            synchronized (DownloadManager.class) {
                if(instance == null){
                    instance = new DownloadManager();
                }
            }
        }
        
        return instance;
    }
    
    public synchronized int enqueue(SimpleDownloadTask task){
        // Ids of zero or less count as unset, including the task's default of -1.
        if(task.getTaskId() <= 0){
            idCounter++;
            task.setTaskId(idCounter);
        } else if(task.getTaskId() > idCounter){
            idCounter = task.getTaskId();
        }
        
        this.pendingTasks.add(task);
        executor.execute(task);
        
        return task.getTaskId();
    }
    
    private synchronized void removeTask(SimpleDownloadTask task){
        this.pendingTasks.remove(task);
    }
    
    /**
     * Only flags the task and deletes its files. The task stays in pendingTasks until a final
     * status passes through dispatchResult.
     */
    public synchronized void cancelTask(SimpleDownloadTask task){
        if(task != null){
            task.cancel();
            task.deleteFiles();
        }
    }
    
    public void dispatchResult(final Runnable runnable, final SimpleDownloadTask task){
        Integer retryCountObj = this.retryCounts.get(task);
        int retryCount = retryCountObj == null ? 0 : retryCountObj;
        // 失败时最多重试3次，每次延迟3秒
        if(task.isFailed() && retryCount < 3){
            log("download error, retry time:"+retryCount);
            TaskScheduler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    executor.execute(task);
                }
            }, 3000);
            retryCount++;
            retryCounts.put(task, retryCount);
            return;
        } else if(!task.isDownloading()){
            removeTask(task);
        }
        
        // Progress and final callbacks therefore run on the main thread.
        mainHandler.post(runnable);
    }

    public static void log(String text){
        Logger.logError("SimpleDownload", text);
    }
    

}
