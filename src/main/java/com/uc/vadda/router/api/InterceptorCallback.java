package com.uc.vadda.router.api;

import com.uc.vadda.router.api.model.Postcard;

/**
 * Callback of next operation in interceptor
 */
public interface InterceptorCallback {

    /**
     * Continue process
     */
    void onContinue(Postcard postcard);

    /**
     * Interrupt process.
     *
     * @param exception Reason of interrupt.
     */
    void onInterrupt(Postcard postcard, Throwable exception);
}
