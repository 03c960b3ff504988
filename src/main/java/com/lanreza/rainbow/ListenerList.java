/*
 * Keeps a shared listener list: addListener ignores null and any listener already present by
 * equals, and adds under the list's own lock.
 */
package com.lanreza.rainbow;

import java.util.ArrayList;

public abstract class ListenerList<T> 
{
    protected final ArrayList<T> listeners = new ArrayList<T>();

    public void addListener(T listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (! listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

    }
}
