/*
 * Base for schedulers that run tasks through workers, with one worker per direct task.
 */
package io.a;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {
    // clock drift tolerance in nanoseconds, configurable through a system property
    static final long a_4 = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15L));

    public abstract Worker createWorker();

    public void start() {
    }

    /**
     * Runs the task with no delay.
     */
    public Disposable a(Runnable run) {
        return a(run, 0L, TimeUnit.NANOSECONDS);
    }

    public Disposable a(Runnable run, long delay, TimeUnit unit) {
        // Each call creates a new worker. The returned worker can cancel the task before it runs.
        final Worker worker = createWorker();

        // The task passes through RxJavaPlugins.onSchedule, so any installed hook can wrap or
        // replace it.
        final Runnable decoratedRun = io.reactivex.plugins.RxJavaPlugins.onSchedule(run);

        worker.schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            decoratedRun.run();
                        } finally {
                            // The finally releases the worker even when the task throws.
                            worker.dispose();
                        }
                    }
                }, delay, unit);

        return worker;
    }

    public static abstract class Worker implements Disposable {
        public Disposable schedule(Runnable run) {
            return schedule(run, 0L, TimeUnit.NANOSECONDS);
        }

        public abstract Disposable schedule(Runnable run, long delay, TimeUnit unit);

        public long now(TimeUnit unit) {
            // The time comes from the millisecond wall clock, so asking for NANOSECONDS gives a
            // multiple of 1,000,000.
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
