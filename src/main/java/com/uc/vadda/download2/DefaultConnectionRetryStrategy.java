/*
 * Decides whether a failed download part should be tried again, counting attempts per part and
 * sleeping one second before each approved retry. shouldRetry turns the task's error into a retry
 * ceiling. A non-negative error code is classified by its cause, which also rewrites the code to a
 * negative value; a negative code is read from a fixed table. When the count reaches the ceiling,
 * the entry is dropped and false is returned, so a later failure of the same part starts counting
 * from zero.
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

public class DefaultConnectionRetryStrategy {
    /**
     * Attempts granted so far, keyed by buildRetryKey.
     */
    private android.support.v4.util.ArrayMap<String, Integer> retryCounts = new android.support.v4.util.ArrayMap<>();

    public DefaultConnectionRetryStrategy() {
    }

    /**
     * The one-second sleep runs inside this synchronized method, so other threads calling
     * shouldRetry on the same instance wait behind it. Example: a ceiling of 3 yields true with
     * counts 1, 2 and 3, then false on the fourth call, which also clears the count.
     */
    public synchronized boolean shouldRetry(MultiPartDownloadTask partTask) {
        boolean retry = false;
        String key = this.buildRetryKey(partTask);
        int times = 0;
        if(this.retryCounts.containsKey(key)) {
            times = this.retryCounts.get(key);
        }

        // Ceiling used when the task has no error, or when neither the error code nor the cause
        // matches a case below.
        int maxTimes = 60;
        DownloadException e = partTask.getError();
        if(e != null) {
            if(e.getErrorCode() < 0) {
                maxTimes = this.getMaxRetriesForCode(e, maxTimes);
            } else {
                maxTimes = this.getMaxRetriesForException(e, maxTimes);
            }
        }

        // The stored count is compared with the ceiling of the current error, so a part whose
        // errors change kind between attempts is judged against attempts it has already spent.
        if(times >= maxTimes) {
            this.retryCounts.remove(key);
        } else {
            ++times;
            this.retryCounts.put(key, times);
            retry = true;
            Logger.logInfo("after sleep 1000 slaver connection will retry at " + times + " times of " + maxTimes + ", url:" + partTask.getUrl());
            SystemClock.sleep(1000L);
        }

        return retry;
    }

    /**
     * Only the file path and URL identify a part, reduced to the String hash of their
     * concatenation, so pairs with equal hashes share one counter.
     */
    public String buildRetryKey(MultiPartDownloadTask partTask) {
        return "master_" + (partTask.getFilePath() + partTask.getUrl()).hashCode() + "_key";
    }

    /**
     * A negative code not listed keeps maxRetries, which is 60 from shouldRetry.
     */
    public int getMaxRetriesForCode(DownloadException e, int maxRetries) {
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

    /**
     * A null e, or a null cause, returns maxRetries unchanged and leaves the error code alone. A
     * null cause fails every instanceof test and then skips the final non-null branch.
     */
    public int getMaxRetriesForException(DownloadException e, int maxRetries) {
        if(e != null) {
            Throwable exception = e.getCause();
            if(!(exception instanceof UnknownHostException) && !(exception instanceof ConnectException) && !(exception instanceof ConnectTimeoutException) && !(exception instanceof SocketTimeoutException) && !(exception instanceof SocketException)) {
                // FileNotFoundException is a subclass of IOException, so it has to be tested first
                // to get its status-based handling.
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
                    // Disk-full is recognised only by these two spellings in e.toString(), and it
                    // ends retrying at once.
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
        return "DefaultConnectionRetryStrategy{mRetryMap=" + this.retryCounts + '}';
    }
}
