/*
 * Retry policy for range tasks, keyed by task id. shouldRetry derives a ceiling from the task's
 * error and, while the count is under it, records one more attempt and sleeps one second before
 * returning true. The ceiling comes from a table of negative error codes. An error whose code is
 * still non-negative is classified by its cause instead, which also rewrites the code so later
 * calls use the table. Reaching the ceiling removes the task's counter and returns false.
 */
package com.uc.vadda.download2;

import android.os.SystemClock;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.util.log.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

public class SlaverRetryStrategy {
    /**
     * Attempt counts per task id, so distinct tasks never share a counter; an entry lasts until
     * its task runs out of retries.
     */
    private android.support.v4.util.ArrayMap<Integer, Integer> retryCounts = new android.support.v4.util.ArrayMap<>();

    public SlaverRetryStrategy() {
    }

    /**
     * The one-second sleep runs while this synchronized method holds the instance lock, so other
     * threads calling shouldRetry on the same instance wait. Example: a ceiling of 1 yields true
     * once, with count 1, and false on the next call.
     */
    public synchronized boolean shouldRetry(OfflineDownloadTask rangeTask) {
        boolean retry = false;
        int times = 0;
        if(this.retryCounts.containsKey(rangeTask.getTaskId())) {
            times = this.retryCounts.get(rangeTask.getTaskId());
        }

        // Default ceiling, kept when there is no error or no case below matches.
        int maxTimes = 60;
        DownloadException e = rangeTask.getError();
        if(e != null) {
            if(e.getErrorCode() < 0) {
                maxTimes = this.getMaxRetriesForCode(e, maxTimes);
            } else {
                maxTimes = this.getMaxRetriesForException(e, maxTimes);
            }
        }

        // A ceiling of 0 stops immediately, even on the first failure, because the count starts at
        // 0.
        if(times >= maxTimes) {
            this.retryCounts.remove(rangeTask.getTaskId());
        } else {
            ++times;
            this.retryCounts.put(rangeTask.getTaskId(), times);
            retry = true;
            Logger.logInfo("after sleep 1000 slaver connection will retry at " + times + " times of " + maxTimes + ", url:" + rangeTask.getUrl());
            SystemClock.sleep(1000L);
        }

        return retry;
    }

    /**
     * A negative code not listed falls back to the given maxRetries.
     */
    public int getMaxRetriesForCode(DownloadException e, int maxRetries) {
        // -9011 and -9002 are set by getMaxRetriesForException for "No space left" text and for
        // 4xx FileNotFoundException causes; here they get 0, so retrying stops.
        if(e.getErrorCode() == -9011) {
            maxRetries = 0;
        } else if(e.getErrorCode() == -9002) {
            maxRetries = 0;
        } else if(e.getErrorCode() == -9001) {
            maxRetries = 100;
        } else if(e.getErrorCode() == -9003) {
            maxRetries = 3;
        } else if(e.getErrorCode() == -9004) {
            maxRetries = 100;
        } else if(e.getErrorCode() == -9007) {
            maxRetries = 10;
        } else if(e.getErrorCode() == -9010) {
            maxRetries = 1;
        } else if(e.getErrorCode() == -2001) {
            maxRetries = 1;
        } else if(e.getErrorCode() == -2062) {
            maxRetries = 3;
        } else if(e.getErrorCode() == -2063) {
            maxRetries = 3;
        } else if(e.getErrorCode() == -2064) {
            maxRetries = 1;
        } else if(e.getErrorCode() == -2100) {
            maxRetries = 100;
        } else if(e.getErrorCode() == -9009) {
            maxRetries = 1;
        } else if(e.getErrorCode() == -9030) {
            maxRetries = 1;
        } else if(e.getErrorCode() == -9031) {
            maxRetries = 1;
        }

        return maxRetries;
    }

    public int getMaxRetriesForException(DownloadException e, int maxRetries) {
        if(e != null) {
            Throwable exception = e.getCause();
            // A null cause fails every instanceof test and the final non-null check, so maxRetries
            // and the error code are returned untouched.
            if(!(exception instanceof UnknownHostException) && !(exception instanceof ConnectException) && !(exception instanceof ConnectTimeoutException) && !(exception instanceof SocketTimeoutException) && !(exception instanceof SocketException)) {
                if(exception instanceof FileNotFoundException) {
                    if(e.getHttpResponseCode() == 403) {
                        e.setErrorCode(-9002);
                        maxRetries = 0;
                    } else if(e.getHttpResponseCode() < 400 || e.getHttpResponseCode() > 499 || e.getHttpResponseCode() == 408) {
                        e.setErrorCode(-e.getHttpResponseCode());
                        maxRetries = 100;
                    } else {
                        e.setErrorCode(-9002);
                        maxRetries = 1;
                    }
                } else if(exception instanceof IOException) {
                    String msg = e.toString();
                    if(msg.indexOf("No space left") >= 0 || msg.indexOf("No Space Left") >= 0) {
                        e.setErrorCode(-9011);
                        maxRetries = 0;
                    } else if(e.getHttpResponseCode() == 401 || e.getHttpResponseCode() == 403) {
                        e.setErrorCode(-9003);
                        maxRetries = 3;
                    } else if(!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
                        e.setErrorCode(-9001);
                        maxRetries = 100;
                    } else {
                        e.setErrorCode(-9004);
                        maxRetries = 100;
                    }
                } else if(exception != null) {
                    e.setErrorCode(-9009);
                    maxRetries = 1;
                }
            } else {
                e.setErrorCode(-9001);
                maxRetries = 100;
            }
        }

        return maxRetries;
    }

    @Override
    public String toString() {
        return "SlaverRetryStrategy{mRetryMap=" + this.retryCounts + '}';
    }
}
