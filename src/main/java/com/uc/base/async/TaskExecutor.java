/*
 * Builds the shared fixed-size thread pool that AsyncTask2 work uses by default, and reports
 * changes to its work queue to one static listener. The queue's take, poll, peek, remove and clear
 * methods call listener.onChanged() after the underlying operation. So each time a worker takes a
 * task, the listener (TaskScheduler) learns that room may have opened. queueSize() exposes the
 * current depth so the scheduler can limit how much it submits.
 */
package com.uc.base.async;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
    static final Executor executor;

    /**
     * Threads get a fixed prefix plus a counter that starts at 1, so the first thread's name ends
     * in "#1".
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "VMate #" + counter.getAndIncrement());
        }
    };
    // Notifies the listener whenever the queue is read or shrunk
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128) {
        @Override
        public Runnable take() throws InterruptedException {
            Runnable runnable = super.take();

            // The listener is null until TaskScheduler has been built, and queue operations must
            // work before then.
            if (listener != null) {
                listener.onChanged();
            }

            return runnable;
        }

        @Override
        public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
            Runnable runnable = super.poll(timeout, unit);

            if (listener != null) {
                listener.onChanged();
            }

            return runnable;
        }

        @Override
        public Runnable poll() {
            Runnable runnable = super.poll();

            if (listener != null) {
                listener.onChanged();
            }

            return runnable;
        }

        @Override
        public Runnable peek() {
            Runnable runnable = super.peek();

            if (listener != null) {
                listener.onChanged();
            }

            return runnable;
        }

        @Override
        public boolean remove(Object o) {
            boolean b = super.remove(o);

            if (listener != null) {
                listener.onChanged();
            }

            return b;
        }

        @Override
        public Runnable remove() {
            Runnable runnable = super.remove();

            if (listener != null) {
                listener.onChanged();
            }

            return runnable;
        }

        @Override
        public boolean removeAll(Collection<?> elements) {
            boolean b = super.removeAll(elements);

            if (listener != null) {
                listener.onChanged();
            }

            return b;
        }

        @Override
        public void clear() {
            super.clear();

            if (listener != null) {
                listener.onChanged();
            }
        }
    };

    static int queueSize() {
        return workQueue.size();
    }

    static {
        // This block runs after threadFactory and workQueue in textual order, so both exist when
        // the pool is built. Placed above them, it would pass nulls. Core and max are both
        // cpuCount + 1, so extra tasks wait in the queue rather than creating threads.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(PoolConfig.corePoolSize, PoolConfig.maxPoolSize, 60L, TimeUnit.SECONDS, workQueue, threadFactory);
        // Lets even core threads exit after 60 idle seconds, so an idle pool holds no threads.
        poolExecutor.allowCoreThreadTimeOut(true);
        executor = poolExecutor;
    }

    interface QueueListener {
        void onChanged();
    }

    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    static QueueListener listener;

    static void setListener(QueueListener listener) {
        TaskExecutor.listener = listener;
    }
}
