/*
 * Base of effect elements, with a fixed name, a settable path, and a fluent setter that returns
 * the subclass type through T.
 */
package com.uc.falcon.filter.config;

import com.uc.falcon.graphics.filter.IFilter;

/**
 * One element of an effect scene, as read by EffectParser; createFilter builds its GL filter.
 */
public abstract class FilterConfig<T extends FilterConfig<T>> {
    public final String name;
    public String path;

    protected FilterConfig(String name) {
        this.name = name;
    }

    /**
     * The cast holds when each subclass passes itself as T, as in LookupConfig extends
     * FilterConfig<LookupConfig>.
     */
    @SuppressWarnings("unchecked")
    public T setPath(String path) {
        this.path = path;
        return (T) this;
    }

    /**
     * Defaults to false; the face elements override it to return true.
     */
    public boolean needsFaceDetect() {
        return false;
    }

    public abstract IFilter createFilter();
}
