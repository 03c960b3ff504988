/*
 * Single-method contract that the upload code consults after a failure, keyed by the name of the
 * step.
 */
package com.lanreza.rainbow.retry;

import com.lanreza.rainbow.upload.UploadException;

/**
 * Decides whether a failed upload step, named by key, is tried again.
 */
public interface RetryPolicy {
    boolean shouldRetry(String key, UploadException error);
}
