/*
 * Configures face distortion. It holds a list of FaceMagicItem entries set through a chainable
 * setter, always asks for face detection, and builds a FaceSwapFilter that carries the config's
 * name.
 */
package com.uc.falcon.filter.config;

import com.uc.falcon.graphics.filter.FaceSwapFilter;
import com.uc.falcon.graphics.filter.IFilter;

import java.util.ArrayList;

/**
 * Face distortion, drawn by the face swap filter.
 */
public class DistortionConfig extends FilterConfig<DistortionConfig> {
    public ArrayList<FaceMagicItem> items;

    public DistortionConfig(String name) {
        super(name);
    }

    public DistortionConfig setItems(ArrayList<FaceMagicItem> items) {
        this.items = items;
        return this;
    }

    @Override
    public boolean needsFaceDetect() {
        return true;
    }

    @Override
    public IFilter createFilter() {
        return new FaceSwapFilter(name);
    }
}
