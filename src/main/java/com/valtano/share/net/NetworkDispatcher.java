/*
 * Runs a single background thread that drains a priority queue of ShareRequest objects and runs
 * each one through the injected INetWork. It parses the reply with the request's own
 * parseResponse, then posts the result or the exception back to the main thread. add may be called
 * from any thread, and quit stops the loop.
 */
package com.valtano.share.net;

import android.os.Handler;
import android.os.Looper;

import com.valtano.share.open.INetWork;
import com.uc.vadda.util.log.Logger;

import java.util.concurrent.PriorityBlockingQueue;

public class NetworkDispatcher extends Thread {

    private final PriorityBlockingQueue<ShareRequest> mQueue = new PriorityBlockingQueue<ShareRequest>();
    private INetWork mNetWork;
    private volatile boolean mQuit = false;
    private Handler mHandler;
    private ShareRequest request;

    public NetworkDispatcher(INetWork network) {
        mNetWork = network;
        // Bound to the main looper, so every listener callback runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public <T> ShareRequest<T> add(ShareRequest<T> request) {
        synchronized (mQueue) {
            mQueue.add(request);
            return request;
        }
    }

    public void quit() {
        // The flag must be set before interrupting, so that the blocked take sees it in its catch
        // block and returns instead of looping.
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            try {

                // Blocks until a request is queued; following ShareRequest.compareTo, the request
                // with the highest priority value comes out first.
                request = mQueue.take();
            } catch (InterruptedException e) {
                if (mQuit) {
                    return;
                }

                continue;
            }

            // the field is overwritten by the next take, so the posted callbacks use this copy
            final ShareRequest current = request;

            try {
                // A canceled request is dropped with no callback at all, neither success nor
                // error.
                if (!current.isCanceled()) {

                    final ShareResponse response = mNetWork.performRequest(current);
                    Logger.logInfo("yxl=", new String(response.getData()));
                    final Object obj = current.parseResponse(response, new String(response.getData()));

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            current.postResponse(obj);
                        }
                    });

                }

            } catch (final Exception e) {
                // Any failure from performRequest or parseResponse, including JSON errors, ends up
                // here and is handed to the listener's failure method.
                e.printStackTrace();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.postError(e);
                    }
                });
            }

        }
    }
}
