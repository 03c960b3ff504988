package com.uc.vadda.router.meta;

import java.util.Map;

/**
 * Load routes
 *
 */
public interface RouteLoader {

    /**
     * Load routes to input
     *
     * @param interceptors input
     */
    void loadInterceptors(Map<String, RouteMeta> interceptors);

    /**
     * Adds activity routes to the given map, keyed by path.
     */
    void loadActivities(Map<String, RouteMeta> activities);
}
