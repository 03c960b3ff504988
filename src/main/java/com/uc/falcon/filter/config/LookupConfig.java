/*
 * Element for a colour lookup table; it needs no face detection.
 */
package com.uc.falcon.filter.config;

import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.LookupFilter;

/**
 * A colour lookup table mixed over the frame with the given strength.
 */
public class LookupConfig extends FilterConfig<LookupConfig> {
    /**
     * Starts at 0 and is handed to the filter when it is built.
     */
    public float strength;

    public LookupConfig(String name) {
        super(name);
    }

    public LookupConfig setStrength(float strength) {
        this.strength = strength;
        return this;
    }

    @Override
    public IFilter createFilter() {
        // Path and strength are read when the filter is built.
        return new LookupFilter(path, strength);
    }
}
