/*
 * Keeps observers in one list; add and remove lock on that list and reject null, duplicate or
 * unknown observers with exceptions, and subclasses that read the protected list lock on it too.
 */
package com.ucweb.vmate.task;

import java.util.ArrayList;

public class ObserverList<T> {
    protected final ArrayList<T> observers = new ArrayList();

    public void addObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (this.observers) {
            // Uses equals, so two equal observers count as the same registration.
            if (this.observers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            this.observers.add(observer);
        }
    }

    public void removeObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (this.observers) {
            int index = this.observers.indexOf(observer);
            if (index == -1) {
                throw new IllegalStateException("Observer " + observer + " was not registered.");
            }
            this.observers.remove(index);
        }
    }
}
