package com.uc.vadda.router.meta;

/**
 * Mark the type of route
 *
 */
public enum RouteType {
    /**
     * Route of interceptor
     */
    INTERCEPTOR,

    /**
     * Activity
     */
    ACTIVITY
}
