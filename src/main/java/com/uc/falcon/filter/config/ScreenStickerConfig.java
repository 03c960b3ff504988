/*
 * Element for an image over the whole frame; it never asks for face detection.
 */
package com.uc.falcon.filter.config;

import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ScreenStickerFilter;

/**
 * An image laid over the whole frame; scaleType 1..6 as in MatrixUtils.
 */
public class ScreenStickerConfig extends FilterConfig<ScreenStickerConfig> {
    /**
     * CENTER_CROP by default, so the image fills the frame and whatever overflows is cut off.
     */
    public int scaleType = MatrixUtils.CENTER_CROP;

    public ScreenStickerConfig(String name) {
        super(name);
    }

    public ScreenStickerConfig setScaleType(int scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    @Override
    public IFilter createFilter() {
        // Path and scale type are read when the filter is built.
        return new ScreenStickerFilter(path).setScaleType(scaleType);
    }
}
