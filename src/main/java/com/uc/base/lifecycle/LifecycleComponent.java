/*
 * Drives a LifecycleRegistry by hand so a plain object can act as a LifecycleOwner. Callers invoke
 * create, start, stop and destroy in that order, and each one sends the matching event to the
 * registry and calls a subclass hook.
 */
package com.uc.base.lifecycle;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;

public abstract class LifecycleComponent implements LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public final void create(Bundle savedInstanceState) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        onInit(savedInstanceState);
    }

    public final void start() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        onStarted();
    }

    public final void stop() {
        // On the way down the hook runs before the event, while on the way up (create, start) it
        // runs after. Observers are therefore still in the earlier state while the subclass tears
        // down.
        onStopped();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    public final void destroy() {
        onDestroyed();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public final Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    protected abstract void onInit(Bundle savedInstanceState);

    protected abstract void onStarted();

    protected abstract void onStopped();

    protected abstract void onDestroyed();
}
