package com.uc.vadda.router.api;

import com.uc.vadda.router.api.model.Postcard;

/**
 * Interceptor
 */
public interface Interceptor2 {

    /**
     * The operation of this interceptor.
     *
     * @param postcard   meta
     * @param callback   cb
     */
    void process(Postcard postcard, InterceptorCallback callback);
}
