package com.uc.base.lifecycle;

import android.arch.lifecycle.c;
import android.arch.lifecycle.e;
import android.arch.lifecycle.f;
import android.os.Bundle;

/**
 * Lets a plain object be observed through lifecycle events fired from create, start, stop and
 * destroy.
 */
public abstract class LifecycleComponent implements e {
    private f lifecycleRegistry = new f(this);

    public final void create(Bundle savedInstanceState) {
        // The event is recorded before the subclass hook on the way up (create, start) and after
        // it on the way down (stop, destroy).
        lifecycleRegistry.a(c.a.ON_CREATE);
        onInit(savedInstanceState);
    }

    public final void start() {
        lifecycleRegistry.a(c.a.ON_START);
        onStarted();
    }

    public final void stop() {
        onStopped();
        lifecycleRegistry.a(c.a.ON_STOP);
    }

    public final void destroy() {
        onDestroyed();
        lifecycleRegistry.a(c.a.ON_DESTROY);
    }

    @Override
    public final c a() {
        return lifecycleRegistry;
    }

    protected abstract void onInit(Bundle savedInstanceState);

    protected abstract void onStarted();

    protected abstract void onStopped();

    protected abstract void onDestroyed();
}
