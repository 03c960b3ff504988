/*
 * Runs a task's doInBackground on a pool thread, or on the main looper, and hands its result back
 * on the main thread. execute() gives the task to TaskScheduler, which later calls exec() on the
 * main thread. exec() wraps run() in a FutureTask. When the work ends, a MESSAGE_POST_RESULT
 * reaches MainHandler, which calls finish() to run the result callback and onPostExecute. Status
 * moves from PENDING to RUNNING to FINISHED, so each instance can run only once.
 */
package com.uc.base.async;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 替代 android 的 AsyncTask
 */
public abstract class AsyncTask2<Result> implements Runnable {
    /**
     * Set when doInBackground throws; finish() then skips the callback and onPostExecute but still
     * marks the task FINISHED.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as soon as the callable starts, so done() can tell whether the callable already posted a
     * result.
     */
    private final AtomicBoolean taskStarted = new AtomicBoolean();
    private Status status = Status.PENDING;
    private MainHandler handler = null;
    private FutureTask<Result> futureTask = null;
    private Result result = null;
    private int priority = Process.THREAD_PRIORITY_DEFAULT;
    private boolean runOnHandler = false;
    private Runnable onPreExecute = null;
    private Runnable onPostExecute = null;
    private Callback2<Result> resultCallback = null;
    private Executor executor;


    /**
     * The handler is bound to the main looper whichever thread builds the task, so finish() and
     * progress updates run there.
     */
    public AsyncTask2() {
        handler = new MainHandler();
    }

    /**
     * Does not run anything here; the scheduler queues the task and calls exec() later on the main
     * thread.
     */
    public final void execute() {
        TaskScheduler.getInstance().enqueue(this);
    }

    void exec() {
        // A second exec() on the same instance throws: RUNNING while the work is in flight,
        // FINISHED once the result was delivered.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");

                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        status = Status.RUNNING;
        // Runs synchronously on the thread calling exec(), before the work is submitted, so it
        // always comes before doInBackground.
        if (onPreExecute != null) {
            onPreExecute.run();
        }

        Callable<Result> callable = new Callable<Result>() {
            @Override
            public Result call() {
                taskStarted.set(true);

                try {
                    // Sets the priority of whichever thread runs the work, pool thread or main
                    // looper, before doInBackground starts.
                    Process.setThreadPriority(priority);
                    AsyncTask2.this.run();
                    // Flushes any Binder commands that doInBackground left pending on this thread.
                    Binder.flushPendingCommands();
                } catch (Throwable tr) {
                    // Marking cancelled suppresses the callback; rethrowing lets the FutureTask
                    // record the failure.
                    cancelled.set(true);
                    throw tr;
                } finally {
                    // Posting in finally means the main thread gets a result message whether
                    // doInBackground returned or threw; after a throw the data is whatever the
                    // result field held.
                    postResult(result);
                }

                return result;
            }
        };

        futureTask = new FutureTask<Result>(callable) {
            @Override
            protected void done() {
                super.done();

                // The future can finish without the callable starting only by being cancelled
                // before it ran; then this is the only post, so finish() still runs. If the
                // callable started, it already posted, and a second finish() is avoided.
                if (!taskStarted.get()) {
                    postResult(result);
                }
            }
        };

        // With runOnHandler the work runs on the main looper itself; otherwise it goes to the
        // given executor, or TaskExecutor's shared pool by default.
        if (runOnHandler) {
            handler.post(futureTask);
        } else {
            if (executor == null) {
                executor = TaskExecutor.executor;
            }
            executor.execute(futureTask);
        }
    }

    private void postResult(Result result) {
        // The message carries this task and its result, so the one static handler can call back
        // the right instance.
        Message message = handler.obtainMessage(MESSAGE_POST_RESULT, new TaskMessage<Result>(this, result));
        message.sendToTarget();
    }

    private void finish(Result result) {
        // The callback runs before onPostExecute, and both are skipped after a failure.
        if (!cancelled.get()) {
            if (resultCallback != null) {
                resultCallback.onResult(result);
            }
            if (onPostExecute != null) {
                onPostExecute.run();
            }
        }
        status = Status.FINISHED;
    }

    @Override
    public final void run() {
        // The result field is written here on the working thread and read by the callable to post
        // it.
        result = doInBackground();
    }

    /**
     * Runs on the main thread when a progress message is handled.
     *
     * @param progress The progress value.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onProgressUpdate(int progress) {
    }

    /**
     * Wraps a plain Runnable; the task it returns always yields a null result.
     */
    public static AsyncTask2 fromRunnable(final Runnable runnable) {
        return new AsyncTask2() {
            @Override
            protected Object doInBackground() {
                runnable.run();
                return null;
            }
        };
    }

    /**
     * Builder edits the given task in place, and build() returns that same instance.
     */
    public static <T> Builder<T> wrap(AsyncTask2<T> task) {
        return new Builder<>(task);
    }

    /**
     * Override this method to perform a computation on a background thread.
     *
     * @return A result, defined by the subclass of this task.
     */
    protected abstract Result doInBackground();

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished.
         */
        FINISHED,
    }

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private static class TaskMessage<Data> {
        final AsyncTask2 task;
        final Data data;

        TaskMessage(AsyncTask2 task, Data data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Both message kinds carry a TaskMessage; progress data must be an Integer for the
            // cast below.
            TaskMessage taskMessage = (TaskMessage) msg.obj;

            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    taskMessage.task.finish(taskMessage.data);
                    break;

                case MESSAGE_POST_PROGRESS:
                    taskMessage.task.onProgressUpdate((Integer) taskMessage.data);
                    break;
            }
        }
    }

    public static final class Builder<T> {
        private AsyncTask2<T> task;

        private Builder(AsyncTask2<T> task) {
            this.task = task;
        }

        public Builder setCallback(Callback2<T> callback) {
            task.resultCallback = callback;
            return this;
        }

        public AsyncTask2 build() {
            return task;
        }
    }

}
