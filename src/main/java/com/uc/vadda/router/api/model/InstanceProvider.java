/*
 * Gives out the single cached object behind a RouteMeta, creating it by reflection on first use.
 * ACTIVITY metas are refused with an exception; every other type goes through creation or reuse.
 */
package com.uc.vadda.router.api.model;

import android.content.Context;
import android.os.Bundle;

import com.uc.vadda.router.meta.RouteMeta;

import java.lang.reflect.InvocationTargetException;

/**
 * 实例提供者
 */
public class InstanceProvider<T> {
    private RouteMeta<T> meta;

    public InstanceProvider(RouteMeta<T> meta) {
        this.meta = meta;
    }

    public T getInstance() {
        return obtainInstance(null, null);
    }

    /**
     * The bundle and context are not used; getInstance passes null for both.
     */
    public T obtainInstance(Bundle bundle, Context context) {
        switch (meta.getType()) {
            case ACTIVITY:
                // Only ACTIVITY metas throw. INTERCEPTOR and any other type go on to create or
                // reuse an instance.
                throw new RuntimeException("could not obtainInstance under non-interceptor type");
            case INTERCEPTOR:
            default:
                Class<T> destination = meta.getDestination();
                T instance = null;
                try {
                    instance = meta.getInstance();
                    if (null == instance) {
                        // getConstructor needs a public no-argument constructor; otherwise
                        // NoSuchMethodException is caught and null results.
                        instance = destination.getConstructor().newInstance();
                    }
                    // Caching in the meta makes later calls on the same meta return the same
                    // object.
                    meta.setInstance(instance);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                // Null when reflection failed; the exception is only printed.
                return instance;
        }
    }
}
