/*
 * Holds AsyncTask2 instances in a main-thread queue and feeds them to TaskExecutor's pool while
 * the pool's work queue has room. enqueue and the flush touch pendingTasks only inside runnables
 * posted to the main looper, so the ArrayDeque needs no locking. Workers report queue changes
 * through onChanged, which schedules a flush.
 */
package com.uc.base.async;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

public class TaskScheduler implements TaskExecutor.QueueListener {
    private final ArrayDeque<AsyncTask2<?>> pendingTasks = new ArrayDeque<>();

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // Flushes only when the pool queue is below 64, then starts at most 64 tasks, stopping
            // early once pendingTasks is empty.
            if (pendingTasks.size() > 0 && TaskExecutor.queueSize() < 64) {
                for (int i = 0; i < 64; ++i) {
                    if (!runNext()) {
                        break;
                    }
                }
            }
        }
    };

    private static final class InstanceHolder {
        private static final TaskScheduler instance = new TaskScheduler();

        private InstanceHolder() {
        }
    }

    static TaskScheduler getInstance() {
        return InstanceHolder.instance;
    }

    private TaskScheduler() {
        // Registers the listener as soon as getInstance() is first called.
        TaskExecutor.setListener(this);
    }

    /*
     * 在主线程把任务加入等待队列并尝试派发
     */
    void enqueue(final AsyncTask2<?> task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingTasks.offer(task);
                dispatchIfIdle();
            }
        });
    }

    private void dispatchIfIdle() {
        int queueSize = TaskExecutor.queueSize();

        // Starts at most one task per enqueue; the others wait for a flush.
        if (queueSize < 127) { // 队列未满
            runNext();
        }
    }

    private boolean runNext() {
        AsyncTask2<?> task = pendingTasks.poll();
        if (task != null) {
            task.exec();
            return true;
        }

        return false;
    }

    // 线程池队列变化时，在主线程继续派发等待中的任务
    @Override
    public void onChanged() {
        // Removing before posting leaves at most one flush pending, so a burst of queue changes
        // from workers becomes a single pass.
        handler.removeCallbacks(flushRunnable);
        handler.post(flushRunnable);
    }
}
