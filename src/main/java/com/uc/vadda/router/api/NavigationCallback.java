package com.uc.vadda.router.api;

import com.uc.vadda.router.api.model.Postcard;

/**
 * Callback listener when you used route through explicit invocation.
 *
 */
public interface NavigationCallback {
    /**
     * Callback for match success.
     */
    void onArrival(Postcard postcard);

    /**
     * Callback for losing your way.
     */
    void onLost(Postcard postcard);
}
