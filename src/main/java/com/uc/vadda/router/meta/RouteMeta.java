/*
 * Describes one route: its type, the class to open or construct, and a lazily set instance that
 * InstanceProvider caches and shares among all holders of this meta.
 */
package com.uc.vadda.router.meta;

/**
 * Mapping of route
 *
 */
public class RouteMeta<T> {
    private RouteType type;
    private Class<T> destination;
    private T instance;

    private RouteMeta(RouteType type, Class<T> destination) {
        this.type = type;
        this.destination = destination;
    }

    public RouteType getType() {
        return type;
    }

    public Class<T> getDestination() {
        return destination;
    }

    /**
     * Raw-typed factory, so callers get an unchecked RouteMeta whose type parameter follows the
     * class passed.
     */
    public static RouteMeta create(RouteType type, Class destination) {
        return new RouteMeta(type, destination);
    }

    public T getInstance() {
        return instance;
    }

    public void setInstance(T instance) {
        this.instance = instance;
    }
}
