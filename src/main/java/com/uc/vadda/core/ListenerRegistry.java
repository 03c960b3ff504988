/*
 * Static registry mapping listener types to listener sets and targets to named extras.
 */
package com.uc.vadda.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 监听注册器.
 */
@Deprecated
public class ListenerRegistry {

    private static Map<Class<?>, Set<Object>> listenersByType = new HashMap<Class<?>, Set<Object>>();

    private static Map<Object, Map<String, Object>> extrasByTarget = new HashMap<Object, Map<String, Object>>();

    /**
     * Removes the listener from every type's set and drops its extras; null is ignored, and an
     * unknown listener leaves both maps unchanged.
     */
    public static void unregister(Object listener){
        if(listener != null){
            for (Set<Object> refSet : listenersByType.values()) {
                refSet.remove(listener);
            }
            extrasByTarget.remove(listener);
        }
    }
}
