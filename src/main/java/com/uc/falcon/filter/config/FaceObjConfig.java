/*
 * Element for an .obj model on each face; it always needs face detection.
 */
package com.uc.falcon.filter.config;

import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ObjFilter;

/**
 * A 3D .obj model drawn on each face.
 */
public class FaceObjConfig extends FilterConfig<FaceObjConfig> {
    /**
     * Passed to the filter when it is built; 1 by default.
     */
    public float scale = 1f;

    public FaceObjConfig(String name) {
        super(name);
    }

    public FaceObjConfig setScale(float scale) {
        this.scale = scale;
        return this;
    }

    @Override
    public boolean needsFaceDetect() {
        return true;
    }

    @Override
    public IFilter createFilter() {
        // Path and scale are read at build time, so later setter calls do not change a filter that
        // already exists.
        return new ObjFilter(path).setScale(scale);
    }
}
