/*
 * Element that needs face detection and builds its mask filter from its path.
 */
package com.uc.falcon.filter.config;

import com.uc.falcon.graphics.filter.FaceMaskFilter;
import com.uc.falcon.graphics.filter.IFilter;

/**
 * A mask image mapped onto the first face.
 */
public class FaceMaskConfig extends FilterConfig<FaceMaskConfig> {
    public FaceMaskConfig(String name) {
        super(name);
    }

    @Override
    public boolean needsFaceDetect() {
        return true;
    }

    @Override
    public IFilter createFilter() {
        // Uses path, not name, so setPath must have run before this.
        return new FaceMaskFilter(path);
    }
}
