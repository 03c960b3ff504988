/*
 * Contract for a step that processes a Postcard and reports through an InterceptorCallback.
 */
package com.uc.vadda.router.api.dispatch.handler;

import com.uc.vadda.router.api.InterceptorCallback;
import com.uc.vadda.router.api.model.Postcard;

public interface RouteHandler {
    void handle(Postcard postcard, InterceptorCallback callback);
}
